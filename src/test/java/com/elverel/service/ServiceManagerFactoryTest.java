/*
 * Checks that ServiceManagerFactory picks a manager from the manifest's serviceManager field, and
 * drives each kind through install, enable, restart, disable and uninstall. One test uses a real
 * supervisord, one uses a LinuxServiceManager whose commands are recorded instead of run, and one
 * uses a TabServiceManager talking to a TabSvcStandIn server. With System, the factory gives a
 * SupervisordServiceManager where the test has set up supervisord, and a LinuxServiceManager in
 * the test that sets none up. newEnvironment is also called by SystemServiceManagerCommandsTest.
 */
package com.elverel.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elverel.tabsvc.TabSvcStandIn;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.thrift.server.TServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServiceManagerFactoryTest {

    /** Writes an environment with one service, sample_0, whose run action is {@code <service dir>/run.sh}. */
    static ServiceEnvironment newEnvironment(Path root, String serviceManager) throws Exception {
        // The clusterId embeds this JVM's pid, so each test process writes a different id.
        Files.writeString(root.resolve("environment.json"), "{\"configName\": \"test\", \"clusterId\": \"c" + ProcessHandle.current().pid()
                + "\", \"roots\": {\"cache\": \"" + root + "/cache\", \"configuration\": \"" + root + "/config\","
                + " \"crashDump\": \"" + root + "/crash\", \"data\": \"" + root + "/data\", \"log\": \"" + root + "/logs\","
                + " \"temp\": \"" + root + "/temp\"}}");
        Path serviceDir = Files.createDirectory(root.resolve("sample_0.20261.1"));
        // The run action resolves to run.sh in the service directory. The supervisord test writes
        // that script, and the systemd test expects it in ExecStart.
        Files.writeString(serviceDir.resolve("manifest.json"), "{\"baseName\": \"sample\", \"serviceManager\": \""
                + serviceManager + "\", \"actions\": {\"run\": \"${root}/run${cmd.ext}\"}}");
        ServiceEnvironment env = ServiceEnvironment.newEnvironmentFromDirectory(serviceDir);
        Files.createDirectories(env.getLogDir());
        return env;
    }

    @Test
    void managesAServiceThroughSupervisord(@TempDir Path root) throws Exception {
        ServiceEnvironment env = newEnvironment(root, "System");
        Path pidFile = root.resolve("pid");
        Path script = env.getServiceDir().resolve("run.sh");
        // The script records its own pid and then execs sleep, which keeps that pid. So the file
        // names the running process, and it changes on each restart.
        Files.writeString(script, "#!/bin/sh\necho $$ > " + pidFile + "\nexec sleep 600\n");
        script.toFile().setExecutable(true);
        // The test writes its own supervisord config under $DATA_DIR/supervisord and first clears
        // whatever an earlier run left there.
        Path conf = Paths.get(System.getenv("DATA_DIR"), "supervisord", "supervisord.conf");
        Path socket = root.resolve("supervisor.sock");
        FileUtils.deleteDirectory(conf.getParent().toFile());
        Files.createDirectories(conf.getParent());
        Files.writeString(conf, "[unix_http_server]\nfile=" + socket + "\n"
                + "[supervisord]\nlogfile=" + root + "/supervisord.log\npidfile=" + root + "/supervisord.pid\n"
                + "[rpcinterface:supervisor]\nsupervisor.rpcinterface_factory = supervisor.rpcinterface:make_main_rpcinterface\n"
                + "[supervisorctl]\nserverurl=unix://" + socket + "\n"
                + "[include]\nfiles = units/*.conf\n");
        // -n keeps supervisord in the foreground as this JVM's child, so destroy in finally stops
        // it. Its output goes to a file, so an unread pipe can't block it.
        Process supervisord = new ProcessBuilder("supervisord", "-n", "-c", conf.toString())
                .redirectErrorStream(true).redirectOutput(root.resolve("supervisord.out").toFile()).start();
        try {
            // The manager is created only once the control socket exists; the assertion fails fast
            // if supervisord exits first.
            while (!Files.exists(socket)) {
                assertTrue(supervisord.isAlive(), "supervisord has stopped");
                Thread.sleep(50);
            }
            IServiceManager manager = ServiceManagerFactory.newInstance(env);
            assertInstanceOf(SupervisordServiceManager.class, manager);

            manager.install();
            assertFalse(manager.isRunning());
            manager.enable();
            assertTrue(manager.isRunning());
            // Reads the pid the script wrote on enable; restart must leave a different live pid in
            // the file.
            long pid = Long.parseLong(Files.readString(pidFile).trim());
            manager.restart();
            long restartedPid = Long.parseLong(Files.readString(pidFile).trim());
            assertNotEquals(pid, restartedPid);
            assertTrue(ProcessHandle.of(restartedPid).isPresent());
            // After disable, the restarted process must be gone from the system, not just reported
            // stopped.
            manager.disable();
            assertFalse(manager.isRunning());
            assertFalse(ProcessHandle.of(restartedPid).isPresent());
            manager.uninstall();
            assertFalse(manager.isInstalled());
        }
        finally {
            // waitFor comes before the directory delete, so the config directory is removed only
            // after supervisord has exited.
            supervisord.destroy();
            supervisord.waitFor();
            FileUtils.deleteDirectory(conf.getParent().toFile());
        }
    }

    @Test
    void definesASystemdUnitWithoutSupervisord(@TempDir Path root) throws Exception {
        ServiceEnvironment env = newEnvironment(root, "System");
        assertInstanceOf(LinuxServiceManager.class, ServiceManagerFactory.newInstance(env));

        // systemd can't run here: record the commands instead of running them
        List<List<String>> commands = new ArrayList<>();
        // Overriding runCommand records each command in order instead of running it; the two false
        // arguments are passed as they stand.
        LinuxServiceManager manager = new LinuxServiceManager(env, false, false) {
            @Override
            protected void runCommand(Duration timeout, String... command) {
                commands.add(List.of(command));
            }
        };
        manager.install();
        manager.enable();

        // The unit text is the fifth element of the sh -c command: $0 is sh, $1 is the unit echoed
        // into sudo tee, and $2 is the unit path.
        String unit = commands.get(0).get(4);
        // Expected order is write the unit, reload systemd, enable, then start; the user-mode run
        // below shows enable issuing the last two.
        assertEquals(List.of(
                List.of("/bin/sh", "-c", "umask 022 && /bin/echo -E \"$1\" | /usr/bin/sudo /usr/bin/tee \"$2\"", "sh", unit,
                        "/etc/systemd/system/sample_0.service"),
                List.of("/usr/bin/sudo", "/bin/systemctl", "daemon-reload"),
                List.of("/usr/bin/sudo", "/bin/systemctl", "enable", "sample_0"),
                List.of("/usr/bin/sudo", "/bin/systemctl", "start", "sample_0")), commands);
        assertTrue(unit.contains("\nExecStart=\"" + env.getServiceDir() + "/run.sh\"\n"), unit);
        assertTrue(unit.contains("\nWorkingDirectory=" + env.getServiceDir() + "\n"), unit);
        // In this mode the unit carries no User= line.
        assertFalse(unit.contains("User="), unit);

        // After forceUserService, enable runs systemctl --user without sudo, as the second
        // expected list shows.
        manager.forceUserService();
        commands.clear();
        manager.enable();
        assertEquals(List.of(List.of("/bin/systemctl", "--user", "enable", "sample_0"),
                List.of("/bin/systemctl", "--user", "start", "sample_0")), commands);
    }

    @Test
    void managesAServiceThroughTabsvc(@TempDir Path root) throws Exception {
        ServiceEnvironment env = newEnvironment(root, "TabSvc");
        TabSvcStandIn tabsvc = new TabSvcStandIn();
        // The server listens on the transport name derived from env, which is where the
        // factory-built TabServiceManager sends its requests.
        TServer server = tabsvc.serve(TabServiceManager.getRequestTransportName(env));
        // try-with-resources closes the manager before finally stops the server.
        try (TabServiceManager manager = (TabServiceManager) ServiceManagerFactory.newInstance(env)) {
            manager.install();
            assertFalse(manager.isRunning());
            manager.enable();
            assertTrue(manager.isRunning());
            manager.restart();
            manager.disable();
            assertFalse(manager.isRunning());
            manager.uninstall();

            String dir = env.getServiceDir().toString();
            // Each lifecycle call sends one request naming the service directory; the isRunning
            // checks leave no entry in this list.
            assertEquals(List.of("installService " + dir, "enableService " + dir, "restartService " + dir,
                    "disableService " + dir, "uninstallService " + dir), tabsvc.getRequests());
            assertEquals(Map.of(), manager.getServiceStatuses());
        }
        finally {
            server.stop();
        }
    }
}
