package com.elverel.service;

import com.google.common.base.Preconditions;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the service on the calling thread until JVM shutdown. The steps are start, block until the
 * shutdown hook signals, stop, then release the hook. Two latches hand control between run() and
 * the hook thread.
 */
public class PassthroughServiceRunner implements IServiceRunner {
    private static final Logger LOG = LoggerFactory.getLogger(PassthroughServiceRunner.class);
    private final ServiceEnvironment m_serviceEnvironment;
    private final IServiceImplementation m_serviceImplementation;
    private final CountDownLatch m_stopNotification = new CountDownLatch(1);
    private final CountDownLatch m_stopProcessedNotificationLatch = new CountDownLatch(1);
    private volatile boolean m_shutdownInProgress = false;
    private volatile boolean m_stopInProgress = false;

    public PassthroughServiceRunner(ServiceEnvironment serviceEnvironment,
            IServiceImplementation serviceImplementation) {
        Preconditions.checkNotNull(serviceEnvironment, "serviceEnvironment cannot be null");
        Preconditions.checkNotNull(serviceImplementation, "serviceImplementation cannot be null");

        m_serviceEnvironment = serviceEnvironment;
        m_serviceImplementation = serviceImplementation;
    }

    @Override
    public void run() {
        LOG.info("Starting console service.");

        // Register shutdown hook.
        LOG.debug("Register shutdown hook.");
        ShutdownThread shutdownHook = new ShutdownThread();
        // The hook is registered before start, so a shutdown during start() still signals the stop
        // that follows it.
        addShutdownHook(shutdownHook);

        // Start service.
        LOG.debug("Starting service.");
        m_serviceImplementation.start();

        LOG.info("Started. Wait for stop notification.");
        // Returns when the hook counts down. An interrupt also ends the wait and falls through to
        // stop.
        waitForStopNotification();

        LOG.info("Stop notification received.");

        // Unregister shutdown hook, if not running at the moment.
        if (!m_shutdownInProgress) {
            LOG.debug("Unregister shutdown hook.");
            Runtime.getRuntime().removeShutdownHook(shutdownHook);
        }

        // Stop service.
        LOG.debug("Stopping service...");
        m_serviceImplementation.stop();

        LOG.debug("Console service stopped.");
        // Releases the hook thread, which otherwise keeps JVM shutdown waiting until its timeout.
        notifyStopProcessed();
        LOG.info("Finished console service.");
    }

    /**
     * Adds new shutdown hook.
     * 
     * @param hook
     *            Hook.
     */
    protected void addShutdownHook(Thread hook) {
        Runtime.getRuntime().addShutdownHook(hook);
    }

    /**
     * Notifies about stop event.
     */
    private void notifyStop() {
        // Mark stop in-progress and notify.
        m_stopInProgress = true;
        // The flag is set before the latch opens, so the hook's later wait sees that stop is in
        // progress.
        m_stopNotification.countDown();
    }

    /**
     * Waits for stop process started notification.
     */
    private void waitForStopNotification() {
        // Waiting for stop.
        try {
            m_stopNotification.await();
        } catch (InterruptedException e) {
            // Left empty as we are shutting down.
        }
    }

    /**
     * Notifies that stop process has finished.
     */
    private void notifyStopProcessed() {
        // Mark stop processing as completed and notify.
        m_stopInProgress = false;
        m_stopProcessedNotificationLatch.countDown();
    }

    /**
     * Waits for stop of the service completion.
     * 
     * @param stopTimeoutMs
     *            Operation timeout in milliseconds.
     */
    private void waitUntilStopProcessed(int stopTimeoutMs) {
        // Wait stop of the service, if it's running.
        if (m_stopInProgress) {
            try {
                // The result is ignored. After the timeout the hook returns and shutdown continues
                // even if stop() is still running.
                m_stopProcessedNotificationLatch.await(stopTimeoutMs, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                // Left empty as we are shutting down.
            }
        }
    }

    /**
     * Console service shut down hook thread.
     */
    private class ShutdownThread extends Thread {
        @Override
        public void run() {
            LOG.info("Shutdown hook called.");

            m_shutdownInProgress = true;
            notifyStop();

            LOG.info("Wait until stop processed.");
            // Converts seconds to milliseconds with int arithmetic, so 30 gives 30000.
            waitUntilStopProcessed(
                    PassthroughServiceRunner.this.m_serviceEnvironment.getManifest()
                            .getDisableTimeoutSeconds() * 1000);

            LOG.info("Shutdown hook finished.");
        }
    }
}
