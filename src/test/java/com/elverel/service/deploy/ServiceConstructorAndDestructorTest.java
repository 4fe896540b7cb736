/*
 * Each test starts from a fresh temporary tree. Setup builds an environment under "services", with
 * six roots under "var", and writes a sample package: a JSON manifest and four POSIX shell
 * scripts. createInstance loads that manifest, has ServiceConstructor build instance 0 at version
 * 1.0, and then links the package directory into the new service directory. The tests check the
 * links, env.properties and the generated scripts. They run the actions in the order install,
 * enable, disable, uninstall. Finally they destroy the instance first and the environment after
 * it.
 */
package com.elverel.service.deploy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elverel.service.EnvironmentManifest;
import com.elverel.service.ServiceEnvironment;
import com.elverel.service.ServiceManifest;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Builds an environment and a service instance from a package on disk, runs its actions and tears them down.
 */
class ServiceConstructorAndDestructorTest {

    /**
     * JUnit makes a new directory for each test, so the instance fields below never see files left
     * by another test.
     */
    @TempDir
    Path m_root;

    private Path m_envRoot;
    private Path m_var;
    private Path m_packageDir;
    /**
     * This linker makes real symbolic links, which is why the instance test can read them back
     * with Files.readSymbolicLink.
     */
    private final ServiceConstructor m_constructor = new ServiceConstructor(new PlatformNeutralFileSystemDirectoryLinker());

    @BeforeEach
    void createEnvironmentAndPackage() throws IOException {
        m_envRoot = m_root.resolve("services");
        m_var = m_root.resolve("var");
        // None of these root directories exist yet. The first test checks that
        // EnvironmentConstructor creates all six.
        EnvironmentManifest.Roots roots = new EnvironmentManifest.Roots.Builder()
                .withCache(m_var.resolve("cache").toString())
                .withConfiguration(m_var.resolve("config").toString())
                .withCrashDump(m_var.resolve("crash").toString())
                .withData(m_var.resolve("data").toString())
                .withLog(m_var.resolve("logs").toString())
                .withTemp(m_var.resolve("temp").toString())
                .build();
        // The node id given here is what later shows up as nodeId in environment.json and as
        // node_id in env.properties.
        new EnvironmentConstructor().create(m_envRoot,
                new EnvironmentManifest.Builder("cluster1", "tabsvc", roots).withNodeId("node1").build());

        // The sample package: a manifest and four action scripts that run in the service directory.
        m_packageDir = Files.createDirectories(m_root.resolve("packages").resolve("sample.1.0"));
        writeScript("install", "echo installed > installed.txt");
        writeScript("enable", "echo enabled > enabled.txt");
        writeScript("disable", "rm enabled.txt");
        writeScript("uninstall", "rm installed.txt");
        // The action paths reach the scripts through a "sample" directory and the ${cmd.ext}
        // placeholder. writeScript gives every script a .sh suffix.
        Files.writeString(m_packageDir.resolve("manifest.json"), "{\"baseName\": \"sample\", \"displayName\": \"Sample\","
                + " \"packages\": [{\"name\": \"sample\", \"version\": \"1.0\"}], \"actions\": {"
                + "\"install\": \"${root}/sample/install${cmd.ext}\", \"enable\": \"${root}/sample/enable${cmd.ext}\","
                + " \"disable\": \"${root}/sample/disable${cmd.ext}\", \"uninstall\": \"${root}/sample/uninstall${cmd.ext}\"}}");
    }

    private void writeScript(String name, String body) throws IOException {
        // The shebang and the executable bit let the script be started directly as a command.
        Path script = Files.writeString(m_packageDir.resolve(name + ".sh"), "#!/bin/sh\n" + body + "\n");
        script.toFile().setExecutable(true);
    }

    /**
     * The service directory comes from the returned environment, so linkPackageDirectories can
     * only run after createInstance. Base name "sample", instance 0 and version "1.0" give the
     * name sample_0 and the identity sample_0.1.0.
     */
    private ServiceEnvironment createInstance() {
        Path manifestPath = m_packageDir.resolve("manifest.json");
        ServiceManifest manifest = ServiceManifest.loadJson(manifestPath);
        ServiceEnvironment env = m_constructor.createInstance(m_envRoot, manifest, 0, "1.0", manifestPath);
        // The package entry, name "sample" and version "1.0", matches the directory
        // packages/sample.1.0. It appears in the service directory as a link named "sample".
        m_constructor.linkPackageDirectories(m_root.resolve("packages"), manifest.getPackages(), env.getServiceDir());
        return env;
    }

    @Test
    void createsTheEnvironmentRootsAndManifest() {
        for (String dir : new String[] {"cache", "config", "crash", "data", "logs", "temp"}) {
            assertTrue(Files.isDirectory(m_var.resolve(dir)), dir);
        }
        EnvironmentManifest written = EnvironmentManifest.loadJson(m_envRoot.resolve("environment.json"));
        assertEquals("node1", written.getNodeId());
        assertEquals(m_var.resolve("data").toString(), written.getRoots().getData());
    }

