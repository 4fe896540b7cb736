/*
 * Launches a Windows process suspended, registers a one-shot thread-pool wait that fires when it
 * exits, and places it in a named job that ends it once the last job handle closes. The
 * constructor acquires every native handle and, if any step throws, unregisters the wait, closes
 * the job, terminates the process and closes its handles before rethrowing. Callers then use start
 * to resume the main thread, and getExitCode, waitForExit, terminate and sendCtrlC all act on the
 * process handle. close releases the job, thread, wait registration and process handle in that
 * order, and it refuses to run on the thread executing the exit callback.
 */
package com.elverel.service.win32;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.Win32Exception;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinError;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.IntByReference;
import com.elverel.jna.Kernel32Ext;
import com.elverel.service.ISystemProcess;
import com.elverel.service.ISystemProcessCallback;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Win32 API based implementation of the ISystemProcess interface.
 */
public final class Win32SystemProcess implements ISystemProcess {
    private static final Logger LOGGER = LoggerFactory.getLogger(Win32SystemProcess.class);
    private static final Kernel32Ext KERNEL32 = Kernel32Ext.INSTANCE;

    /**
     * Filled by CreateProcessW with the process and thread handles and the process id; close sets
     * each handle to null once it is released, so a later close skips it.
     */
    private final WinBase.PROCESS_INFORMATION m_processInfo;
    private final ExitCallback m_exitCallback;
    private WinNT.HANDLE m_jobHandle;
    /**
     * Receives the wait registration; close sets it to null after a successful unregister, so a
     * second close does not unregister again.
     */
    private WinNT.HANDLEByReference m_asyncWaitHandle = new WinNT.HANDLEByReference();
    /**
     * Volatile because the thread-pool callback thread writes it while close reads it on another
     * thread; it is non-null only while the exit callback runs.
     */
    private volatile Long m_callbackThreadId = null;

    public Win32SystemProcess(
        String appName,
        String commandLine,
        String workingDirectory,
        ISystemProcessCallback callback) {

        Preconditions.checkArgument(!Strings.isNullOrEmpty(appName));
        Preconditions.checkArgument(!Strings.isNullOrEmpty(commandLine));
        Preconditions.checkArgument(!Strings.isNullOrEmpty(workingDirectory));

        LOGGER.debug("Creating process from commandline '{}'", commandLine);

        WinBase.STARTUPINFO startupInfo = new WinBase.STARTUPINFO();
        m_processInfo = new WinBase.PROCESS_INFORMATION();
        try {
            // Create the process: suspended, in a new process group, allowed to break away from jobs
            WinDef.DWORD dwCreationFlags = new WinDef.DWORD(
                WinBase.CREATE_SUSPENDED | WinBase.CREATE_NEW_PROCESS_GROUP | WinBase.CREATE_BREAKAWAY_FROM_JOB);

            // CREATE_SUSPENDED keeps the child from running any code until start resumes it, so it
            // is already inside the job before it executes; a zero result means failure.
            if (KERNEL32.CreateProcessW(null, commandLine + '\0', null, null, false,
                    dwCreationFlags, null, workingDirectory, startupInfo, m_processInfo) == 0) {
                throw new Win32Exception(Native.getLastError());
            }

            LOGGER.debug("Registering process exit callback.");
            // The callback object is created before registration; INFINITE means no timeout, and
            // WT_EXECUTEONLYONCE makes the wait fire a single time, on process exit.
            m_exitCallback = new ExitCallback(callback);
            // Wait without timeout, callback runs only once
            if (!KERNEL32.RegisterWaitForSingleObject(m_asyncWaitHandle, m_processInfo.hProcess,
                    m_exitCallback, null, WinBase.INFINITE, Kernel32Ext.WT_EXECUTEONLYONCE)) {
                throw new Win32Exception(Native.getLastError());
            }

            // Wrap the process in a job
            String jobName = "Local\\tableau_service_job_" + appName.replaceAll("\\\\", "_");
            LOGGER.debug("Creating Windows job '{}'", jobName);
            // A null result signals failure, and the last error is read right away, before any
            // other native call can change it.
            m_jobHandle = KERNEL32.CreateJobObject(null, jobName);
            if (m_jobHandle == null) {
                throw new Win32Exception(Native.getLastError());
            }

            LOGGER.debug("Setting job limits.");
            Kernel32Ext.JOBOBJECT_EXTENDED_LIMIT_INFORMATION info =
                new Kernel32Ext.JOBOBJECT_EXTENDED_LIMIT_INFORMATION();
            // Kill on job close, breakaway allowed
            info.BasicLimitInformation.LimitFlags =
                Kernel32Ext.JOB_OBJECT_LIMIT_KILL_ON_JOB_CLOSE | Kernel32Ext.JOB_OBJECT_LIMIT_BREAKAWAY_OK;
            if (!KERNEL32.SetInformationJobObject(m_jobHandle, Kernel32Ext.JobObjectExtendedLimitInformation,
                    info, info.size())) {
                throw new Win32Exception(Native.getLastError());
            }

            LOGGER.debug("Assigning the process to the job.");
            // The process is still suspended here, so it cannot start children outside the job
            // before this assignment.
            if (!KERNEL32.AssignProcessToJobObject(m_jobHandle, m_processInfo.hProcess)) {
                throw new Win32Exception(Native.getLastError());
            }

            LOGGER.info("Created process [{}] for application [{}]: {}",
                new Object[] { m_processInfo.dwProcessId, appName, commandLine });
        } catch (Exception e) {
            // The created process is suspended and would otherwise stay alive, so it is terminated
            // with exit code -1 before its handles are closed.
            if (m_asyncWaitHandle != null) {
                KERNEL32.UnregisterWait(m_asyncWaitHandle.getValue());
            }
            if (m_jobHandle != null) {
                KERNEL32.CloseHandle(m_jobHandle);
            }
            if (m_processInfo != null && m_processInfo.hProcess != null) {
                KERNEL32.TerminateProcess(m_processInfo.hProcess, -1);
                KERNEL32.CloseHandle(m_processInfo.hProcess);
            }
            if (m_processInfo != null && m_processInfo.hThread != null) {
                KERNEL32.CloseHandle(m_processInfo.hThread);
            }
            throw e;
        }
    }

