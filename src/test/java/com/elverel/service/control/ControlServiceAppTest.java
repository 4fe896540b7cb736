/*
 * Runs BasicControlServiceApp commands in-process on service directories copied from
 * samples/sample, each test with its own instance number, so services and supervisord programs
 * don't collide. One supervisord is started before all tests and shut down after them. Each
 * command's effect is checked through supervisorctl, the YAML and JSON files it writes, or what it
 * prints. Helpers copy the sample, seed data files, capture System.out and call supervisorctl with
 * the test's config.
 */
package com.elverel.service.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elverel.service.ServiceEnvironment;
import com.elverel.service.ServiceInstanceStatus;
import com.elverel.service.ServiceProcessStatus;
import com.elverel.service.TabServiceEnvironment;
import com.elverel.tabadmin.configuration.ServiceEnvironmentConfigurationResult;
import com.elverel.tabadmin.status.StatusServiceByConfiguration;
import com.elverel.tabadmin.util.YamlFile;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import uk.co.flamingpenguin.jewel.cli.ArgumentValidationException;

/**
 * Runs the control app's commands on services made from samples/sample, managed by a supervisord of the test's
 * own ($DATA_DIR/supervisord/supervisord.conf, as SupervisordServiceManager reads it).
 */
class ControlServiceAppTest {
    /**
     * Temp directory holding environment.json, the six roots and every sample_N service directory;
     * it is deleted after all tests.
     */
    private static Path s_root;
    /**
     * Config passed to every supervisorctl call; its parent also holds the units directory.
     */
    private static Path s_supervisordConf;

    @BeforeAll
    static void startSupervisord() throws Exception {
        s_root = Files.createTempDirectory("ctl");
        StringBuilder roots = new StringBuilder();
        // Builds the roots object as comma-separated "name": "path" pairs, with no separator
        // before the first, for example "cache": "<root>/cache", "configuration": ...
        for (String root : new String[] {"cache", "configuration", "crashDump", "data", "log", "temp"}) {
            roots.append(roots.length() == 0 ? "" : ", ").append('"').append(root).append("\": \"")
                    .append(s_root.resolve(root)).append('"');
        }
        // configName and nodeId are both node1, the value found in the configure test's node1.yml
        // and in the expected log name control_sample_node1-1.log.
        Files.writeString(s_root.resolve("environment.json"),
                "{\"clusterId\": \"c1\", \"configName\": \"node1\", \"nodeId\": \"node1\", \"roots\": {" + roots + "}}");

        Path supervisordDir = Paths.get(System.getenv("DATA_DIR"), "supervisord");
        FileUtils.deleteDirectory(supervisordDir.toFile());
        Files.createDirectories(supervisordDir.resolve("units"));
        s_supervisordConf = supervisordDir.resolve("supervisord.conf");
        Path socket = s_root.resolve("supervisor.sock");
        Files.writeString(s_supervisordConf, String.join("\n",
                "[unix_http_server]", "file=" + socket,
                "[supervisord]", "logfile=" + supervisordDir.resolve("supervisord.log"),
                "pidfile=" + supervisordDir.resolve("supervisord.pid"),
                "[rpcinterface:supervisor]", "supervisor.rpcinterface_factory = supervisor.rpcinterface:make_main_rpcinterface",
                "[supervisorctl]", "serverurl=unix://" + socket,
                "[include]", "files = units/*.conf", ""));
        // Without -n, supervisord detaches, so run returns once it has started. The loop then
        // polls supervisorctl pid up to 100 times, 100 ms apart (about 10 seconds), until it
        // prints a number.
        run("/usr/bin/supervisord", "-c", s_supervisordConf.toString());
        for (int i = 0; i < 100 && !supervisorctl("pid").matches("\\d+\\s*"); i++) {
            Thread.sleep(100);
        }
    }

    @AfterAll
    static void stopSupervisord() throws Exception {
        // Stops supervisord through its socket before the directories it uses are deleted.
        supervisorctl("shutdown");
        FileUtils.deleteDirectory(s_root.toFile());
        FileUtils.deleteDirectory(s_supervisordConf.getParent().toFile()); // its units name directories of s_root
    }

