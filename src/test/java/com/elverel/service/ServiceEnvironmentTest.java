/*
 * Writes a service environment to a temporary directory and checks what ServiceEnvironment and
 * ServiceManifest derive from it. It also checks that ServiceManifest equality covers restart,
 * kill-mode, memory-manager and package fields, and that copying a RunJavaServiceConfiguration
 * keeps its values. Each test builds its own inputs, so the tests share no state.
 */
package com.elverel.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServiceEnvironmentTest {

    @Test
    void loadsTheEnvironmentOfAServiceDirectory(@TempDir Path root) throws Exception {
        // The six roots are children of the temp directory, so the assertions can build the
        // expected paths from root.
        Files.writeString(root.resolve("environment.json"), "{\"clusterId\": \"c1\", \"configName\": \"tabsvc\","
                + " \"nodeId\": \"node1\", \"roots\": {\"cache\": \"" + root.resolve("cache") + "\", \"configuration\": \""
                + root.resolve("config") + "\", \"crashDump\": \"" + root.resolve("crash") + "\", \"data\": \""
                + root.resolve("data") + "\", \"log\": \"" + root.resolve("logs") + "\", \"temp\": \"" + root.resolve("temp")
                + "\"}}");
        // From this directory name the assertions below expect sample_0 as the instance name and
        // 20261.1 as the version.
        Path serviceDir = Files.createDirectory(root.resolve("sample_0.20261.1"));
        // The manifest leaves out autoRestartMaxAttempts and deployMessageBusConfigurations, so
        // the assertions on those fields check their defaults, 5 and false.
        Files.writeString(serviceDir.resolve("manifest.json"), "{\"baseName\": \"sample\", \"displayName\": \"Sample\","
                + " \"serviceManager\": \"System\", \"saveHeapdumpsCount\": 2, \"requiresLicense\": true,"
                + " \"actions\": {\"run\": \"${root}/bin/run${cmd.ext}\", \"stop\": \"stop.sh\", \"backup\": \"backup.sh\"}}");

        ServiceEnvironment env = ServiceEnvironment.newEnvironmentFromDirectory(serviceDir);

        assertEquals("sample_0", env.getInstanceName());
        assertEquals("sample_0", env.getUniqueName());
        assertEquals("Sample 0", env.getUniqueDisplayName());
        assertEquals("20261.1", env.getVersion());
        // The data and crash-dump directories use the instance name alone, while the config
        // directory keeps the full directory name with its version.
        assertEquals(root.resolve("data").resolve("sample_0"), env.getDataDir());
        assertEquals(root.resolve("config").resolve("sample_0.20261.1"), env.getConfigDir());
        assertEquals(root.resolve("crash").resolve("sample_0"), env.getCrashReporterDumpDir());
        assertEquals("node1", env.getEnvironmentManifest().getNodeId());
        ServiceManifest manifest = env.getManifest();
        assertEquals(IServiceManager.ServiceManagerType.System, manifest.getServiceManager());
        assertEquals(2, manifest.getSaveHeapdumpsCount());
        assertEquals(5, manifest.getAutoRestartMaxAttempts());
        assertTrue(manifest.getRequiresLicense());
        assertFalse(manifest.getDeployMessageBusConfigurations());
        assertEquals("stop.sh", manifest.getActions().getStop());
        assertEquals("backup.sh", manifest.getActions().getBackup());
        // ${root} becomes the service directory and ${cmd.ext} becomes .sh, and the whole command
        // comes back in double quotes.
        assertEquals("\"" + serviceDir + "/bin/run.sh\"", Services.getActionCommandLine(env, "${root}/bin/run${cmd.ext}"));
    }

    @Test
    void manifestsThatDifferInRestartPolicyPackagesOrKillModeAreNotEqual() {
        // Two default builders give equal manifests; changing any one of the five fields makes
        // them unequal.
        ServiceManifest plain = new ServiceManifest.Builder("sample").build();
        assertEquals(plain, new ServiceManifest.Builder("sample").build());
        assertNotEquals(plain, new ServiceManifest.Builder("sample").withAutoRestartMaxAttempts(9).build());
        assertNotEquals(plain, new ServiceManifest.Builder("sample").withAutoRestartLookbackWindowSeconds(9).build());
        assertNotEquals(plain, new ServiceManifest.Builder("sample").withLinuxKillMode("process").build());
        assertNotEquals(plain, new ServiceManifest.Builder("sample").withMemoryManager("jemalloc").build());
        assertNotEquals(plain, new ServiceManifest.Builder("sample")
                .withPackages(List.of(new Package.Builder("sample", "1.0").build())).build());
    }

    @Test
    void copiesARunJavaConfigurationWithItsSettingsAndUnsetLists() {
        RunJavaServiceConfiguration preset = RunJavaServiceConfiguration.builder().withMainClass("Main")
                .withLibraryPath(List.of("lib")).withSettings(Map.of("ReleaseFreeMemoryFromHeap", true)).build();

        // The copy keeps the main class, library path and settings, while JVM options, never set
        // on the preset, stay null.
        RunJavaServiceConfiguration copy = RunJavaServiceConfiguration.builder(preset).build();

        assertEquals("Main", copy.getMainClass());
        assertEquals(List.of("lib"), copy.getLibraryPath());
        assertNull(copy.getJvmOptions());
        assertEquals(Map.of("ReleaseFreeMemoryFromHeap", true), copy.getSettings());
    }
}
