package com.elverel.service;

import com.google.common.base.Preconditions;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.W32Errors;
import com.sun.jna.platform.win32.Win32Exception;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.platform.win32.Winsvc;
import com.elverel.jna.Advapi32Ext;
import com.elverel.jna.Kernel32Ext;
import com.elverel.jna.WinsvcExt;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the IServiceRunner interface, that allows simple run
 * when running as a Windows Service or on a console.
 *
 */
public final class WindowsServiceRunner implements IServiceRunner {

    private static final Logger LOGGER = LoggerFactory.getLogger(WindowsServiceRunner.class);

    private final ServiceEnvironment m_serviceEnvironment;
    private final IServiceImplementation m_serviceImplementation;
    private final Object m_stopWaitObject = new Object();
    private boolean m_stopRequested; // guarded by m_stopWaitObject
    private ServiceMain m_serviceMain;


    /**
     * Constructor for this class.
     *
     * @param serviceEnvironment the service environment.
     * @param serviceImplementation the service implementation.
     */
    public WindowsServiceRunner(ServiceEnvironment serviceEnvironment, IServiceImplementation serviceImplementation) {
        Preconditions.checkNotNull(serviceEnvironment, "serviceEnvironment cannot be null");
        Preconditions.checkNotNull(serviceImplementation, "serviceImplementation cannot be null");
        m_serviceEnvironment = serviceEnvironment;
        m_serviceImplementation = serviceImplementation;
    }

    @Override
    public void run() {
        m_serviceMain = new ServiceMain();

        WinsvcExt.SERVICE_TABLE_ENTRY entry = new WinsvcExt.SERVICE_TABLE_ENTRY();
        entry.lpServiceName = m_serviceEnvironment.getName();
        entry.lpServiceProc = m_serviceMain;

        try {
            // StartServiceCtrlDispatcher blocks for as long as the service runs. The table gets
            // two entries because it must end with an all-null entry, and the second element of
            // toArray(2) is left empty for that. ERROR_FAILED_SERVICE_CONTROLLER_CONNECT means the
            // process was not started by the Service Control Manager, so it falls back to console
            // mode. Any other error is rethrown.
            if (!Advapi32Ext.INSTANCE.StartServiceCtrlDispatcher((WinsvcExt.SERVICE_TABLE_ENTRY[]) entry.toArray(2))) {
                int lastError = Native.getLastError();
                if (lastError != W32Errors.ERROR_FAILED_SERVICE_CONTROLLER_CONNECT) {
                    throw new Win32Exception(lastError);
                }
                // if here, we are being run on a console
                ConsoleServiceRunner consoleRunner = new ConsoleServiceRunner(m_serviceEnvironment, m_serviceImplementation);
                consoleRunner.run();
            }
        } finally {
            m_serviceMain.waitUntilServiceMainThreadStopped();
        }
    }


    /**
     * WindowsServiceRunner ServiceMain implementation.
     */
    private class ServiceMain implements WinsvcExt.SERVICE_MAIN_FUNCTION {

        /**
         * These values are reported as dwServiceSpecificExitCode together with
         * ERROR_SERVICE_SPECIFIC_ERROR.
         */
        private static final int EXIT_CODE_START_FAILED = 2;
        private static final int EXIT_CODE_STOP_FAILED = 3;
        private static final int EXIT_CODE_STOP_TIMEDOUT = 4;

        private WinsvcExt.SERVICE_STATUS_HANDLE m_serviceStatusHandle;
        private WinNT.HANDLE m_mainThreadHandle;
        private int m_win32ExitCode;
        private int m_serviceExitCode;
        private ServiceControl m_serviceControl;