    @Test
    void installWritesTheConfigurationSelectsThePortAndInstallsTheService() throws Exception {
        BasicControlServiceApp app = newService(1);

        // install picks a primary port and writes it to ports.yml, workgroup.yml and the
        // registration JSON. It also renders bootstrap.yml and the control app's log4j2 config,
        // and leaves a STOPPED supervisord program.
        app.execute("install");

        Path configDir = app.m_serviceEnvironment.getConfigDir();
        // Numbers are loaded as Long, so the port from ports.yml compares equal to the one in
        // workgroup.yml.
        Object port = YamlFile.loadWithNumbersAsLong(configDir.resolve("ports.yml")).get("sample_1.primary.port");
        assertTrue((Long) port > 0);
        assertEquals(port, YamlFile.loadWithNumbersAsLong(configDir.resolve("workgroup.yml")).get("sample_1.primary.port"));
        assertTrue(Files.readString(configDir.resolve("registration/sample_1.json")).contains("\"primary\" : " + port));
        assertEquals("sample", YamlFile.loadWithNumbersAsLong(configDir.resolve("bootstrap.yml")).get("spring.application.name"));
        assertTrue(Files.readString(configDir.resolve("controlapp.log4j2.xml"))
                .contains(app.m_serviceEnvironment.getLogDir().resolve("control_sample_node1-1.log").toString()));
        assertTrue(supervisorctl("status", "sample_1").contains("STOPPED"));
    }

    @Test
    void configureWritesTheConfigurationWithTheConfiguredPortAndReportsItsResult() throws Exception {
        BasicControlServiceApp app = newService(2);
        Path configDir = app.m_serviceEnvironment.getConfigDir();
        app.execute("install");
        Map<String, Object> selected = YamlFile.loadWithNumbersAsLong(configDir.resolve("ports.yml"));
        // A second configure without overrides keeps the port install selected.
        app.execute("configure");
        assertEquals(selected, YamlFile.loadWithNumbersAsLong(configDir.resolve("ports.yml")));
        // node1.yml sets the port to 8123; the next configure must copy it into ports.yml in place
        // of the selected port, and into workgroup.yml.
        Files.writeString(configDir.resolve("node1.yml"), "sample_2.primary.port: 8123\n");

        app.execute("configure");

        assertEquals(ServiceEnvironmentConfigurationResult.SUCCESS, app.getConfigurationResult());
        assertEquals(Map.of("sample_2.primary.port", 8123L), YamlFile.loadWithNumbersAsLong(configDir.resolve("ports.yml")));
        assertEquals(8123L, YamlFile.loadWithNumbersAsLong(configDir.resolve("workgroup.yml")).get("sample_2.primary.port"));
        assertTrue(Files.exists(configDir.resolve("registration/sample_2.json")));
        assertTrue(Files.exists(configDir.resolve("bootstrap.yml")));
        assertTrue(Files.exists(configDir.resolve("controlapp.log4j2.xml")));

        BasicControlServiceApp broken = newService(3);
        // With one template removed, configure reports FAILED with error code 1 and does not
        // throw.
        Files.delete(broken.m_serviceEnvironment.getServiceDir().resolve("templates/controlapp.log4j2.xml.ftl"));
        broken.execute("configure");
        assertEquals(ServiceEnvironmentConfigurationResult.FAILED, broken.getConfigurationResult());
        assertEquals(1, broken.getConfigurationResult().getErrorCode());
    }

    @Test
    void enableStartsAndDisableStopsTheService() throws Exception {
        BasicControlServiceApp app = newService(4);
        app.execute("install");

        // enable must leave the program RUNNING, and disable must leave it STOPPED while it stays
        // defined.
        app.execute("enable");
        assertTrue(supervisorctl("status", "sample_4").contains("RUNNING"));

        app.execute("disable");
        assertTrue(supervisorctl("status", "sample_4").contains("STOPPED"));
    }

    @Test
    void disableAndWaitForDisableWaitsUntilTheServiceIsDown() throws Exception {
        Path serviceDir = environment(16).getServiceDir();
        Path manifest = serviceDir.resolve("manifest.json");
        // Prepends a tcp statusQuery to the manifest's top-level object, so the status depends on
        // whether the primary port accepts connections.
        Files.writeString(manifest, Files.readString(manifest).replaceFirst("\\{", "{\"statusQuery\": {\"type\": \"tcp\"},"));
        // The environment is re-read after the manifest edit and used directly, not wrapped by
        // TabServiceEnvironment.
        BasicControlServiceApp app = new BasicControlServiceApp(ServiceEnvironment.newEnvironmentFromDirectory(serviceDir), false);
        app.execute("install");
        app.execute("enable");
        ServerSocket port = new ServerSocket(0, 50, InetAddress.getLoopbackAddress()); // still open a while after the stop
        // ports.yml points the primary port at this socket, which closes 500 ms after being
        // scheduled. disableAndWaitForDisable must keep waiting until then.
        Files.writeString(app.m_serviceEnvironment.getConfigDir().resolve("ports.yml"), "sample_16.primary.port: " + port.getLocalPort());
        ScheduledExecutorService stop = Executors.newSingleThreadScheduledExecutor();
        stop.schedule(() -> {
            port.close();
            return null;
        }, 500, TimeUnit.MILLISECONDS);
        // After shutdown, the delayed close still runs, and the thread then ends.
        stop.shutdown();

        app.executingCommandClassHook().disableAndWaitForDisable();

        // The socket being closed on return shows the call waited for the port to go down.
        assertTrue(port.isClosed());
        assertTrue(supervisorctl("status", "sample_16").contains("STOPPED"));
    }

