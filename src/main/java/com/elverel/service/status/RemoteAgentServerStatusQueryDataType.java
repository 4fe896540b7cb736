/*
 * Marker subtype chosen by the "remoteagentserver" type name; adds no fields.
 */
package com.elverel.service.status;

public class RemoteAgentServerStatusQueryDataType extends StatusQueryDataType {
    // Intentionally empty.
}
