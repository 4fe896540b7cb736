/*
 * Marker subtype chosen by the "licenseservice" type name; adds no fields.
 */
package com.elverel.service.status;

public class LicenseServiceStatusQueryDataType extends StatusQueryDataType
{
    // Intentionally empty.
}
