/*
 * Marker subtype chosen by the "grpc" type name; adds no fields.
 */
package com.elverel.service.status;

public class GrpcStatusQueryDataType extends StatusQueryDataType
{
    // Intentionally empty.
}
