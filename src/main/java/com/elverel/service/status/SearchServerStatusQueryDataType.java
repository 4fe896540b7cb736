/*
 * Marker subtype chosen by the "searchserver" type name; adds no fields.
 */
package com.elverel.service.status;

public class SearchServerStatusQueryDataType extends StatusQueryDataType {
    // Intentionally empty.
}
