package com.elverel.service.status.rest;

/**
 *  Represents the status of a service in a health check.
 */
public enum ServiceState {
    // State when service is healthy
    UP,

    // State when service is not healthy
    DOWN
}
