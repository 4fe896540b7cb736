/*
 * Tests StatusServiceByConfiguration.getServiceStatus against real local servers. Each test writes
 * a service directory under the temp root, naming a status query type in the manifest and a port
 * in ports.yml. It then runs a loopback server: the JDK HttpServer answering by path, a
 * ServerSocket that never accepts, an embedded ZooKeeper, or a redis-server process. The test
 * expects ACTIVE, stops the server and expects DOWN. Other tests call HttpStatusMonitor and
 * CacheServerStatusMonitor directly several times, and check that a type with no check yields
 * STATUS_UNAVAILABLE.
 */
package com.elverel.tabadmin.status;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elverel.service.ServiceEnvironment;
import com.elverel.service.ServiceInstanceStatus;
import com.elverel.service.ServiceProcessStatus;
import com.elverel.service.status.CacheServerStatusFactory;
import com.elverel.service.status.CacheServerStatusMonitor;
import com.elverel.service.status.HttpStatusFactory;
import com.elverel.service.status.HttpStatusMonitor;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Base64;

import org.apache.http.client.methods.RequestBuilder;
import org.apache.solr.common.util.JavaBinCodec;
import org.apache.solr.common.util.NamedList;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class StatusServiceByConfigurationTest {
    /**
     * Names both the service directory and its configuration directory, so the service finds the
     * ports and workgroup files written under that name.
     */
    private static final String SERVICE = "sample_0.20261.1";

    @TempDir
    Path m_root;

    /** Checks whose server is played by one HTTP stand-in answering the request each monitor makes. */
    @ParameterizedTest
    @ValueSource(strings = {
        "{\"type\": \"http\", \"path\": \"/health\"}",
        "{\"type\": \"httpwithdependencies\", \"path\": \"/health\"}",
        "{\"type\": \"tomcatcontainer\"}",
        "{\"type\": \"backgrounder\", \"path\": \"/health\"}",
        "{\"type\": \"tcp\"}",
        "{\"type\": \"activemq\"}",
        "{\"type\": \"elasticserver\"}",
        "{\"type\": \"indexandsearchserver\"}",
        "{\"type\": \"searchserver\"}"})
    void checkIsUpWhileItsServerAnswersAndDownWhenItStops(String statusQuery) throws Exception {
        // Port 0 lets the system pick a free loopback port, and a backlog of 0 uses the system
        // default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // One handler on "/" receives every path, and answer picks the reply each check type
        // expects from the request path.
        server.createContext("/", StatusServiceByConfigurationTest::answer);
        server.start();
        ServiceEnvironment env = newService(statusQuery, server.getAddress().getPort());

        assertEquals(ServiceProcessStatus.ACTIVE, StatusServiceByConfiguration.getServiceStatus(env).getProcessStatus());
        // stop(0) closes at once, so the same environment must now give DOWN because the port no
        // longer answers.
        server.stop(0);
        assertEquals(ServiceProcessStatus.DOWN, StatusServiceByConfiguration.getServiceStatus(env).getProcessStatus());
    }

    /** A server that takes the connection but never answers: the check gives up and reports DOWN. */
    @ParameterizedTest
    @ValueSource(strings = {"{\"type\": \"activemq\"}", "{\"type\": \"elasticserver\"}", "{\"type\": \"indexandsearchserver\"}"})
    void checkIsDownWhenItsServerNeverAnswers(String statusQuery) throws Exception {
        // The system completes connections into the backlog of 50 even though accept is never
        // called, so a check connects but never gets a reply.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            ServiceEnvironment env = newService(statusQuery, silent.getLocalPort());

            // The call runs in another thread and the test fails after 20 s, so a check without
            // its own time limit fails the test instead of hanging it.
            assertEquals(ServiceProcessStatus.DOWN, assertTimeoutPreemptively(Duration.ofSeconds(20),
                    () -> StatusServiceByConfiguration.getServiceStatus(env)).getProcessStatus());
        }
    }

    /** One HTTP monitor asked again and again with a GET, whose body its factory leaves unread. */
    @Test
    void httpMonitorChecksAgainAndAgain() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", StatusServiceByConfigurationTest::answer);
        server.start();
        HttpStatusMonitor<ServiceInstanceStatus> monitor = new HttpStatusMonitor<>(new HttpStatusFactory(),
                new URL("http", "localhost", server.getAddress().getPort(), "/health"), 5000);
        // Every check from this monitor is sent as a GET.
        monitor.setRequestBuilderFactory(RequestBuilder::get);
        try {
            assertTimeoutPreemptively(Duration.ofSeconds(20), () -> {
                // Three checks on the same monitor must each return ACTIVE within the shared 20 s
                // limit, so a check that stops the next one from completing fails the test.
                for (int check = 0; check < 3; check++) {
                    assertEquals(ServiceProcessStatus.ACTIVE, monitor.getStatus().getProcessStatus());
                }
            });
        } finally {
            server.stop(0);
        }
    }

    @Test
    void zooKeeperAnswersRuok() throws Exception {
        // ZooKeeper only answers four-letter commands listed in this system property; it stays set
        // for the rest of the JVM.
        System.setProperty("zookeeper.4lw.commands.whitelist", "ruok");
        // The snapshot and transaction log directories are both the temp root, with a tick time of
        // 2000 ms.
        ZooKeeperServer zooKeeper = new ZooKeeperServer(m_root.toFile(), m_root.toFile(), 2000);
        // Port 0 picks a free loopback port, and at most 10 client connections are allowed.
        ServerCnxnFactory connections = ServerCnxnFactory.createFactory(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 10);
        connections.startup(zooKeeper);
        ServiceEnvironment env = newService("{\"type\": \"zookeeper\"}", connections.getLocalPort());

        assertEquals(ServiceProcessStatus.ACTIVE, StatusServiceByConfiguration.getServiceStatus(env).getProcessStatus());
        // The connection factory shuts down first so the port stops accepting, then the server
        // itself.
        connections.shutdown();
        zooKeeper.shutdown();
        assertEquals(ServiceProcessStatus.DOWN, StatusServiceByConfiguration.getServiceStatus(env).getProcessStatus());
    }

    @Test
    void cacheServerAnswersPing() throws Exception {
        int port;
        // Opening and closing a socket on port 0 finds a free port number to pass to redis-server.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // An empty --save turns off snapshots to disk, and the output is discarded so an unread
        // pipe cannot stall the process.
        Process redis = new ProcessBuilder("redis-server", "--port", Integer.toString(port), "--bind", "127.0.0.1", "--save", "")
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        try {
            // redis-server takes time to start listening, so checking before then would report
            // DOWN.
            awaitListening(port);
            ServiceEnvironment env = newService("{\"type\": \"cacheserver\"}", port);

            assertEquals(ServiceProcessStatus.ACTIVE, StatusServiceByConfiguration.getServiceStatus(env).getProcessStatus());
            // a monitor with a pool of its own checks more than once
            CacheServerStatusMonitor<ServiceInstanceStatus> monitor = new CacheServerStatusMonitor<>(new CacheServerStatusFactory(), port, 5000, null);
            // This first result is ignored; the assertion on the second call checks that the
            // monitor still works after one use.
            monitor.getStatus();
            assertEquals(ServiceProcessStatus.ACTIVE, monitor.getStatus().getProcessStatus());
            redis.destroy();
            // Waiting for exit makes sure the port is closed before the next check expects DOWN.
            redis.waitFor();
            assertEquals(ServiceProcessStatus.DOWN, StatusServiceByConfiguration.getServiceStatus(env).getProcessStatus());
        } finally {
            // Kills the process when an assertion fails midway; on a process that has already
            // exited this does nothing.
            redis.destroyForcibly();
        }
    }

    @Test
    void typeWithoutCheckIsUnavailable() throws Exception {
        // No server is started for this type; the status must still come back, with a message
        // naming the type.
        ServiceInstanceStatus status = StatusServiceByConfiguration.getServiceStatus(newService("{\"type\": \"thrift\"}", 0));

        assertEquals(ServiceProcessStatus.STATUS_UNAVAILABLE, status.getProcessStatus());
        assertTrue(status.getDetails().getMessage().contains("thrift"));
    }

    /** A minimal service directory whose manifest names the status query, with its ports and workgroup files. */
    private ServiceEnvironment newService(String statusQuery, int port) throws IOException {
        // The configuration root is m_root/config, which is where the per-service ports and
        // workgroup files are written below.
        Files.writeString(m_root.resolve("environment.json"), "{\"clusterId\": \"c1\", \"configName\": \"tabsvc\", \"nodeId\": \"node1\", \"roots\": {"
                + "\"cache\": \"" + m_root.resolve("cache") + "\", \"configuration\": \"" + m_root.resolve("config")
                + "\", \"crashDump\": \"" + m_root.resolve("crash") + "\", \"data\": \"" + m_root.resolve("data")
                + "\", \"log\": \"" + m_root.resolve("logs") + "\", \"temp\": \"" + m_root.resolve("temp") + "\"}}");
        // createDirectories accepts an existing directory and writeString replaces files, so
        // calling this again just rewrites the service.
        Path serviceDir = Files.createDirectories(m_root.resolve(SERVICE));
        // The status query is inserted as a raw JSON object, so each parameter must itself be
        // valid JSON.
        Files.writeString(serviceDir.resolve("manifest.json"), "{\"baseName\": \"sample\", \"statusQuery\": " + statusQuery + "}");
        Path configDir = Files.createDirectories(m_root.resolve("config").resolve(SERVICE));
        Files.writeString(configDir.resolve("ports.yml"), "sample_0.primary.port: " + port + "\n");
        // These properties give the tomcatcontainer check the application to look for and the
        // login that answer compares against.
        Files.writeString(configDir.resolve("workgroup.yml"), "sample.microservices.jappl-a: A\n"
                + "tomcat.manager.username: admin\ntomcat.manager.password: secret\n");
        return ServiceEnvironment.newEnvironmentFromDirectory(serviceDir);
    }

    /** Answers as the server each check expects: ActiveMQ console, Elastic/OpenSearch, Tomcat Manager, Solr, a REST health page. */
    private static void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int code = 200;
        // Any path not matched below, such as /health, gets 200 with an UP body.
        byte[] body = "{\"status\": \"UP\"}".getBytes(StandardCharsets.UTF_8);
        if (path.equals("/admin")) {
            code = 401; // the ActiveMQ console refuses a request without a login
        } else if (path.equals("/_cluster/health")) {
            body = "{\"cluster_name\": \"test\", \"status\": \"green\"}".getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/manager/text/list")) {
            String login = "Basic " + Base64.getEncoder().encodeToString("admin:secret".getBytes(StandardCharsets.UTF_8));
            // Only the Basic header built from the login in workgroup.yml gets 200; any other
            // header, or none, gets 401.
            code = login.equals(exchange.getRequestHeaders().getFirst("Authorization")) ? 200 : 401;
            // The listing reports the application named in workgroup.yml as running.
            body = "OK - Listed applications for virtual host localhost\n/jappl-a:running:0:jappl-a\n".getBytes(StandardCharsets.UTF_8);
        } else if (path.startsWith("/solr/")) {
            NamedList<Object> response = new NamedList<>();
            // A ping path gets status OK, and any other Solr path gets a status list holding one
            // core.
            if (path.endsWith("/admin/ping")) {
                response.add("status", "OK");
            } else {
                NamedList<Object> cores = new NamedList<>();
                cores.add("core1", new NamedList<>());
                response.add("status", cores);
            }
            ByteArrayOutputStream javabin = new ByteArrayOutputStream();
            // The response is encoded in Solr's javabin binary format, sent with an octet-stream
            // content type.
            new JavaBinCodec().marshal(response, javabin);
            body = javabin.toByteArray();
            exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
        }
        // For HEAD, a length of -1 sends headers with no body, so the write below is skipped as
        // well.
        exchange.sendResponseHeaders(code, "HEAD".equals(exchange.getRequestMethod()) ? -1 : body.length);
        if (!"HEAD".equals(exchange.getRequestMethod())) {
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    private static void awaitListening(int port) throws InterruptedException {
        // Up to 100 connection attempts 100 ms apart, about 10 s, before giving up with an
        // exception.
        for (int attempt = 0; attempt < 100; attempt++) {
            try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
                return;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("redis-server did not listen on port " + port);
    }
}
