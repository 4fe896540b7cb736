/*
 * Enum with two constants, PROVIDED_VERSION and INVALID_VERSION, and no other members.
 */
package com.elverel.service.status.codes;

public enum  RDSVersionValidationCodes {
    PROVIDED_VERSION,
    INVALID_VERSION
}
