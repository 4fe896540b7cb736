/*
 * Marker subtype chosen by the "tabsvc" type name; adds no fields.
 */
package com.elverel.service.status;

public class TabsvcStatusQueryDataType extends StatusQueryDataType
{
    // Intentionally empty.
}
