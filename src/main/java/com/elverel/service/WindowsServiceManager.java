/*
 * Manages one Windows service, named by the environment, through the Service Control Manager using
 * JNA calls into advapi32 and kernel32. install creates the service with the manifest's run action
 * as its command line, or, if the service already exists, only updates its run-as account. enable
 * reapplies start type, image path, display name, description and a restart-on-failure action,
 * then starts the service and polls until it runs. disable clears failure actions, sets the start
 * type to disabled, sends a stop and polls until stopped, killing the process on timeout.
 * uninstall and restart are built from disable and enable, and each Win32 failure is raised as a
 * Win32Exception carrying the last error.
 */
package com.elverel.service;

import com.google.common.base.Strings;
import com.sun.jna.Native;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.W32Errors;
import com.sun.jna.platform.win32.Win32Exception;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.platform.win32.Winsvc;
import com.sun.jna.ptr.IntByReference;
import com.elverel.jna.Advapi32Ext;
import com.elverel.jna.WinsvcExt;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is responsible for managing Windows services.
 */
public final class WindowsServiceManager implements IServiceManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(WindowsServiceManager.class);
    /**
     * Source of the service name and of the manifest whose display name, description, start mode,
     * run action, restart delay and timeouts feed the calls below.
     */
    private final ServiceEnvironment m_serviceEnvironment;

    public WindowsServiceManager(ServiceEnvironment environment) {
        m_serviceEnvironment = environment;
    }

    @Override
    public void install() {
        // Null credentials make CreateService run the service under the LocalSystem account.
        install(null, null);
    }

    /**
     * Installs the service.
     *
     * @param username User name that will be used to run the service.
     * @param password Password used to run the service.
     */
    @Override
    public void install(String username, String password) {
        LOGGER.debug("Installing service. ({})", m_serviceEnvironment.getName());

        String action = m_serviceEnvironment.getManifest().getActions().getRun();
        // The resolved run action becomes the service's binary path, the command the service
        // control manager launches.
        String commandLine = Services.getActionCommandLine(m_serviceEnvironment, action);

        // Full manager access includes the right to create services; the manager handle is closed
        // when this block ends, after any run-as update below.
        try (WindowsServiceControl.AutoClosableServiceHandle serviceManager = WindowsServiceControl.openServiceManager(Winsvc.SC_MANAGER_ALL_ACCESS)) {
            // Registers a service in its own process with no load-order group, tag or
            // dependencies; start type is automatic when the manifest auto-enables and on demand
            // otherwise. A null result means failure.
            Winsvc.SC_HANDLE handle = Advapi32Ext.INSTANCE.CreateService(
                    serviceManager.getHandle(),
                    m_serviceEnvironment.getName(),
                    m_serviceEnvironment.getManifest().getDisplayName(),
                    Winsvc.SERVICE_ALL_ACCESS,
                    WinNT.SERVICE_WIN32_OWN_PROCESS,
                    m_serviceEnvironment.getManifest().isAutoEnable() ? WinNT.SERVICE_AUTO_START : WinNT.SERVICE_DEMAND_START,
                    WinNT.SERVICE_ERROR_NORMAL,
                    commandLine,
                    null,
                    null,
                    null,
                    username,
                    password);

            if (handle == null) {
                // The last error is read straight after the failed native call, before any other
                // native call can overwrite it.
                int error = Native.getLastError();

                // Only the "already exists" case is recovered from; any other creation error
                // propagates.
                if (error != W32Errors.ERROR_SERVICE_EXISTS) {
                    throw new Win32Exception(error);
                }

                // The service already exists, so only its run-as user is updated.
                LOGGER.debug("Service {} already exists. Trying to updating run-as user.", m_serviceEnvironment.getName(), username);
                // Returning here skips the enable step below, so an existing service keeps its
                // start type, description and failure actions from install's point of view.
                changeServiceRunAsUser(serviceManager, username, password);
                return;
            }
            // The new handle is closed at once; enable reopens the service by name.
            Advapi32Ext.INSTANCE.CloseServiceHandle(handle);
        }

        // Auto-enabled services are configured, started and waited on right after creation.
        if (m_serviceEnvironment.getManifest().isAutoEnable()) {
            enable();
        }
    }

    /**
     * Needs an open manager handle from the caller; the service itself is opened with only the
     * change-config right.
     */
    private void changeServiceRunAsUser(WindowsServiceControl.AutoClosableServiceHandle serviceManager, String username, String password) {
        if (Strings.isNullOrEmpty(username)) {
            // ChangeServiceConfig treats a null account as "leave unchanged", so an empty or null
            // user is mapped to an explicit LocalSystem account to make the switch actually
            // happen.
            username = ".\\LocalSystem";
        }
        LOGGER.debug("Updating run as user to {}. ({})", username, m_serviceEnvironment.getName());

        try (WindowsServiceControl.AutoClosableServiceHandle service = WindowsServiceControl.openService(serviceManager, m_serviceEnvironment.getName(), Winsvc.SERVICE_CHANGE_CONFIG)) {
            // SERVICE_NO_CHANGE for type, start and error control, plus nulls for path, group,
            // tag, dependencies and display name, leave everything but the account and password as
            // they were.
            boolean success =
                    Advapi32Ext.INSTANCE.ChangeServiceConfig(
                            service.getHandle(),
                            WinsvcExt.SERVICE_NO_CHANGE,
                            WinsvcExt.SERVICE_NO_CHANGE,
                            WinsvcExt.SERVICE_NO_CHANGE,
                            null,
                            null,
                            null,
                            null,
                            username,
                            password,
                            null);

            if (!success) {
                int error = Native.getLastError();
                throw new Win32Exception(error);
            }
        }
    }

    /**
     * Uninstalls the service. The service is disabled first. A missing service, or one
     * already marked for deletion, is ignored.
     */
    @Override
    public void uninstall() {
        LOGGER.debug("Uninstalling service. ({})", m_serviceEnvironment.getName());

        try {
            // Stopping and disabling first lets deletion finish, because a service marked for
            // deletion is only removed once it has stopped and its handles are closed. A
            // Win32Exception from disable or from deletion reaches the catch below.
            disable();

            try (WindowsServiceControl.AutoClosableServiceHandle serviceManager = WindowsServiceControl.openServiceManager(
                    Winsvc.SC_MANAGER_ALL_ACCESS)) {

                try (WindowsServiceControl.AutoClosableServiceHandle service = WindowsServiceControl.openService(
                        serviceManager,
                        m_serviceEnvironment.getName(),
                        Winsvc.SERVICE_ALL_ACCESS)) {

                    LOGGER.debug("Deleting service. ({})", m_serviceEnvironment.getName());
                    // DeleteService only marks the service; removal completes after the handles
                    // opened here are closed.
                    if (!Advapi32Ext.INSTANCE.DeleteService(service.getHandle())) {
                        throw new Win32Exception(Native.getLastError());
                    }
                }
            }
        } catch (Win32Exception e) {
            // Win32Exception stores an HRESULT, so raw error codes are converted before comparing;
            // for example error 1060 (service does not exist) becomes 0x80070424.
            if (!e.getHR().equals(W32Errors.HRESULT_FROM_WIN32(W32Errors.ERROR_SERVICE_DOES_NOT_EXIST)) &&
                    !e.getHR().equals(W32Errors.HRESULT_FROM_WIN32(W32Errors.ERROR_SERVICE_MARKED_FOR_DELETE))) {
                throw e;
            }
        }
    }

    /**
     * Enables service. If it was stopped, it will be run.
     * First it ensures that service executable is registered correctly, then it waits until
     * service becomes 'RUNNING'.
     */
    @Override
    public void enable() {
        LOGGER.debug("Enabling service. ({})", m_serviceEnvironment.getName());

        // Execute access on the manager is enough to open the service, which is then opened with
        // full access for reconfiguring and starting.
        try (WindowsServiceControl.AutoClosableServiceHandle serviceManager = WindowsServiceControl.openServiceManager(WinNT.GENERIC_EXECUTE)) {
            try (WindowsServiceControl.AutoClosableServiceHandle service = WindowsServiceControl.openService(serviceManager, m_serviceEnvironment.getName(), Winsvc.SERVICE_ALL_ACCESS)) {
                // Also rewrites the image path and display name from the manifest, so changes
                // there take effect on each enable.
                changeStartType(service, m_serviceEnvironment.getManifest().isAutoEnable() ? WinNT.SERVICE_AUTO_START : WinNT.SERVICE_DEMAND_START);

                // Set the service description
                LOGGER.debug("Updating service description ({})", m_serviceEnvironment.getName());
                WinsvcExt.SERVICE_DESCRIPTION serviceDescription = new WinsvcExt.SERVICE_DESCRIPTION();
                serviceDescription.lpDescription = m_serviceEnvironment.getManifest().getDescription();

                if (!Advapi32Ext.INSTANCE.ChangeServiceConfig2(
                        service.getHandle(),
                        Winsvc.SERVICE_CONFIG_DESCRIPTION,
                        serviceDescription)) {
                    throw new Win32Exception(Native.getLastError());
                }

                LOGGER.debug("Updating service failure actions. ({})", m_serviceEnvironment.getName());
                WinsvcExt.SERVICE_FAILURE_ACTIONS failureActions = new WinsvcExt.SERVICE_FAILURE_ACTIONS();
                // A single failure action is set up: restart the service after the manifest's
                // delay.
                failureActions.cActions = 1;
                failureActions.lpsaActions = new WinsvcExt.SC_ACTION.ByReference();
                // toArray on the by-reference structure returns an array whose first element
                // shares its memory, so writing actions[0] fills the action that lpsaActions
                // points to.
                WinsvcExt.SC_ACTION[] actions = (WinsvcExt.SC_ACTION[]) failureActions.lpsaActions.toArray(failureActions.cActions);
                actions[0].Type = Winsvc.SC_ACTION_RESTART;
                // The delay is in milliseconds, so seconds are scaled; a 5-second manifest delay
                // gives 5000.
                actions[0].Delay = m_serviceEnvironment.getManifest().getAutoRestartDelaySeconds() * 1000;

                if (!Advapi32Ext.INSTANCE.ChangeServiceConfig2(
                        service.getHandle(),
                        Winsvc.SERVICE_CONFIG_FAILURE_ACTIONS,
                        failureActions)) {

                    throw new Win32Exception(Native.getLastError());
                }

                // Started with no arguments; the command line stored in the image path supplies
                // them.
                if (!Advapi32Ext.INSTANCE.StartService(
                        service.getHandle(),
                        0,
                        null)) {

                    int error = Native.getLastError();

                    // A service that is already running is not an error.
                    if (error != W32Errors.ERROR_SERVICE_ALREADY_RUNNING) {
                        throw new Win32Exception(error);
                    }
                }

                // Wait until service is in running state.
                WinsvcExt.SERVICE_STATUS_BY_REFERENCE serviceStatus = new WinsvcExt.SERVICE_STATUS_BY_REFERENCE();
                // nanoTime measures elapsed time independently of wall-clock changes.
                long startWatch = System.nanoTime();

                while (true) {
                    if (!Advapi32Ext.INSTANCE.QueryServiceStatus(
                            service.getHandle(),
                            serviceStatus)) {

                        throw new Win32Exception(Native.getLastError());
                    }

                    // A service that ran and exited with success before the poll saw it running is
                    // also accepted as started.
                    if (serviceStatus.dwCurrentState == Winsvc.SERVICE_RUNNING ||
                            (serviceStatus.dwCurrentState == Winsvc.SERVICE_STOPPED &&
                                    serviceStatus.dwWin32ExitCode == W32Errors.ERROR_SUCCESS)) {
                        break;
                    }

                    // Stopped with a nonzero exit code means the start failed; the code is put in
                    // the message.
                    if (serviceStatus.dwCurrentState == Winsvc.SERVICE_STOPPED) {
                        throw new RuntimeException("Service stopped unexpectedly with exit code: " + Integer.toString(serviceStatus.dwWin32ExitCode));
                    }

                    long elapsed = System.nanoTime() - startWatch;
                    // The timeout is checked after each status query; with a 30-second timeout and
                    // 100 ms sleeps this allows about 300 polls.
                    if (elapsed >= TimeUnit.SECONDS.toNanos(m_serviceEnvironment.getManifest().getEnableTimeoutSeconds())) {
                        throw new RuntimeException("Service did not reach running state in allocated time.");
                    }

                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException interruptedException) {
                        throw new RuntimeException("Sleep is interrupted", interruptedException);
                    }
                }
            }
        }
    }

    /**
     * Disables service. First it removes the service failure actions and sets the start type
     * to disabled, then stops it and waits until service becomes 'STOPPED'. If it doesn't stop
     * in time, its process is terminated.
     */
    @Override
    public void disable() {
        LOGGER.info("Disabling service. ({})", m_serviceEnvironment.getName());

        try (WindowsServiceControl.AutoClosableServiceHandle serviceManager = WindowsServiceControl.openServiceManager(WinNT.GENERIC_EXECUTE)) {
            // The manager is opened with execute access and the service with full access, needed
            // for the config changes, the stop control and the later status query.
            try (WindowsServiceControl.AutoClosableServiceHandle service = WindowsServiceControl.openService(serviceManager, m_serviceEnvironment.getName(), Winsvc.SERVICE_ALL_ACCESS)) {
                LOGGER.debug("Disabling failure actions. ({})", m_serviceEnvironment.getName());

                // Remove failure actions
                if (!Advapi32Ext.INSTANCE.ChangeServiceConfig2(service.getHandle(), Winsvc.SERVICE_CONFIG_FAILURE_ACTIONS, (WinsvcExt.ChangeServiceConfig2Info) null)) {
                    throw new Win32Exception(Native.getLastError());
                }

                // Failure actions are cleared and the start type set to disabled before the stop
                // control is sent, which also refreshes the image path and display name.
                changeStartType(service, WinNT.SERVICE_DISABLED);

                // Stop the service
                LOGGER.debug("Stopping service ({})", m_serviceEnvironment.getName());
                WinsvcExt.SERVICE_STATUS_BY_REFERENCE serviceStatus = new WinsvcExt.SERVICE_STATUS_BY_REFERENCE();
                // On success ControlService fills serviceStatus with the latest state, which seeds
                // the wait loop below. A "not active" error means the service was not running and
                // is not treated as a failure.
                if (!Advapi32Ext.INSTANCE.ControlService(service.getHandle(), Winsvc.SERVICE_CONTROL_STOP, serviceStatus)) {
                    int error = Native.getLastError();
                    if (error != W32Errors.ERROR_SERVICE_NOT_ACTIVE) {
                        throw new Win32Exception(error);
                    }
                }

                //Wait until service is in stopped state.
                long startWatch = System.nanoTime();
                // The state is tested before the first sleep, so a service already reported
                // stopped exits the loop at once.
                while (serviceStatus.dwCurrentState != Winsvc.SERVICE_STOPPED) {
                    long elapsed = System.nanoTime() - startWatch;
                    if (elapsed >= TimeUnit.SECONDS.toNanos(m_serviceEnvironment.getManifest().getDisableTimeoutSeconds())) {
                        LOGGER.debug("Service ({}) did not reach stopped state in allocated time.", m_serviceEnvironment.getName());
                        // After termination the loop ends without querying the state again.
                        terminate(service);
                        break;
                    }

                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException interruptedException) {
                        throw new RuntimeException("Sleep is interrupted", interruptedException);
                    }

                    // The status is refreshed after every sleep, so each loop check uses a state
                    // no more than one poll old.
                    if (!Advapi32Ext.INSTANCE.QueryServiceStatus(service.getHandle(), serviceStatus)) {
                        throw new Win32Exception(Native.getLastError());
                    }
                }
            }
        }
    }

    /**
     * Finds the service's process id and kills that process; used only when a stop times out.
     */
    private void terminate(WindowsServiceControl.AutoClosableServiceHandle service) {
        LOGGER.debug("Terminating service process ({})", m_serviceEnvironment.getName());

        /*
         * First query required size for the SERVICE_STATUS_PROCESS structure. Then create the structure
         * with required size and query information.
         */
        IntByReference bytesNeeded = new IntByReference();
        // The sizing call passes no buffer and zero length; failing with "insufficient buffer" is
        // the expected outcome and fills bytesNeeded, while any other failure is raised.
        if (!Advapi32Ext.INSTANCE.QueryServiceStatusEx(
                service.getHandle(),
                Winsvc.SC_STATUS_TYPE.SC_STATUS_PROCESS_INFO,
                null,
                0,
                bytesNeeded) &&
                Native.getLastError() != W32Errors.ERROR_INSUFFICIENT_BUFFER) {
            throw new Win32Exception(Native.getLastError());
        }

        // The structure is backed by memory of the reported size, and its size is passed back so
        // the second call fits.
        Winsvc.SERVICE_STATUS_PROCESS serviceStatusProcess = new Winsvc.SERVICE_STATUS_PROCESS(bytesNeeded.getValue());
        if (!Advapi32Ext.INSTANCE.QueryServiceStatusEx(
                service.getHandle(),
                Winsvc.SC_STATUS_TYPE.SC_STATUS_PROCESS_INFO,
                serviceStatusProcess,
                serviceStatusProcess.size(),
                bytesNeeded)) {
            throw new Win32Exception(Native.getLastError());
        }

        // Only terminate rights are requested on the process whose id the status query returned.
        WinNT.HANDLE processHandle = Kernel32.INSTANCE.OpenProcess(WinNT.PROCESS_TERMINATE, false, serviceStatusProcess.dwProcessId);
        if (processHandle == null) {
            throw new Win32Exception(Native.getLastError());
        }

        try {
            // The process is ended with exit code 1.
            if (!Kernel32.INSTANCE.TerminateProcess(processHandle, 1)) {
                throw new Win32Exception(Native.getLastError());
            }
        } finally {
            // The process handle is closed even when termination fails.
            Kernel32.INSTANCE.CloseHandle(processHandle);
        }
    }


    /**
     * Restarts the service if it was running.
     */
    @Override
    public void restart() {
        // A service that is not in the running state is left untouched; pending and paused states
        // also count as not running here.
        if (!isRunning()) {
            LOGGER.info("Cannot restart service {}: the service isn't running.", m_serviceEnvironment.getName());
            return;
        }

        LOGGER.info("Restarting service {}", m_serviceEnvironment.getName());
        // Disable stops the service, killing it on timeout, and enable then restores the start
        // type and failure actions and starts it again.
        disable();
        enable();
    }

    /**
     * Reconfigures an open service with the given start type, the manifest's display name and the
     * run action's command line. Null group, tag, dependencies, account and password leave those
     * settings unchanged, so an account set at install survives.
     */
    private void changeStartType(WindowsServiceControl.AutoClosableServiceHandle service, int startType) {
        LOGGER.debug("Change service start type to {} ({})", startType, m_serviceEnvironment.getName());
        String action = m_serviceEnvironment.getManifest().getActions().getRun();
        String commandLine = null;
        // Without a run action the command line stays null, which keeps the current image path.
        if (action != null) {
            commandLine = Services.getActionCommandLine(m_serviceEnvironment, action);
        }

        if (commandLine != null) {
            LOGGER.debug("Changing service executable path to {}.", commandLine);
        }

        if (!Advapi32Ext.INSTANCE.ChangeServiceConfig(
                service.getHandle(),
                WinNT.SERVICE_WIN32_OWN_PROCESS,
                startType,
                WinNT.SERVICE_ERROR_NORMAL,
                commandLine, // New image path, or null to leave it unchanged.
                null,
                null,
                null,
                null,
                null,
                m_serviceEnvironment.getManifest().getDisplayName())) {
            throw new Win32Exception(Native.getLastError());
        }
    }

    /**
     * Checks if the service is running.
     *
     * @return true if the service is running, otherwise false.
     */
    @Override
    public boolean isRunning() {
        try (WindowsServiceControl.AutoClosableServiceHandle serviceManager = WindowsServiceControl.openServiceManager(WinNT.GENERIC_EXECUTE)) {
            // Only query-status access is requested, the least needed to read the state.
            try (WindowsServiceControl.AutoClosableServiceHandle service = WindowsServiceControl.openService(serviceManager, m_serviceEnvironment.getName(), Winsvc.SERVICE_QUERY_STATUS)) {
                WinsvcExt.SERVICE_STATUS_BY_REFERENCE serviceStatus = new WinsvcExt.SERVICE_STATUS_BY_REFERENCE();

                if (!Advapi32Ext.INSTANCE.QueryServiceStatus(
                        service.getHandle(),
                        serviceStatus)) {

                    throw new Win32Exception(Native.getLastError());
                }

                // True only for the running state; start-pending, stop-pending and paused all
                // return false.
                return serviceStatus.dwCurrentState == Winsvc.SERVICE_RUNNING;
            }
        }
    }
}
