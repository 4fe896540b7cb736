/*
 * Installs, secures and starts the license service on Windows through the service control manager
 * and JNA advapi32 bindings. install serializes processes on a file lock in TEMP, runs the bundled
 * installer executable and then calls start, which applies a fixed DACL before starting the
 * service. Each service operation opens its own manager and service handles, using a name fixed at
 * construction. If the installer run throws or times out, a check of the service binary's version
 * and queryable status decides whether the install still counts as done.
 */
package com.elverel.flexnet.win64;

import com.sun.jna.Native;
import com.sun.jna.Platform;
import com.sun.jna.platform.win32.Win32Exception;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;
import com.elverel.service.lineprocessorsink.FixedSizeQueueSinkProcessor;
import com.elverel.service.TabProcessRunner.ILineProcessor;
import com.elverel.service.TabProcessRunner;
import com.elverel.flexnet.IFlexnetInstaller;
import com.elverel.jna.Advapi32Ext;
import com.elverel.jna.Kernel32Ext;
import com.elverel.jna.WinsvcExt;
import com.elverel.service.ExecException;
import com.elverel.service.ServiceEnvironment;
import com.elverel.service.WindowsServiceControl;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("squid:S2700")
public class WindowsFlexnetInstaller implements IFlexnetInstaller {

    private static Logger s_logger = LoggerFactory.getLogger(WindowsFlexnetInstaller.class);

    /**
     * Created in TEMP and locked by install, so installs from processes that resolve the same TEMP
     * directory run one at a time.
     */
    private static final String S_LOCKFILE_NAME = "tableau_fnplicenseservice_lockfile";
    /**
     * Passed, together with PRODUCT, as the two arguments after the executable path when the
     * installer is run.
     */
    private static final String PUBLISHER = "Tableau Software";
    private static final String PRODUCT = "Tableau Server";

    // Version string that the installed flexnet service binary is expected to report.
    private static final String EXPECTED_FLEXNET_VERSION = "Version: 11.14.0.1";

    /**
     * Bounds the installer run; if it expires, installFlexNetService falls back to
     * isCorrectFlexNetRunning instead of failing outright.
     */
    private static final int INSTALLANCHORSERVICE_TIMEOUT_SECONDS = 30;

    private static final String FLEXNET_SERVICE_BASE_NAME = "flexnet licensing service";

    // Security descriptor definition language string applied to the flexnet service.
    //  D = deny, A = allow.  Each grant or denial has the following format:  ace_type;ace_flags;rights;object_guid;inherit_object_guid;account_sid;(resource_attribute).
    //
    //  This string says:
    //
    //  (D;;CCDCLCSWRPWPDTLOCRSDRCWDWO;;;NU) deny change config and start service to network users
    //  (A;;CCDCLCSWRPWPDTLOCRSDRCWDWO;;;BA) allow change config and start service to builtin administrators
    //  (A;;CCLCSWRPLOCRRC;;;IU) allow start service to interactive users
    //  (A;;CCDCLCSWRPWPDTLOCRSDRCWDWO;;;SY) allow full service privileges to local system
    //  (A;;CCLCSWRPLOCRRC;;;WD) allow start service to everyone
    //
    private static final String FLEXNET_SERVICE_SDDL = "D:(D;;CCDCLCSWRPWPDTLOCRSDRCWDWO;;;NU)" +
                                                        "(A;;CCDCLCSWRPWPDTLOCRSDRCWDWO;;;BA)" +
                                                        "(A;;CCLCSWRPLOCRRC;;;IU)" +
                                                        "(A;;CCDCLCSWRPWPDTLOCRSDRCWDWO;;;SY)" +
                                                        "(A;;CCLCSWRPLOCRRC;;;WD)";

    private final String m_flexNetServiceName;
    private ServiceEnvironment m_serviceEnvironment;

    public WindowsFlexnetInstaller(ServiceEnvironment serviceEnvironment) {
        m_serviceEnvironment = serviceEnvironment;
        // The suffix depends on the JVM's bitness, not the OS: a 64-bit JVM appends " 64" to the
        // base name, and a 32-bit JVM uses the base name alone.
        m_flexNetServiceName = String.format("%s%s", FLEXNET_SERVICE_BASE_NAME, Platform.is64Bit() ? " 64": "");
    }

    /**
     * Installs flexnet if it is not already installed.
     * @param runAsUser the user the flexnet license service will run as.
     */
    @Override
    public void install(String runAsUser) {
        // TEMP must be set for this path to resolve; this line runs before the try, so a failure
        // here is not wrapped in the RuntimeException below.
        Path lockFilePath = Paths.get(System.getenv("TEMP"), S_LOCKFILE_NAME);
        try {
            // CREATE makes the file on first use; the exclusive lock taken next blocks until any
            // other holder releases it.
            try (FileChannel lockFile = FileChannel.open(lockFilePath, StandardOpenOption.CREATE, StandardOpenOption.WRITE)) {

                // The lock is held until the channel is closed.
                lockFile.lock();

                // Install the FlexNet Service.
                installFlexNetService();

                // Runs while the lock is still held, so permissions are applied and the service
                // started before another process can begin its own install; runAsUser is not
                // passed on.
                start(null);

            }
        }
        catch (Exception exc) {
            // Every failure, including an ExecException or a Win32 error from start, reaches the
            // caller wrapped in a single RuntimeException.
            throw new RuntimeException(exc);
        }

    }

