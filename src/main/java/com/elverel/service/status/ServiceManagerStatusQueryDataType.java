/*
 * Marker subtype chosen by the "servicemanager" type name; adds no fields.
 */
package com.elverel.service.status;

public class ServiceManagerStatusQueryDataType extends StatusQueryDataType
{
    // Intentionally empty.
}
