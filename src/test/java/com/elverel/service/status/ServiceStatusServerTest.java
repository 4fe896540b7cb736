/*
 * Tests the status exchange between a status server and its client, and the JSON form of statuses.
 * The first test serves one fixed status over the instance's pipe and checks that the client reads
 * back an equal status. The second round-trips a status without details through JSON, and parses a
 * status whose details are explicitly null.
 */
package com.elverel.service.status;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.elverel.service.CrossPlatformUtils;
import com.elverel.service.SerializableServiceInstanceStatus;
import com.elverel.service.ServiceInstanceStatus;
import com.elverel.service.ServiceProcessStatus;
import com.elverel.service.ServiceStatus;
import com.elverel.service.StatusService;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

class ServiceStatusServerTest {

    @Test
    void servesTheStatusThatTheClientReads() throws Exception {
        // The process id makes the instance name, and so the pipe path, differ between JVMs
        // running this test at the same time.
        String name = "statustest_" + ProcessHandle.current().pid();
        ServiceInstanceStatus status = new ServiceInstanceStatus().setInstanceName(name)
                .setProcessStatus(ServiceProcessStatus.ACTIVE).setVersion("20261.1");
        // The lambda returns the same status object on every call, so whatever the client reads
        // must equal it.
        ServiceStatusServer server = new ServiceStatusServer(new StatusService.Processor<>(() -> status), name);
        server.start();
        try {
            // the server thread listens on its input socket shortly after start() returns
            while (!Files.exists(Paths.get(CrossPlatformUtils.formatInputPipeName(name)))) {
                // Connecting before the pipe path exists would fail, so this polls every 10 ms for
                // the path built from the same name.
                Thread.sleep(10);
            }
            // Try-with-resources closes the transport before the server is stopped in the finally
            // block.
            try (ServiceStatusTransport transport = new ServiceStatusTransport(name)) {
                assertEquals(status, transport.getClient().getStatus());
            }
        }
        finally {
            // Stopping in finally ends the server thread even when the assertion fails.
            server.stop();
        }
    }

    @Test
    void statusesWithoutDetailsReadBackFromJson() throws Exception {
        ServiceInstanceStatus status = new ServiceInstanceStatus().setInstanceName("statustest")
                .setProcessStatus(ServiceProcessStatus.DOWN).setTimestampUtc(1765400000000L);
        String json = new ObjectMapper().writeValueAsString(new SerializableServiceInstanceStatus(status));
        assertEquals(status, ServiceInstanceStatusBuilder.fromJson(json));

        // An explicit null for details must parse to a null getDetails rather than fail.
        ServiceStatus old = ServiceStatusBuilder.fromJson("{\"name\": \"sample_0\", \"details\": null}");
        assertEquals("sample_0", old.getName());
        assertNull(old.getDetails());
    }
}