    @Test
    void restartStartsTheServiceAnew() throws Exception {
        BasicControlServiceApp app = newService(5);
        app.execute("install");
        app.execute("enable");
        // supervisorctl pid with a program name prints that program's pid; restart must leave it
        // RUNNING with a new one.
        String pid = supervisorctl("pid", "sample_5");

        app.execute("restart");

        assertTrue(supervisorctl("status", "sample_5").contains("RUNNING"));
        assertNotEquals(pid, supervisorctl("pid", "sample_5"));
    }

    @Test
    void uninstallUnregistersThePortsAndRemovesTheService() throws Exception {
        BasicControlServiceApp app = newService(6);
        app.execute("install");

        // uninstall deletes ports.yml and the program's unit file, after which supervisord reports
        // no such process.
        app.execute("uninstall");

        assertFalse(Files.exists(app.m_serviceEnvironment.getConfigDir().resolve("ports.yml")));
        assertFalse(Files.exists(s_supervisordConf.resolveSibling("units/sample_6.conf")));
        assertTrue(supervisorctl("status", "sample_6").contains("no such process"));
    }

    @Test
    void initializeDoesNothing() throws Exception {
        BasicControlServiceApp app = newService(7);

        app.execute("initialize");

        // initialize must not even create the config directory.
        assertFalse(Files.exists(app.m_serviceEnvironment.getConfigDir()));
    }

    @Test
    void runStartsTheServiceImplementation() throws Exception {
        CountDownLatch started = new CountDownLatch(1);
        // Overriding start makes run count down the latch instead of starting the sample.
        BasicControlServiceApp app = new BasicControlServiceApp(environment(8), false) {
            @Override
            public void start() {
                started.countDown();
            }
        };
        // run goes on a daemon thread, so a run that doesn't return can't keep the test JVM alive.
        Thread runner = new Thread(() -> {
            try {
                app.execute("run");
            } catch (ArgumentValidationException e) {
                throw new IllegalStateException(e);
            }
        });
        runner.setDaemon(true);
        runner.start();

        // Fails if start isn't reached within 10 seconds.
        assertTrue(started.await(10, TimeUnit.SECONDS));
    }

    @Test
    void statusPrintsTheStatusAndExitsWithItsValue() throws Exception {
        ServiceEnvironment env = environment(10);
        Path manifest = env.getServiceDir().resolve("manifest.json");
        Files.writeString(manifest, Files.readString(manifest).replaceFirst("\\{", "{\"statusQuery\": {\"type\": \"tcp\"},"));
        // The listener's port goes into ports.yml as the primary port, so the tcp query connects
        // and finds it open.
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Files.createDirectories(env.getConfigDir());
            Files.writeString(env.getConfigDir().resolve("ports.yml"), "sample_10.primary.port: " + listener.getLocalPort());
            // status runs in a child JVM because it ends by exiting with the status value.
            // serviceDirectoryOverride points it at this environment, and stderr is merged into
            // the checked output.
            Process status = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                    "-cp", System.getProperty("java.class.path"), "-DserviceDirectoryOverride=" + env.getServiceDir(),
                    BasicControlServiceApp.class.getName(), "status").redirectErrorStream(true).start();
            String output = new String(status.getInputStream().readAllBytes());