    @Test
    void createsAServiceInstanceFromAPackage() throws IOException {
        ServiceEnvironment env = createInstance();

        Path serviceDir = m_envRoot.resolve("sample_0.1.0");
        assertEquals(serviceDir, env.getServiceDir());
        assertTrue(Files.exists(serviceDir.resolve("manifest.json")));
        // Most per-instance directories are named after the service name sample_0. Config is named
        // after the full identity sample_0.1.0. Both "crash" and "crashdumps" point at the same
        // directory.
        Map<String, Path> links = Map.of("cache", m_var.resolve("cache/sample_0"),
                "config", m_var.resolve("config/sample_0.1.0"), "crash", m_var.resolve("crash/sample_0"),
                "crashdumps", m_var.resolve("crash/sample_0"), "data", m_var.resolve("data/sample_0"),
                "logs", m_var.resolve("logs/sample_0"), "temp", m_var.resolve("temp/sample_0"), "sample", m_packageDir);
        for (Map.Entry<String, Path> link : links.entrySet()) {
            assertEquals(link.getValue(), Files.readSymbolicLink(serviceDir.resolve(link.getKey())), link.getKey());
            // isDirectory follows the link, so this proves each target was created, not just the
            // link to it.
            assertTrue(Files.isDirectory(link.getValue()), link.getKey());
        }

        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(serviceDir.resolve("env.properties"))) {
            properties.load(reader);
        }
        assertEquals("sample_0.1.0", properties.getProperty("service_identity"));
        assertEquals("sample_0", properties.getProperty("service_name"));
        // The display name is the manifest's displayName, "Sample", followed by the instance
        // number.
        assertEquals("Sample 0", properties.getProperty("service_display_name"));
        assertEquals("node1", properties.getProperty("node_id"));

        for (String script : new String[] {"install.sh", "enable.sh", "disable.sh", "uninstall.sh", "heapdump.sh",
                "OnJavaHsError.sh"}) {
            assertTrue(Files.isExecutable(serviceDir.resolve(script)), script);
        }
        assertFalse(Files.exists(serviceDir.resolve("run.sh")));
    }

    @Test
    void runsTheLifecycleActionsInTheServiceDirectory() {
        ServiceEnvironment env = createInstance();
        Path serviceDir = env.getServiceDir();
        ServiceDestructor destructor = new ServiceDestructor();

        // Each script creates or removes a marker file by relative path. The markers appearing and
        // disappearing in serviceDir therefore show that the actions ran with the service
        // directory as their working directory.
        m_constructor.installService(env);
        assertTrue(Files.exists(serviceDir.resolve("installed.txt")));
        m_constructor.enableService(env);
        assertTrue(Files.exists(serviceDir.resolve("enabled.txt")));
        destructor.disableService(env);
        assertFalse(Files.exists(serviceDir.resolve("enabled.txt")));
        destructor.uninstallService(env);
        assertFalse(Files.exists(serviceDir.resolve("installed.txt")));

        // A second uninstall fails: rm finds nothing to remove, and its output comes with the exception.
        ControlAppCommandException e = assertThrows(ControlAppCommandException.class, () -> destructor.uninstallService(env));
        // rm's error message names the missing file, so finding "installed.txt" shows the
        // command's output was captured into the exception.
        assertTrue(e.getCmdOutput().contains("installed.txt"), e.getCmdOutput());
    }

    @Test
    void destroysTheInstanceAndTheEnvironmentButNotThePackage() throws IOException {
        ServiceEnvironment env = createInstance();
        // Writing files into the data and log directories means the teardown has to handle
        // directories that are not empty.
        Files.writeString(env.getDataDir().resolve("state"), "x");
        Files.writeString(env.getLogDir().resolve("service.log"), "x");

        // Only the service directory is passed in. The data and config directories go with the
        // instance, while the log directory and the package stay.
        new ServiceDestructor().destroyInstance(env.getServiceDir());

        assertFalse(Files.exists(env.getServiceDir()));
        assertFalse(Files.exists(env.getDataDir()));
        assertFalse(Files.exists(env.getConfigDir()));
        assertTrue(Files.exists(env.getLogDir().resolve("service.log")));
        assertTrue(Files.exists(m_packageDir.resolve("install.sh")));

        // Tearing down the environment also removes the logs root, which outlived the instance.
        // The package directory survives both steps.
        new EnvironmentDestructor().destroy(m_envRoot);

        assertFalse(Files.exists(m_envRoot));
        assertFalse(Files.exists(m_var.resolve("logs")));
        assertTrue(Files.exists(m_packageDir.resolve("manifest.json")));
        assertTrue(Files.exists(m_packageDir.resolve("install.sh")));
    }
}
