/*
 * Marker subtype chosen by the "jmx" type name; adds no fields.
 */
package com.elverel.service.status;

public class JmxStatusQueryDataType extends StatusQueryDataType
{
    // Intentionally empty.
}