    @Override
    public int getExitCode() {
        IntByReference exitCode = new IntByReference();
        // While the process is still running, GetExitCodeProcess reports STILL_ACTIVE (259) rather
        // than a real exit code.
        if (!KERNEL32.GetExitCodeProcess(m_processInfo.hProcess, exitCode)) {
            throw new Win32Exception(Native.getLastError());
        }
        return exitCode.getValue();
    }

    @Override
    public synchronized void close() {
        // Unregistering with INVALID_HANDLE_VALUE waits for a running callback to finish, so
        // calling close from inside that callback would wait on itself; that case is rejected
        // instead.
        if (m_callbackThreadId != null && m_callbackThreadId == Thread.currentThread().getId()) {
            throw new IllegalStateException(
                    "The calling thread to close cannot be the thread running the exit callback");
        }

        LOGGER.info("Closing the process [{}]", m_processInfo.dwProcessId.intValue());

        List<Win32Exception> exceptions = new LinkedList<>();

        if (m_jobHandle != null) {
            // ERROR_INVALID_HANDLE counts as already closed: the field is cleared and no error is
            // recorded.
            if (!KERNEL32.CloseHandle(m_jobHandle) &&
                Native.getLastError() != WinError.ERROR_INVALID_HANDLE) {
                LOGGER.error("Failed to close job handle. Error code {}", Native.getLastError());
                exceptions.add(new Win32Exception(Native.getLastError()));
            } else {
                m_jobHandle = null;
            }
        }

        if (m_processInfo != null && m_processInfo.hThread != null) {
            if (!KERNEL32.CloseHandle(m_processInfo.hThread) &&
                Native.getLastError() != WinError.ERROR_INVALID_HANDLE) {
                LOGGER.error("Failed to close thread handle. Error code {}", Native.getLastError());
                exceptions.add(new Win32Exception(Native.getLastError()));
            } else {
                m_processInfo.hThread = null;
            }
        }

        if (m_asyncWaitHandle != null) {
            // INVALID_HANDLE_VALUE makes the call wait until any running callback has completed.
            if (!KERNEL32.UnregisterWaitEx(m_asyncWaitHandle.getValue(), WinBase.INVALID_HANDLE_VALUE) &&
                Native.getLastError() != WinError.ERROR_IO_PENDING) {
                LOGGER.error("Failed to unregister wait callback. Error code {}",
                    Native.getLastError());
                exceptions.add(new Win32Exception(Native.getLastError()));
            } else {
                m_asyncWaitHandle = null;
            }
        }

        // The process handle is closed last because the wait registration and the callback's
        // getExitCode both use it.
        if (m_processInfo != null && m_processInfo.hProcess != null) {
            if (!KERNEL32.CloseHandle(m_processInfo.hProcess) &&
                Native.getLastError() != WinError.ERROR_INVALID_HANDLE) {
                LOGGER.error("Failed to close process handle. Error code {}", Native.getLastError());
                exceptions.add(new Win32Exception(Native.getLastError()));
            } else {
                m_processInfo.hProcess = null;
            }
        }

        // Every handle is attempted before anything is thrown; for example, if both the thread and
        // process handles fail, the thread error is thrown with the process error attached as
        // suppressed.
        if (!exceptions.isEmpty()) {
            Iterator<Win32Exception> iter = exceptions.iterator();
            Win32Exception main = iter.next();
            while (iter.hasNext()) {
                main.addSuppressed(iter.next());
            }
            throw main;
        }
    }