    public void start(String runAsUser) {

        // Permissions come first, so if the DACL cannot be applied the service is not started;
        // both steps work only on an already installed service, and runAsUser is not used.
        customizeFlexNetServicePermissions();

        // Start the FlexNetService.
        startFlexNet();

    }

    /**
     * Installs the FlexNet Service.
     * @return the exit code that we expect to be 0.
     */
    int installFlexNetService() {
        // Collects the installer's output lines; its toString text is what gets logged and
        // attached to the ExecException.
        ILineProcessor lineProcessor = new FixedSizeQueueSinkProcessor(50);
        int exitCode = -1;

        try {
            s_logger.info("Installing the FlexNet Service.");
            Path installAnchorServiceExe = m_serviceEnvironment.getServiceDir()
                    .resolve("bin").resolve("installanchorservice.exe");
            // Runs installanchorservice.exe from the service's bin directory with the publisher
            // and product names, and waits up to 30 seconds for its exit code.
            exitCode = TabProcessRunner.newInstance()
                    .withDirectory(m_serviceEnvironment.getServiceDir().resolve("bin"))
                    .withCommands(installAnchorServiceExe.toString(), PUBLISHER, PRODUCT)
                    .withLineProcessor(lineProcessor)
                    .execute(INSTALLANCHORSERVICE_TIMEOUT_SECONDS, TimeUnit.SECONDS);

            if (exitCode != 0) {
                s_logger.error("Failed to install Flexnet License Service. {}", lineProcessor.toString());
                throw new ExecException("Failed to install Flexnet License Service.", exitCode, lineProcessor.toString());
            }

            s_logger.info("Completed installing the FlexNet Service with output: {}.", lineProcessor.toString());
        }
        catch (IOException | InterruptedException | ExecutionException | TimeoutException exc) {
            // A run that threw, was interrupted or timed out still counts as success when the
            // service binary has the expected version and its status can be queried; the method
            // then returns 0.
            if (isCorrectFlexNetRunning() == true) {
                s_logger.warn("Althought installanchorservice did not finish running, flexnet is running, so not erroring out.");
                exitCode = 0;
            }
            else {
                s_logger.error("Output from FNP install process.");
                s_logger.error(lineProcessor.toString());
                throw new RuntimeException(exc);
            }
        }

        return exitCode;
    }

    /**
     * Applies the flexnet service security descriptor to the flexnet service.
     */
    void customizeFlexNetServicePermissions() {
        // Win32 flag that limits SetServiceObjectSecurity to replacing the service's discretionary
        // ACL, leaving the owner, group and audit parts as they are.
        final int DACL_SECURITY_INFORMATION = 0x00000004;

        // Try-with-resources closes both handles, the service before the manager, even when a
        // Win32Exception is thrown inside.
        try (WindowsServiceControl.AutoClosableServiceHandle serviceManager = WindowsServiceControl.openServiceManager(536870912);
                WindowsServiceControl.AutoClosableServiceHandle service = WindowsServiceControl.openService(serviceManager, m_flexNetServiceName, 983551)) {

            PointerByReference securityDescriptor = new PointerByReference();

            try {
                // 1 = SDDL revision 1
                if (!Advapi32Ext.INSTANCE.ConvertStringSecurityDescriptorToSecurityDescriptor(FLEXNET_SERVICE_SDDL,
                        1, securityDescriptor, null)) {
                    throw new Win32Exception(Native.getLastError());
                }

                if (securityDescriptor == null || securityDescriptor.getValue() == null) {
                    throw new RuntimeException("Unable to translate SDDL for FlexNet service.");
                }

                s_logger.info("Changing the security description of the FlexNet service.");

                if (!Advapi32Ext.INSTANCE.SetServiceObjectSecurity(service.getHandle(),
                        DACL_SECURITY_INFORMATION, securityDescriptor.getValue())) {
                    throw new Win32Exception(Native.getLastError());
                }

                s_logger.info("Completed changing the security of the FlexNet service.");

            } finally {
                // The conversion allocates the descriptor for the caller, who must release it with
                // LocalFree; errors from freeing are only logged, so they cannot replace an
                // exception already in flight.
                try {
                    if (securityDescriptor.getValue() != null) {
                        Kernel32Ext.INSTANCE.LocalFree(securityDescriptor.getValue());
                    }
                } catch (Exception exc) {
                    s_logger.debug("Exception while releasing the security descriptor.");
                }
            }
        }
    }

