/*
 * Marker subtype chosen by the "indexandsearchserver" type name; adds no fields.
 */
package com.elverel.service.status;

public class IndexAndSearchServerStatusQueryDataType extends StatusQueryDataType {
    // Intentionally empty.
}