    @Override
    public boolean waitForExit(int timeoutMs) {
        // Returns true only if the process signalled within timeoutMs; a timeout returns false,
        // and WAIT_FAILED throws.
        int result = KERNEL32.WaitForSingleObject(m_processInfo.hProcess, timeoutMs);
        if (result == WinBase.WAIT_FAILED) {
            throw new Win32Exception(Native.getLastError());
        }
        return result == WinBase.WAIT_OBJECT_0;
    }

    @Override
    public void terminate() {
        LOGGER.debug("Terminate process [{}] forcefully.", m_processInfo.dwProcessId.intValue());
        if (!KERNEL32.TerminateProcess(m_processInfo.hProcess, -1)) {
            throw new Win32Exception(Native.getLastError());
        }
    }

    @Override
    public void sendCtrlC() {
        LOGGER.info("Sending Ctrl-Break to process [{}]", m_processInfo.dwProcessId.intValue());
        // Ctrl-C is disabled in the process's own group; Ctrl-Break reaches the group.
        if (!KERNEL32.GenerateConsoleCtrlEvent(Kernel32Ext.CTRL_BREAK_EVENT,
                m_processInfo.dwProcessId.intValue())) {
            throw new Win32Exception(Native.getLastError());
        }
    }

    @Override
    public void start() {
        LOGGER.debug("Starting process [{}] main thread.", m_processInfo.dwProcessId);
        // ResumeThread returns the previous suspend count, or -1 on failure; one call lifts the
        // suspension set at creation.
        int result = KERNEL32.ResumeThread(m_processInfo.hThread);
        if (result == -1) {
            throw new Win32Exception(Native.getLastError());
        }
        LOGGER.info("Process [{}] started.", m_processInfo.dwProcessId);
    }

    @Override
    public int getProcessId() {
        return m_processInfo.dwProcessId.intValue();
    }

    private class ExitCallback implements Kernel32Ext.WAITORTIMERCALLBACK {
        private final ISystemProcessCallback m_callback;

        public ExitCallback(ISystemProcessCallback callback) {
            m_callback = callback;
        }

        @Override
        public void apply(Pointer lpParameter, boolean timerOrWaitFired) {
            // Runs on a thread-pool thread once the process handle is signalled, so getExitCode
            // here reads the final exit code.
            LOGGER.info("Process [{}] exited with code [{}].", m_processInfo.dwProcessId,
                getExitCode());

            // Invoke the callback if there is one.
            try {
                // Set before the user callback so that a close call made from inside it throws;
                // the finally block clears it even if the callback throws.
                m_callbackThreadId = Thread.currentThread().getId();
                if (m_callback != null) {
                    m_callback.callback(Win32SystemProcess.this);
                }
            } finally {
                m_callbackThreadId = null;
            }
        }
    }
}
