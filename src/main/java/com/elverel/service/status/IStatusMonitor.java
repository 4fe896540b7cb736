package com.elverel.service.status;

/**
 *  Utility logic for checking status of services
 */
public interface IStatusMonitor<StatusType> {

    /**
     * Returns the current status of the server.
     *
     * @return is the Status of the server.
     */
    StatusType getStatus();
}
