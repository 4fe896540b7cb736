/*
 * Marker subtype chosen by the "elasticserver" type name; adds no fields.
 */
package com.elverel.service.status;

public class ElasticServerStatusQueryDataType extends StatusQueryDataType
{
    // Intentionally empty.
}
