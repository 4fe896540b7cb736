/*
 * Runs a service implementation in the foreground until the JVM starts shutting down. run() starts
 * the implementation, registers a shutdown hook and then blocks on a one-shot latch. The hook
 * thread releases that latch, then waits on a second latch until run() has called stop(), bounded
 * by the manifest's disable timeout. Two volatile flags shared by the threads tell run() whether
 * the hook may still be removed, and tell the hook whether a stop is still pending.
 */
package com.elverel.service;

import com.google.common.base.Preconditions;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service runner, that can be used to run services from console application.
 */
public class ConsoleServiceRunner implements IServiceRunner {

  //----------------------------------------------------------------------------
  // Constants
  //----------------------------------------------------------------------------

  private static final Logger LOG = LoggerFactory.getLogger(ConsoleServiceRunner.class);


  //----------------------------------------------------------------------------
  // Instance fields
  //----------------------------------------------------------------------------

  private final ServiceEnvironment m_serviceEnvironment;
  private final IServiceImplementation m_serviceImplementation;
  /**
   * Counted down once by the shutdown hook; run() blocks on it before stopping the service.
   */
  private final CountDownLatch m_stopNotification = new CountDownLatch(1);

  /**
   * Released by run() only after stop() returns, so the hook can finish.
   */
  private final CountDownLatch m_stopProcessedNotificationLatch = new CountDownLatch(1);
  /**
   * Read by run(): removing a hook while the JVM is already shutting down throws
   * IllegalStateException.
   */
  private volatile boolean m_shutdownInProgress = false;
  /**
   * True from notifyStop() until notifyStopProcessed(); while false the hook does not wait.
   */
  private volatile boolean m_stopInProgress = false;

  //----------------------------------------------------------------------------
  // Initialization
  //----------------------------------------------------------------------------

  /**
   * Creates new instance of {@link ConsoleServiceRunner} for the specified {@linkplain ServiceEnvironment}.
   *
   * @param serviceEnvironment
   *          Service environment.
   * @param serviceImplementation
   *          Service implementation.
   */
  public ConsoleServiceRunner(ServiceEnvironment serviceEnvironment, IServiceImplementation serviceImplementation) {
    Preconditions.checkNotNull(serviceEnvironment, "serviceEnvironment cannot be null");
    Preconditions.checkNotNull(serviceImplementation, "serviceImplementation cannot be null");

    m_serviceEnvironment = serviceEnvironment;
    m_serviceImplementation = serviceImplementation;
  }


  //----------------------------------------------------------------------------
  // IServiceRunner implementation
  //----------------------------------------------------------------------------

  /*
   * (non-Javadoc)
   * @see com.elverel.service.IServiceRunner#run()
   */
  @Override
  public void run() {
    LOG.info("Starting console service.");

    LOG.debug("Starting service.");
    m_serviceImplementation.start();

    LOG.debug("Register shutdown hook.");
    ShutdownThread t = new ShutdownThread();
    addShutdownHook(t);

    LOG.info("Started. Wait for stop notification.");
    // An interrupt also ends this wait, because the exception is swallowed, so the service is then
    // stopped without any shutdown.
    waitForStopNotification();

    LOG.info("Stop notification received.");
    if (!m_shutdownInProgress) {
      LOG.debug("Unregister shutdown hook.");
      Runtime.getRuntime().removeShutdownHook(t);
    }

    LOG.debug("Stopping service...");
    m_serviceImplementation.stop();
    LOG.debug("Console service stopped.");

    // Must follow stop(), or the hook could return and let the JVM exit while the service is still
    // stopping.
    notifyStopProcessed();

    LOG.info("Finished console service.");
  }


  //----------------------------------------------------------------------------
  // Protected methods
  //----------------------------------------------------------------------------

  /**
   * Registers a new shutdown hook thread with the JVM.
   *
   * @param hook
   *          Hook to add.
   */
  protected void addShutdownHook(Thread hook) {
    Runtime.getRuntime().addShutdownHook(hook);
  }


  //----------------------------------------------------------------------------
  // Private methods
  //----------------------------------------------------------------------------

  private void notifyStop() {
    m_stopInProgress = true;
    m_stopNotification.countDown();
  }

  private void waitForStopNotification() {
    try {
      m_stopNotification.await();
    }
    catch (InterruptedException exc) {
      // Do nothing.
    }
  }

  private void notifyStopProcessed() {
    m_stopInProgress = false;
    m_stopProcessedNotificationLatch.countDown();
  }

  private void waitUntilStopProcessed(int stopTimeoutMs) {
    // If run() has already finished stopping, the flag is false and the hook returns at once.
    if (m_stopInProgress) {
      try {
        // The timeout ends the wait even if stop() is still running, and the await result is
        // ignored.
        m_stopProcessedNotificationLatch.await(stopTimeoutMs, TimeUnit.MILLISECONDS);
      }
      catch (InterruptedException exc) {
        // Do nothing.
      }
    }
  }

  private class ShutdownThread extends Thread {

    @Override
    public void run() {
      LOG.info("Shutdown hook called.");

      // Set before notifyStop(), so run() sees it once the latch is released and skips removing
      // the hook.
      m_shutdownInProgress = true;

      notifyStop();
      LOG.info("Wait until stop processed.");
      // The manifest value is in seconds, so 30 becomes 30000 ms.
      waitUntilStopProcessed(m_serviceEnvironment.getManifest().getDisableTimeoutSeconds() * 1000);

      LOG.info("Shutdown hook finished.");
    }
  }
}
