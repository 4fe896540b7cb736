/*
 * Marker subtype chosen by the "cacheserver" type name; adds no fields.
 */
package com.elverel.service.status;

public class CacheServerStatusQueryDataType extends StatusQueryDataType
{
    // Intentionally empty.
}
