/*
 * Marker subtype chosen by the "zookeeper" type name; adds no fields.
 */
package com.elverel.service.status;

public class ZooKeeperStatusQueryDataType extends StatusQueryDataType
{
    // Intentionally empty.
}