        /**
         * Invoked when the Windows Service Control Manager dispatches into this
         * service's main entry point.
         *
         * @param dwArgc the number of arguments specified on the command line.
         * @param lpszArgv a pointer to the first string pointer to the argument text.
         */
        @Override
        public void callback(int dwArgc, Pointer lpszArgv) {
            // Keep a handle to the current thread so we can later wait for this thread to complete
            WinNT.HANDLEByReference handleRef = new WinNT.HANDLEByReference();
            // GetCurrentThread returns a pseudo-handle that means "the calling thread" wherever it
            // is used. Duplicating it gives a real handle that another thread can wait on in
            // waitUntilServiceMainThreadStopped.
            if (!Kernel32.INSTANCE.DuplicateHandle(
                Kernel32.INSTANCE.GetCurrentProcess(),
                Kernel32.INSTANCE.GetCurrentThread(),
                Kernel32.INSTANCE.GetCurrentProcess(),
                handleRef,
                0/*dwDesiredAccess - ignored*/,
                false/*bInheritHandle*/,
                Kernel32Ext.DUPLICATE_SAME_ACCESS)) {
                throw new Win32Exception(Native.getLastError());
            }

            m_mainThreadHandle = handleRef.getValue();

            // Register a control handler
            m_serviceControl = new ServiceControl();
            m_serviceStatusHandle = Advapi32Ext.INSTANCE.RegisterServiceCtrlHandlerEx(
                m_serviceEnvironment.getName(),
                m_serviceControl,
                null);

            if (m_serviceStatusHandle == null) {
                throw new Win32Exception(Native.getLastError());
            }

            // Report that the service is starting
            reportStatus(Winsvc.SERVICE_START_PENDING,
                m_serviceEnvironment.getManifest().getEnableTimeoutSeconds() * 1000, 0);

            // Start the service
            try {
                m_serviceImplementation.start();
            } catch (Exception e) {
                LOGGER.error("Failed to start the service", e);

                // ERROR_SERVICE_SPECIFIC_ERROR tells the Service Control Manager to read
                // dwServiceSpecificExitCode, which holds one of the EXIT_CODE values.
                m_win32ExitCode = W32Errors.ERROR_SERVICE_SPECIFIC_ERROR;
                m_serviceExitCode = EXIT_CODE_START_FAILED;

                reportStatus(Winsvc.SERVICE_STOPPED, 0, 0);
                return;
            }

            reportStatus(Winsvc.SERVICE_RUNNING, 0, 0);

            try {
                synchronized (m_stopWaitObject) {
                    // The loop guards against spurious wakeups. m_stopRequested is set by
                    // ServiceControl on the control handler's thread.
                    while (!m_stopRequested) {
                        m_stopWaitObject.wait();
                    }
                }
            } catch (InterruptedException e) {
                // Ignore
            }

            reportStatus(Winsvc.SERVICE_STOP_PENDING,
                m_serviceEnvironment.getManifest().getDisableTimeoutSeconds() * 1000, 0);

            // Stop the service
            try {
                long startNano = System.nanoTime();

                m_serviceImplementation.stop();

                long elapsed = System.nanoTime() - startNano;

                // Only what is left of the stop timeout is spent waiting. For example, with 30 s
                // and a stop() that took 12 s, the wait is 18000 ms. If stop() overran, the value
                // is negative, the wait loop is skipped, and the thread count is checked once.
                waitForApplicationThreads(TimeUnit.NANOSECONDS.toMillis(
                    TimeUnit.SECONDS.toNanos(m_serviceEnvironment.getManifest().getDisableTimeoutSeconds()) - elapsed));
            } catch (TimeoutException tex) {
                LOGGER.error("Failed to stop the service, still waiting for JVM threads.", tex);

                m_win32ExitCode = W32Errors.ERROR_SERVICE_SPECIFIC_ERROR;
                m_serviceExitCode = EXIT_CODE_STOP_TIMEDOUT;
            } catch (Exception ex) {
                LOGGER.error("Failed to stop the service.", ex);

                m_win32ExitCode = W32Errors.ERROR_SERVICE_SPECIFIC_ERROR;
                m_serviceExitCode = EXIT_CODE_STOP_FAILED;
            }

            reportStatus(Winsvc.SERVICE_STOPPED, 0, 0);
        }


        /**
         * Wait for this service's main thread to stop, for at most the stop timeout.
         * If the thread does not finish in time, or stopping the service timed out,
         * the process is forced to exit.
         */
        public void waitUntilServiceMainThreadStopped() {
            // This is null when the dispatcher was never connected or callback failed before the
            // handle was stored.
            if (m_mainThreadHandle == null) {
                // Service Main was never entered, nothing to wait for
                return;
            }

            long stopTimeoutMs = TimeUnit.SECONDS.toMillis(m_serviceEnvironment.getManifest().getDisableTimeoutSeconds());

            // Block until the service framework has run the service-specific code to completion or we run out of time
            int waitResult = Kernel32.INSTANCE.WaitForSingleObject(m_mainThreadHandle, (int)stopTimeoutMs);
            // EXIT_CODE_STOP_TIMEDOUT forces an exit even when the thread did finish. The leftover
            // non-daemon threads would otherwise keep the JVM from exiting.
            if (waitResult == W32Errors.WAIT_TIMEOUT || m_serviceExitCode == EXIT_CODE_STOP_TIMEDOUT) {
                LOGGER.error("Service Main failed to complete within {} seconds. Forcing process exit.",
                m_serviceEnvironment.getManifest().getDisableTimeoutSeconds());

                System.exit(1);
            } else if (waitResult != WinBase.WAIT_OBJECT_0) {
                LOGGER.error("Failed to wait for Service Main thread to exit.",
                    new Win32Exception(Native.getLastError()));
            }
            Kernel32.INSTANCE.CloseHandle(m_mainThreadHandle);
        }


