/*
 * Starts a child JVM whose main runs SystemServiceManagerCommands on a service that prints started
 * and stopped. It checks that the service starts on launch, and that SIGTERM stops it with exit
 * code 143. A second test checks that TabProcessRunner finishes a command whose output outgrows a
 * pipe.
 */
package com.elverel.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

class SystemServiceManagerCommandsTest {

    /** The child JVM's main: runs a service that prints when it starts and when it stops. */
    public static void main(String[] args) {
        // The environment is inferred in the child from the serviceDirectoryOverride property the
        // test puts on its command line.
        new SystemServiceManagerCommands(StartupHelpers.inferServiceEnvironment(),
                new IServiceImplementation() {
                    @Override
                    public void start() {
                        System.out.println("started");
                    }

                    @Override
                    public void stop() {
                        System.out.println("stopped");
                    }
                }).run();
    }

    @Test
    @Timeout(60)
    void runStartsTheServiceOfTheInferredEnvironmentAndStopsItOnSigterm(@TempDir Path root) throws Exception {
        ServiceEnvironment env = ServiceManagerFactoryTest.newEnvironment(root, "System");
        // The child runs this class's main with the test's own JDK and class path; stderr is
        // inherited, so only the service's prints reach the reader.
        Process child = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-DserviceDirectoryOverride=" + env.getServiceDir(), "-cp", System.getProperty("java.class.path"),
                getClass().getName())
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        BufferedReader output = new BufferedReader(new InputStreamReader(child.getInputStream()));
        assertEquals("started", output.readLine());

        child.toHandle().destroy(); // SIGTERM, keeping the output open
        assertEquals("stopped", output.readLine());
        // 143 is 128 plus 15, the SIGTERM signal number: the exit status of a JVM ended by that
        // signal.
        assertEquals(143, child.waitFor());
    }

    @Test
    @Timeout(60)
    void aCommandThatPrintsMoreThanAPipeHoldsRunsToItsEndWithoutALineProcessor() throws Exception {
        // head writes 1,000,000 bytes, more than a pipe holds, so the command only ends with 0 if
        // its output is drained.
        assertEquals(0, TabProcessRunner.newInstance().withCommands("head", "-c", "1000000", "/dev/zero")
                .execute(20, TimeUnit.SECONDS));
    }
}
