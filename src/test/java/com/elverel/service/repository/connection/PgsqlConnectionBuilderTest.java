/*
 * Runs against one real server shared by every test in the class. @BeforeAll picks a free port,
 * creates a certificate, initializes a data directory with password authentication, starts the
 * server with SSL, and creates three login roles and the database. @AfterAll stops the server at
 * once. Tests build connections through PgsqlConnectionBuilder in two ways: from an explicit host,
 * port and login, or from an IAppConfig made by config(), which lays per-test changes over a base
 * map. s_dir and s_port are static, so every test depends on the same server state.
 */
package com.elverel.service.repository.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elverel.tabadmin.configuration.ConfigurationSettingsImpl;
import com.tableau.core.config.IAppConfig;
import com.elverel.service.repository.user.StandardRepositoryUser;
import com.elverel.service.repository.user.source.RepositoryUserNotConfiguredException;
import com.elverel.service.repository.util.JdbcUtils;
import com.elverel.service.repository.util.PostgresVersionReader;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Connects through PgsqlConnectionBuilder to a PostgreSQL server (Debian's postgresql 15) started here
 * on a free local port, with SSL on through a self-signed certificate for localhost.
 */
class PgsqlConnectionBuilderTest {
    private static final String PG_BIN = "/usr/lib/postgresql/15/bin/";
    private static final String DATABASE = "elverel_repo";

    @TempDir
    static Path s_dir;
    private static int s_port;

    @BeforeAll
    static void startServer() throws Exception {
        // Binding port 0 on loopback makes the OS choose a free port. The socket is closed again
        // so the server can bind that port.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            s_port = socket.getLocalPort();
        }
        // This password file sets the superuser's password during initdb.
        Files.writeString(s_dir.resolve("pw"), "super-secret");
        run("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "1", "-subj", "/CN=localhost",
            "-addext", "subjectAltName=DNS:localhost,IP:127.0.0.1",
            "-keyout", s_dir + "/server.key", "-out", s_dir + "/server.crt");
        // The server refuses a private key that group or others can read.
        Files.setPosixFilePermissions(s_dir.resolve("server.key"), PosixFilePermissions.fromString("rw-------"));
        // When the tests run as root, the server runs as postgres, so that user must own the
        // directory.
        if (isRoot()) {
            run("chown", "-R", "postgres", s_dir.toString());
        }
        // With scram-sha-256 as the only method, every login needs a password, which is what makes
        // the wrong-password test fail with an authentication error.
        asPostgres(PG_BIN + "initdb", "-D", s_dir + "/data", "-U", "postgres", "--pwfile=" + s_dir + "/pw",
            "-A", "scram-sha-256", "--no-locale", "-E", "UTF8", "--no-sync");
        // -w waits until the server accepts connections. -k puts the Unix socket in the temporary
        // directory, and listening is limited to 127.0.0.1.
        asPostgres(PG_BIN + "pg_ctl", "-D", s_dir + "/data", "-l", s_dir + "/server.log", "-w", "start", "-o",
            "-p " + s_port + " -k " + s_dir + " -c listen_addresses=127.0.0.1 -c ssl=on"
                + " -c ssl_cert_file=" + s_dir + "/server.crt -c ssl_key_file=" + s_dir + "/server.key");
        try (Connection connection = DriverManager.getConnection(
                 "jdbc:postgresql://127.0.0.1:" + s_port + "/postgres", "postgres", "super-secret");
             Statement statement = connection.createStatement()) {
            statement.execute("CREATE ROLE app_user LOGIN PASSWORD 'app-secret'");
            statement.execute("CREATE ROLE login_user LOGIN PASSWORD 'login-secret'");
            // Its password holds &, = and #, which have special meaning in URL query strings, so
            // the credentials test uses it to check escaping.
            statement.execute("CREATE ROLE odd_user LOGIN PASSWORD 'a&b=c#d'");
            statement.execute("CREATE DATABASE " + DATABASE);
        }
    }

    @AfterAll
    static void stopServer() throws Exception {
        // Immediate mode stops the server without waiting for open sessions to end.
        asPostgres(PG_BIN + "pg_ctl", "-D", s_dir + "/data", "-m", "immediate", "-w", "stop");
    }

    @Test
    void explicitLoginConnects() throws Exception {
        PgsqlConnectionBuilder builder = new PgsqlConnectionBuilder().withHost("127.0.0.1").withPort(s_port)
            .withDatabase(DATABASE).withLoginName("login_user").withSecret("login-secret");

        // The default connection string carries no credentials; the user name travels in the
        // connection properties instead.
        assertEquals("jdbc:postgresql://127.0.0.1:" + s_port + "/" + DATABASE, builder.getConnectionString());
        assertEquals("login_user", builder.getConnectionProperties().getProperty("user"));
        try (Connection connection = builder.buildConnection()) {
            assertEquals("login_user", query(connection, "SELECT current_user"));
            assertEquals(DATABASE, query(connection, "SELECT current_database()"));
        }
    }

    @Test
    void connectionStringsWithCredentialsConnect() throws Exception {
        String url = new PgsqlConnectionBuilder().withHost("127.0.0.1").withPort(s_port).withDatabase(DATABASE)
            .withLoginName("odd_user").withSecret("a&b=c#d")
            .getConnectionString(IFlavoredConnectionBuilder.ConnectionStringOptions.INCLUDE_CREDENTIALS);
        String base = "jdbc:postgresql://127.0.0.1:" + s_port + "/" + DATABASE;
        // Both forms must carry the odd password intact: the builder's own string with
        // INCLUDE_CREDENTIALS, and the base URL with JdbcUtils' credential query appended.
        for (String connectionString : List.of(url, base + JdbcUtils.formatQueryWithCredentials(false, null, "odd_user", "a&b=c#d"))) {
            try (Connection connection = DriverManager.getConnection(connectionString)) {
                assertEquals("odd_user", query(connection, "SELECT current_user"));
            }
        }
    }

    @Test
    void configuredUserConnects() throws Exception {
        // Built from config, APPUSER takes jdbc.username and jdbc.password, so the login is
        // app_user.
        try (Connection connection = new PgsqlConnectionBuilder(config(Map.of()))
                 .withUser(StandardRepositoryUser.APPUSER).withDatabase(DATABASE)
                 .withApplicationName("orchard-reader").buildConnection()) {
            assertEquals("app_user", query(connection, "SELECT current_user"));
            assertEquals("orchard-reader", query(connection, "SELECT current_setting('application_name')"));
        }
    }

    @Test
    void readsServerVersion() throws Exception {
        try (Connection connection = new PgsqlConnectionBuilder(config(Map.of()))
                 .withUser(StandardRepositoryUser.APPUSER).buildConnection()) {
            // Without withApplicationName, the session's application_name is
            // "default_application_name".
            assertEquals("default_application_name", query(connection, "SELECT current_setting('application_name')"));
            PostgresVersionReader reader = new PostgresVersionReader();
            // The reader's integer version must equal server_version_num. Its string form must be
            // the version that version() reports right after "PostgreSQL ".
            assertEquals(Integer.parseInt(query(connection, "SELECT current_setting('server_version_num')")),
                reader.getVersion(connection));
            assertTrue(query(connection, "SELECT version()").startsWith("PostgreSQL " + reader.getVersionAsString(connection)));
        }
    }

    @Test
    void sslConnectionTrustsTheConfiguredCertificate() throws Exception {
        String pem = Files.readString(s_dir.resolve("server.crt"));
        // The server certificate goes in as base64 of its PEM text, with flavor rds and
        // verify-full. The query below reads pg_stat_ssl for this session's own backend to confirm
        // the connection really uses SSL.
        IAppConfig appConfig = config(Map.of(
            "external.service.pgsql.enabled", true,
            "external.service.pgsql.flavor", "rds",
            "pgsql.ssl.enabled", true,
            "pgsql.ssl.sslmode", "verify-full",
            "pgsql.ssl.cert.bytes", Base64.getEncoder().encodeToString(pem.getBytes())));

        try (Connection connection = new PgsqlConnectionBuilder(appConfig)
                 .withUser(StandardRepositoryUser.APPUSER).buildConnection()) {
            assertEquals("true", query(connection, "SELECT ssl::text FROM pg_stat_ssl WHERE pid = pg_backend_pid()"));
        }
    }

    @Test
    void wrongPasswordFailsToConnect() {
        // Only the password is overridden. 28P01 is the standard SQLSTATE for an invalid password.
        PgsqlConnectionBuilder builder = new PgsqlConnectionBuilder(config(Map.of("jdbc.password", "wrong")))
            .withUser(StandardRepositoryUser.APPUSER);

        SQLException e = assertThrows(SQLException.class, builder::buildConnection);
        assertEquals("28P01", e.getSQLState());
    }

    @Test
    void usersWithoutKeysAreNotConfigured() {
        // The base config holds keys only for the app user, so both of these users must fail
        // before any connection is attempted.
        for (StandardRepositoryUser user : List.of(StandardRepositoryUser.READONLY, StandardRepositoryUser.ADMINVIEWUSER)) {
            PgsqlConnectionBuilder builder = new PgsqlConnectionBuilder(config(Map.of())).withUser(user);

            assertThrows(RepositoryUserNotConfiguredException.class, builder::buildConnection, user.name());
        }
    }

    /** The app config of a packaged repository on the test server, with the given changes, as the control app's settings hand it on */
    private static IAppConfig config(Map<String, Object> changes) {
        // Map.of is immutable and limited to ten pairs, so the values are copied into a HashMap.
        // putAll then lets the changes replace base entries with the same key, for example
        // jdbc.password.
        Map<String, Object> values = new HashMap<>(Map.of(
            "pgsql.host", "127.0.0.1",
            "pgsql.port", s_port,
            "pgsql.ssl.enabled", false,
            "pgsql.ssl.sslmode", "disable",
            "jdbc.keepalive", true,
            "jdbc.username", "app_user",
            "jdbc.password", "app-secret"));
        values.putAll(changes);
        // The method reference only compiles if IAppConfig has a single abstract method, so
        // getProperty of the settings object serves as the whole config.
        return ConfigurationSettingsImpl.newConfigurationSettings(values)::getProperty;
    }

    private static String query(Connection connection, String sql) throws SQLException {
        try (Statement statement = connection.createStatement(); ResultSet result = statement.executeQuery(sql)) {
            // Each query here returns one row, so only the first column of the first row is read.
            result.next();
            return result.getString(1);
        }
    }

    private static boolean isRoot() {
        return "root".equals(System.getProperty("user.name"));
    }

    /** initdb and postgres refuse to run as root */
    private static void asPostgres(String... command) throws Exception {
        // When running as root, runuser runs the command as postgres; otherwise the command runs
        // unchanged.
        List<String> line = new ArrayList<>(isRoot() ? List.of("runuser", "-u", "postgres", "--") : List.of());
        line.addAll(List.of(command));
        run(line.toArray(new String[0]));
    }

    private static void run(String... command) throws Exception {
        // stderr is merged into stdout, and the output is read in full before waitFor, so the
        // child cannot stall on a full pipe and a failure can report everything it printed.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        if (process.waitFor() != 0) {
            throw new IllegalStateException(String.join(" ", command) + " failed: " + output);
        }
    }
}
