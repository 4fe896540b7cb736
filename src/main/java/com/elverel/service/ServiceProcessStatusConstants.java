package com.elverel.service;

import java.util.EnumSet;

/**
 * Static class that contains constants for service process statuses.
 */
public final class ServiceProcessStatusConstants
{
    /**
     * The constructor throws, so even reflective construction fails. DEGRADED is in none of the
     * sets below, and UNLICENSED counts as running only in the upgrade set.
     */
    private ServiceProcessStatusConstants()
    {
        throw new IllegalStateException("Cannot initialize instance of static class");
    }

    /** The service process statuses that indicate that the cluster node is down or its status is unavailable. */
    public static final EnumSet<ServiceProcessStatus> DOWN_PROCESS_STATUSES =
        EnumSet.of(
            ServiceProcessStatus.DOWN,
            ServiceProcessStatus.STATUS_UNAVAILABLE
        );

    /** The service process statuses that indicate that the cluster node is in the running state. */
    public static final EnumSet<ServiceProcessStatus> RUNNING_PROCESS_STATUSES =
        EnumSet.of(
            ServiceProcessStatus.ACTIVE,
            ServiceProcessStatus.PASSIVE,
            ServiceProcessStatus.BUSY
        );

    /** The service process statuses that indicate that a cluster node is running during an upgrade. */
    public static final EnumSet<ServiceProcessStatus> UPGRADE_RUNNING_PROCESS_STATUSES = EnumSet.of(
        ServiceProcessStatus.ACTIVE,
        ServiceProcessStatus.PASSIVE,
        ServiceProcessStatus.BUSY,
        ServiceProcessStatus.UNLICENSED
    );
}