    /**
     * Checks to see if the correct version of Flexnet is installed.
     */
    boolean isCorrectFlexNetRunning() {
        // Returns true when the service binary reports EXPECTED_FLEXNET_VERSION and
        // QueryServiceStatus succeeds, whatever state it reports, so a stopped service of the
        // right version also counts; a version mismatch returns false before the status is
        // queried.
        s_logger.debug("Checking if Flexnet licensing service is running.");

        try (WindowsServiceControl.AutoClosableServiceHandle serviceManager = WindowsServiceControl.openServiceManager(536870912);
                WindowsServiceControl.AutoClosableServiceHandle service = WindowsServiceControl.openService(serviceManager, m_flexNetServiceName, 983551)) {

            WinsvcExt.SERVICE_STATUS_BY_REFERENCE serviceStatus = new WinsvcExt.SERVICE_STATUS_BY_REFERENCE();
            WinsvcExt.QUERY_SERVICE_CONFIG serviceConfig = getServiceConfig(service);

            // The configured path may be quoted; WindowsFileVersion strips the quotes before it
            // reads the version resource.
            String binaryPath = serviceConfig.lpBinaryPathName;
            if (verifyBinaryProductVersion(binaryPath) == false) {
                s_logger.debug("Flexnet binary product version did not match.");
                return false;
            }

            if (Advapi32Ext.INSTANCE.QueryServiceStatus(service.getHandle(), serviceStatus)) {
                String status = getWindowsServiceStatusString(serviceStatus.dwCurrentState);
                s_logger.info("Flexnet is installed and current status is {} ({})", status, serviceStatus.dwCurrentState);
                return true;
            }

            s_logger.debug("Could not detect flexnet status, assuming it is not running.");
        }
        catch (Throwable t) {
            s_logger.warn("Unable to get flexnet status.  The service may not be installed. ", t);
        }

        return false;
    }

    /**
     * Does call to QueryServiceConfig and returns the results if all went well.
     */
    WinsvcExt.QUERY_SERVICE_CONFIG getServiceConfig(WindowsServiceControl.AutoClosableServiceHandle service) {
        // Uses two calls: the first passes no buffer so that Windows reports the needed size in
        // bytesNeeded, and the second fills a structure built from that size.
        IntByReference bytesNeeded = new IntByReference();
        // 122 = ERROR_INSUFFICIENT_BUFFER, expected when asking for the needed size
        if (!Advapi32Ext.INSTANCE.QueryServiceConfig(service.getHandle(), null, 0, bytesNeeded) && Native.getLastError() != 122) {
            throw new Win32Exception(Native.getLastError());
        }
        WinsvcExt.QUERY_SERVICE_CONFIG serviceConfig = new WinsvcExt.QUERY_SERVICE_CONFIG(bytesNeeded.getValue());
        if (!Advapi32Ext.INSTANCE.QueryServiceConfig(service.getHandle(), serviceConfig, bytesNeeded.getValue(), bytesNeeded)) {
            throw new Win32Exception(Native.getLastError());
        }
        return serviceConfig;
    }

    /**
     * Takes a documented Windows service status value and returns a string describing it.
     */
    private String getWindowsServiceStatusString(int status) {
        // Used only for the log message; values 1 to 7 follow the Win32 dwCurrentState codes, and
        // any other value reads as Unknown.
        switch (status) {
        case 1:
            return "SERVICE_STOPPED";
        case 2:
            return "SERVICE_START_PENDING";
        case 3:
            return "SERVICE_STOP_PENDING";
        case 4:
            return "SERVICE_RUNNING";
        case 5:
            return "SERVICE_CONTINUE_PENDING";
        case 6:
            return "SERVICE_PAUSE_PENDING";
        case 7:
            return "SERVICE_PAUSED";
        default:
            return "Unknown";
        }
    }

    /**
     * Verifies the product version of the flexnet binary to be the expected value.
     */
    boolean verifyBinaryProductVersion(String binaryPath) {
        // Throws LastErrorException if the file has no readable version resource;
        // isCorrectFlexNetRunning catches it and returns false.
        String version = WindowsFileVersion.getFileVersion(binaryPath);
        s_logger.debug("Version of {} was {}, expected it to be {}", binaryPath, version, EXPECTED_FLEXNET_VERSION);
        if (EXPECTED_FLEXNET_VERSION.equals(version)) {
            return true;
        }
        return false;
    }

    /**
     * Starts the flexnet licensing service.
     */
    void startFlexNet() {
        s_logger.info("Starting FlexNet service.");

        try (WindowsServiceControl.AutoClosableServiceHandle serviceManager = WindowsServiceControl.openServiceManager(536870912);
                WindowsServiceControl.AutoClosableServiceHandle service = WindowsServiceControl.openService(serviceManager, m_flexNetServiceName, 983551))
        {
            // Starts the service with no arguments; a service that is already running counts as
            // success, so calling start on a live service does not fail.
            if (!Advapi32Ext.INSTANCE.StartService(service.getHandle(), 0, null)) {
                int lastError = Native.getLastError();
                // 1056 = ERROR_SERVICE_ALREADY_RUNNING
                if (lastError != 1056) {
                    throw new Win32Exception(lastError);
                } else {
                    s_logger.info("FlexNet service already started.");
                }
            } else {
                s_logger.info("FlexNet service started.");
            }
        }
    }

}
