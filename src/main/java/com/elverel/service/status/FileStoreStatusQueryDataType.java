/*
 * Marker subtype registered under both "filestore" and "clientfileservice"; no fields.
 */
package com.elverel.service.status;

public class FileStoreStatusQueryDataType extends StatusQueryDataType
{
    // Intentionally empty.
}