        private void waitForApplicationThreads(long waitPeriodMs)
        throws TimeoutException {
            // Only the threads of the current thread group are considered.
            ThreadGroup mainThreadGroup = Thread.currentThread().getThreadGroup();

            // Up to 3 non-daemon threads are tolerated; anything more counts as
            // application threads that are still running.
            long startNano = System.nanoTime();
            long elapsedMs = 0;
            int reportCheckpoint = 1;

            int remainingApplicationThreads = getNonDaemonThreadCount(mainThreadGroup);
            // Up to 3 non-daemon threads are tolerated. Each pass reports STOP_PENDING with a
            // rising checkpoint and the remaining milliseconds as wait hint, so the Service
            // Control Manager sees progress.
            while ((remainingApplicationThreads > 3) && (elapsedMs < waitPeriodMs)) {
                reportStatus(Winsvc.SERVICE_STOP_PENDING, (int)(waitPeriodMs - elapsedMs), reportCheckpoint);
                reportCheckpoint++;

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // Ignore, we'll get out of the loop based on the remainingApplicationThreads count
                }

                remainingApplicationThreads = getNonDaemonThreadCount(mainThreadGroup);
                elapsedMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNano);
            }

            if (remainingApplicationThreads > 3) {
                throw new TimeoutException("Timed out waiting for Application threads to finish.");
            }
        }


        private int getNonDaemonThreadCount(ThreadGroup threadGroup) {
            // activeCount() is only an estimate. Threads started after it are not enumerated, and
            // threads that ended leave null slots.
            Thread[] activeThreads = new Thread[threadGroup.activeCount()];
            threadGroup.enumerate(activeThreads);

            int nonDaemonThreads = 0;

            for (Thread t : activeThreads) {
                // threads may end between activeCount() and enumerate(), leaving empty slots
                if (t != null && !t.isDaemon()) {
                    nonDaemonThreads++;
                }
            }

            return nonDaemonThreads;
        }


        private void reportStatus(int status, int waitHint, int checkpoint) {
            Winsvc.SERVICE_STATUS serviceStatus = new Winsvc.SERVICE_STATUS();

            serviceStatus.dwServiceType = WinNT.SERVICE_WIN32_OWN_PROCESS;
            // Only stop and shutdown are accepted, which matches the codes that ServiceControl
            // acts on.
            serviceStatus.dwControlsAccepted = Winsvc.SERVICE_ACCEPT_STOP | Winsvc.SERVICE_ACCEPT_SHUTDOWN;
            serviceStatus.dwWin32ExitCode = m_win32ExitCode;
            serviceStatus.dwServiceSpecificExitCode = m_serviceExitCode;
            serviceStatus.dwWaitHint = waitHint;
            serviceStatus.dwCurrentState = status;
            serviceStatus.dwCheckPoint = checkpoint;

            if (!Advapi32Ext.INSTANCE.SetServiceStatus(m_serviceStatusHandle, serviceStatus)) {
                throw new Win32Exception(Native.getLastError());
            }
        }

    }


    /**
     * WindowsServiceRunner HandlerEx implementation.
     */
    private class ServiceControl implements WinsvcExt.HandlerEx {

        /**
         * Handles Service Control Manager control codes.
         *
         * @param dwControl the control code.
         * @param dwEventType the event code. This depends on the {@code dwControl} type.
         * @param lpEventData the event data. This depends on the {@code dwControl} type.
         * @param lpContext a pointer to the context specified in {@code RegisterServiceCtrlHandlerEx}.
         * @return {@code NO_ERROR} for handled control codes, {@code ERROR_CALL_NOT_IMPLEMENTED} otherwise.
         */
        @Override
        public int callback(int dwControl, int dwEventType, Pointer lpEventData, Pointer lpContext) {
            switch (dwControl) {
                case Winsvc.SERVICE_CONTROL_STOP:
                // Stop and shutdown are handled alike: they only wake callback, which performs the
                // actual stop and reports the status.
                case Winsvc.SERVICE_CONTROL_SHUTDOWN: {
                    synchronized (m_stopWaitObject) {
                        m_stopRequested = true;
                        m_stopWaitObject.notifyAll();
                    }
                    return W32Errors.NO_ERROR;
                }
                // Interrogate needs no action. The last status reported through SetServiceStatus
                // stands.
                case Winsvc.SERVICE_CONTROL_INTERROGATE:
                    return W32Errors.NO_ERROR;
                default:
                    // whatever this is, we don't handle it
                    return W32Errors.ERROR_CALL_NOT_IMPLEMENTED;
            }
        }
    }

}
