/*
 * Marker subtype chosen by the "activemq" type name; adds no fields.
 */
package com.elverel.service.status;

public class ActiveMQStatusQueryDataType extends StatusQueryDataType
{
    // Intentionally empty.
}
