/*
 * Marker subtype chosen by the "tcp" type name; adds no fields.
 */
package com.elverel.service.status;

public class TcpStatusQueryDataType extends StatusQueryDataType
{
    // Intentionally empty.
}
