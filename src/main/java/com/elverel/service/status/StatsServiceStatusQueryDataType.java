/*
 * Marker subtype chosen by the "statsservice" type name; adds no fields.
 */
package com.elverel.service.status;

public class StatsServiceStatusQueryDataType extends StatusQueryDataType
{
    // Intentionally empty.
}
