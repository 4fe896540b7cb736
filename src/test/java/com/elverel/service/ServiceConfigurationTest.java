/*
 * Checks that a ServiceConfiguration is found by its config name: vizqlserver.procs and
 * zookeeper.procs map to their constants, and a bare name without .procs gives an empty Optional.
 */
package com.elverel.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Optional;

import org.junit.jupiter.api.Test;

class ServiceConfigurationTest {

    @Test
    void findsTheConfigurationByItsConfigName() {
        assertEquals(Optional.of(ServiceConfiguration.VIZQLSERVER),
                ServiceConfiguration.getServiceConfigurationForConfigName("vizqlserver.procs"));
        assertEquals(Optional.of(ServiceConfiguration.ZOOKEEPER),
                ServiceConfiguration.getServiceConfigurationForConfigName("zookeeper.procs"));
        assertEquals(Optional.empty(), ServiceConfiguration.getServiceConfigurationForConfigName("vizqlserver"));
    }
}