            // The exit code must equal ACTIVE's value, and the printed JSON must show
            // processStatus ACTIVE.
            assertEquals(ServiceProcessStatus.ACTIVE.getValue(), status.waitFor(), output);
            assertTrue(output.contains("\"processStatus\" : \"ACTIVE\""), output);
        }
    }

    @Test
    void licenseStatusTellsWhetherTheServiceRunsWhileLmstatRefuses() throws Exception {
        BasicControlServiceApp app = newService(15);
        Path serviceDir = app.m_serviceEnvironment.getServiceDir();
        Path manifest = serviceDir.resolve("manifest.json");
        Files.writeString(manifest, Files.readString(manifest).replaceFirst("\\{", "{\"statusQuery\": {\"type\": \"licenseservice\"},"));
        // Links bin/lmstat to stubs/lmstat, resolved against the test's working directory.
        Files.createSymbolicLink(serviceDir.resolve("bin/lmstat"), Paths.get("stubs", "lmstat").toAbsolutePath());
        // Built after the manifest edit; this environment is the one passed to getServiceStatus.
        ServiceEnvironment env = ServiceEnvironment.newEnvironmentFromDirectory(serviceDir);
        app.execute("install");

        app.execute("enable");
        ServiceInstanceStatus status = StatusServiceByConfiguration.getServiceStatus(env);
        assertEquals(ServiceProcessStatus.DOWN, status.getProcessStatus());
        assertEquals("100", status.getDetails().getCode()); // the service bit only: lmstat refuses

        // After disable the status stays DOWN, and the code falls from 100 to 0.
        app.execute("disable");
        status = StatusServiceByConfiguration.getServiceStatus(env);
        assertEquals(ServiceProcessStatus.DOWN, status.getProcessStatus());
        assertEquals("0", status.getDetails().getCode());
    }

    @Test
    void restoreOfABackupGivesBackItsDataOnCommitAndKeepsTheCurrentDataOnRollback() throws Throwable {
        BasicControlServiceApp app = newServiceWithData(11);
        Path data = app.m_serviceEnvironment.getDataDir();
        // backup prints JSON with status and backupFile. The data are then changed, with a.txt
        // rewritten and c.txt added, to tell the restored state from the current one.
        JsonNode result = new ObjectMapper().readTree(printed(() -> app.execute("backup")));
        assertEquals("SUCCESS", result.get("status").asText());
        String backup = result.get("backupFile").asText();
        Files.writeString(data.resolve("a.txt"), "changed");
        Files.writeString(data.resolve("c.txt"), "new");

        // begin then rollback keeps the current data. begin then commit gives back the backup's
        // files and drops c.txt, which the backup lacks.
        app.execute("restore", "begin", backup);
        app.execute("restore", "rollback", backup);
        assertEquals("changed", Files.readString(data.resolve("a.txt")));

        app.execute("restore", "begin", backup);
        app.execute("restore", "commit", backup);
        assertEquals("one", Files.readString(data.resolve("a.txt")));
        assertEquals("two", Files.readString(data.resolve("sub/b.txt")));
        assertFalse(Files.exists(data.resolve("c.txt")));

        // A backup path that doesn't exist makes begin throw IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> app.execute("restore", "begin", backup + ".missing"));
    }

    @Test
    void restoreRefusesABackupWhoseEntriesLeaveTheStagingDirectory() throws Exception {
        BasicControlServiceApp app = newServiceWithData(17);
        Path data = app.m_serviceEnvironment.getDataDir();
        Path backup = s_root.resolve("sample_17-backup.zip");
        // The zip comment is set to the data directory path, and the only entry, ../a.txt, names a
        // file one level above wherever it is extracted.
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(backup))) {
            zip.setComment(data.toString());
            zip.putNextEntry(new ZipEntry("../a.txt"));
            zip.write("outside".getBytes());
        }

        // begin must throw UncheckedIOException and leave no a.txt beside the data directory.
        assertThrows(UncheckedIOException.class, () -> app.execute("restore", "begin", backup.toString()));
        assertFalse(Files.exists(data.resolveSibling("a.txt")));
    }

    @Test
    void backupEstimatePrintsOrWritesTheSizeOfTheData() throws Throwable {
        BasicControlServiceApp app = newServiceWithData(12);
        Path estimate = s_root.resolve("estimate.json");

        // The data hold 6 bytes: "one" (3) plus "two" (3). With --file, the same JSON goes to the
        // file instead of being printed.
        assertEquals("{\"estimatedSizeBytes\":6}", printed(() -> app.execute("backup", "estimate")).trim());
        app.execute("backup", "estimate", "--file", estimate.toString());
        assertEquals("{\"estimatedSizeBytes\":6}", Files.readString(estimate));
    }

    @Test
    void restoreDetermineRequiredWritesTheFilesThatTheManifestNames() throws Exception {
        BasicControlServiceApp app = newServiceWithData(13);
        Path data = app.m_serviceEnvironment.getDataDir();
        // The manifest lists paths relative to the data directory. The output file is created
        // empty first and must receive their absolute paths in the same order.
        Path manifest = Files.writeString(s_root.resolve("restore-manifest.txt"), "a.txt\nsub/b.txt\n");
        Path output = Files.createFile(s_root.resolve("required.txt"));

        app.execute("restore", "determine-required", manifest.toString(), output.toString());

        assertEquals(List.of(data.resolve("a.txt").toString(), data.resolve("sub/b.txt").toString()), Files.readAllLines(output));
    }

    @Test
    void ziplogsPrintsThePathOfAZipOfTheLogAndConfigFiles() throws Throwable {
        BasicControlServiceApp app = newService(14);
        Files.writeString(app.m_serviceEnvironment.getLogDir().resolve("sample.log"), "started");
        Files.createDirectories(app.m_serviceEnvironment.getConfigDir());
        Files.writeString(app.m_serviceEnvironment.getConfigDir().resolve("workgroup.yml"), "a: 1");

        // ziplogs prints the zip's path; inside it, log files sit under logs/ and config files
        // under config/.
        try (ZipFile zip = new ZipFile(printed(() -> app.execute("ziplogs")).trim())) {
            Set<String> names = Collections.list(zip.entries()).stream().map(e -> e.getName()).collect(Collectors.toSet());
            assertEquals(Set.of("logs/sample.log", "config/workgroup.yml"), names);
        }
    }

    @Test
    void anUnknownCommandAnswersWithTheUsage() throws Exception {
        // An unknown command throws ArgumentValidationException, whose message lists the commands,
        // configure among them.
        ArgumentValidationException e = assertThrows(ArgumentValidationException.class,
                () -> newService(9).execute("bogus"));
        assertTrue(e.getMessage().contains("configure"), e.getMessage());
    }

    /** A service instance made from the sample package, and its control app */
    private static BasicControlServiceApp newService(int instanceId) throws IOException {
        return new BasicControlServiceApp(environment(instanceId), false);
    }

    /** A service whose data are a.txt ("one") and sub/b.txt ("two") */
    private static BasicControlServiceApp newServiceWithData(int instanceId) throws IOException {
        BasicControlServiceApp app = newService(instanceId);
        // createDirectories returns data/sub, so getParent gives the data directory itself.
        Path data = Files.createDirectories(app.m_serviceEnvironment.getDataDir().resolve("sub")).getParent();
        Files.writeString(data.resolve("a.txt"), "one");
        Files.writeString(data.resolve("sub/b.txt"), "two");
        return app;
    }

    /** What the command prints on System.out */
    private static String printed(Executable command) throws Throwable {
        // System.out is swapped for a buffer and restored in finally, even when the command
        // throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            command.execute();
        } finally {
            System.setOut(out);
        }
        // Decodes the captured bytes with the platform default charset.
        return printed.toString();
    }

    private static ServiceEnvironment environment(int instanceId) throws IOException {
        // Resolved against the working directory, so the tests need samples/sample there.
        Path sample = Paths.get("samples/sample");
        // Named sample_<id>.1.0, instance name then version, like the service directory in
        // ServiceEnvironmentTest.
        Path serviceDir = s_root.resolve("sample_" + instanceId + ".1.0");
        try (Stream<Path> files = Files.walk(sample)) {
            // Sorting puts each directory before its contents, so parents exist before files are
            // copied into them. The first path is samples/sample itself, whose empty relative path
            // maps to serviceDir and creates it. COPY_ATTRIBUTES keeps the copied files'
            // attributes.
            for (Path file : (Iterable<Path>) files.sorted(Comparator.naturalOrder())::iterator) {
                Files.copy(file, serviceDir.resolve(sample.relativize(file).toString()), StandardCopyOption.COPY_ATTRIBUTES);
            }
        }
        ServiceEnvironment environment = ServiceEnvironment.newEnvironmentFromDirectory(serviceDir);
        Files.createDirectories(environment.getLogDir());
        // Wraps the environment as a TabServiceEnvironment, once the log directory exists.
        return TabServiceEnvironment.newEnvironment(environment);
    }

    private static String supervisorctl(String... args) throws Exception {
        // Prepends the supervisorctl binary and -c with the test's config, so every call targets
        // this test's supervisord.
        String[] command = new String[args.length + 3];
        command[0] = "/usr/bin/supervisorctl";
        command[1] = "-c";
        command[2] = s_supervisordConf.toString();
        System.arraycopy(args, 0, command, 3, args.length);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Output is read to the end before waitFor, so a full pipe can't stall the process; stderr
        // is merged in, and the exit code is not checked.
        String output = new String(process.getInputStream().readAllBytes());
        process.waitFor();
        return output;
    }

    private static void run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        // Fails with the command's output as the message when it exits non-zero.
        assertEquals(0, process.waitFor(), output);
    }
}
