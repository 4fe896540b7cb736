package com.elverel.jna;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;

import java.util.Arrays;
import java.util.List;

/**
 * Adds job object, named pipe, process, console and wait functions to JNA's Kernel32 binding,
 * together with their constants.
 */
public interface Kernel32Ext extends Kernel32 {

  // Tell JNA what type to use to talk to the DLL
  Kernel32Ext INSTANCE = Native.loadLibrary("kernel32", Kernel32Ext.class, W32APIOptions.UNICODE_OPTIONS);

  /**
   * Handle type for a named pipe.
   */
  public class PIPE_HANDLE extends HANDLE {
  }

  /**
   * base structure type for passing information into SetInformationJobObject
   */
  abstract class JobObjectInfo extends Structure {

  }
  /*
   * Basic limit information for a job object.
   */
  public static class JOBOBJECT_BASIC_LIMIT_INFORMATION extends Structure {
    /**
     * Time limits are counted in 100-nanosecond ticks as LARGE_INTEGER, hence long.
     */
    public long PerProcessUserTimeLimit;
    public long PerJobUserTimeLimit;
    /**
     * Only limits whose JOB_OBJECT_LIMIT_* bit is set here are enforced.
     */
    public int LimitFlags;
    // Minimum and Maximum working set sizes; In bytes; not really long but don't care for Windows
    public long MinimumWorkingSetSize;
    public long MaximumWorkingSetSize;
    public int ActiveProcessLimit;
    /**
     * Pointer-sized like the C ULONG_PTR: 4 bytes in a 32-bit process, 8 bytes in a 64-bit one.
     */
    public Pointer Affinity;
    public int PriorityClass;
    /**
     * Ranges from 0 to 9; a higher value gives the job's threads longer time slices.
     */
    public int SchedulingClass;

    @Override
    protected List<String> getFieldOrder() {
      // The order must match the C struct. JNA also adds the compiler's padding: on 64-bit,
      // LimitFlags at offset 16 is followed by 4 pad bytes, so MinimumWorkingSetSize starts at 24.
      return Arrays.asList(
          new String[] {
              "PerProcessUserTimeLimit",
              "PerJobUserTimeLimit",
              "LimitFlags",
              "MinimumWorkingSetSize",
              "MaximumWorkingSetSize",
              "ActiveProcessLimit",
              "Affinity",
              "PriorityClass",
              "SchedulingClass"});
    }
  }

  public static class IO_COUNTERS extends Structure {
    /**
     * All six counts are ULONGLONG in C, 8 bytes each.
     */
    public long ReadOperationCount;
    public long WriteOperationCount;
    public long OtherOperationCount;
    public long ReadTransferCount;
    public long WriteTransferCount;
    public long OtherTransferCount;

    @Override
    protected List<String> getFieldOrder() {
      return Arrays.asList(new String[] {
          "ReadOperationCount", "WriteOperationCount", "OtherOperationCount", "ReadTransferCount", "WriteTransferCount", "OtherTransferCount"});
    }
  }

  /**
   * Extends JobObjectInfo so it can be passed to SetInformationJobObject.
   */
  public static class JOBOBJECT_EXTENDED_LIMIT_INFORMATION extends JobObjectInfo {
    /**
     * Nested structures are embedded by value; they are allocated here so the outer size is
     * complete before first use.
     */
    public JOBOBJECT_BASIC_LIMIT_INFORMATION BasicLimitInformation = new JOBOBJECT_BASIC_LIMIT_INFORMATION();
    public IO_COUNTERS IoInfo = new IO_COUNTERS();
    /**
     * In bytes; takes effect only with JOB_OBJECT_LIMIT_PROCESS_MEMORY set in LimitFlags.
     */
    public long ProcessMemoryLimit;
    // Maximum number of bytes that can be committed by all processes; not really long but don't care for Windows
    public long JobMemoryLimit;
    public long PeakProcessMemoryUsed;
    public long PeakJobMemoryUsed;

    @Override
    protected List<String> getFieldOrder() {
      // Pass size() of this structure as jobObjectInfoLength; it already includes the nested
      // structures and the padding.
      return Arrays.asList(
          new String[] {
              "BasicLimitInformation",
              "IoInfo",
              "ProcessMemoryLimit",
              "JobMemoryLimit",
              "PeakProcessMemoryUsed",
              "PeakJobMemoryUsed"});
    }
  }

  // methods

  /**
   * Used to get the all or part of the name of the specified module.
   * @param moduleHandle Handle to the loaded module whose filename is being requested.
   * If this parameter is NULL, GetModuleFileName returns the path for the file
   * used to create the calling process.
   * @param modulePath returns the full path and filename of the module.
   * @param moduleNameSize length of the path in TCHARs
   * @return length of the string copied to the buffer, or zero on failure
   */
  int GetModuleFileName(
      HMODULE moduleHandle,
      char[] modulePath,
      int moduleNameSize);

  /**
   * Creates an instance of a named pipe and returns a handle for subsequent pipe operations.
   * @param pipeName name of the named pipe
   * @param openMode specifies the pipe access type, overlap mode, and write-through mode.  Constants defined below
   *    FILE_FLAG_FIRST_PIPE_INSTANCE, FILE_FLAG_WRITE_THROUGH, FILE_FLAG_OVERLAPPED,
   *    WRITE_DAC, WRITE_OWNER, ACCESS_SYSTEM_SECURITY
   * @param pipeMode specifies the pipe's input mode, output mode, and blocking mode.  Constants defined below
   *    PIPE_TYPE_BYTE, PIPE_TYPE_MESSAGE, PIPE_READMODE_BYTE, PIPE_READMODE_MESSAGE,
   *    PIPE_NOWAIT, PIPE_REJECT_REMOTE_CLIENTS
   * @param maxInstances maximum number of instances that can be created for this pipe.  The first instance of the pipe can specify
   *   this value; the same number must be specified for other instances of the pipe.
   * @param outBufferSize number of bytes to reserve for the output buffer
   * @param inBufferSize number of bytes to reserve for the input buffer
   * @param defaultTimeOut default time-out value, in milliseconds.
   * @param securityAttributes Lpointer to SecurityAttributes structure
   * @return handle to the server end of the pipe instance
   */
  HANDLE CreateNamedPipe(
      String pipeName,
      int openMode,
      int pipeMode,
      int maxInstances,
      int outBufferSize,
      int inBufferSize,
      int defaultTimeOut,
      SECURITY_ATTRIBUTES securityAttributes);

  /**
   * Enables a named pipe server process to wait for a client process to connect to an instance of a named pipe. A client process
   * connects by calling either the CreateFile or CallNamedPipe function.
   * @param pipe a server handle returned by a call to the CreateNamedPipe function
   * @param lpOverlapped A pointer to an OVERLAPPED structure.
   * Should not be NULL if pipe is non-blocking and in synchronous mode, otherwise may be NULL
   * @return true if successful
   */
  boolean ConnectNamedPipe(
      HANDLE pipe,
      OVERLAPPED lpOverlapped);

  /**
   * Disconnects the server end of a named pipe instance from a client process.
   * @param pipe handle to the named pipe instance
   * @return true is successful
   */
  boolean DisconnectNamedPipe(HANDLE pipe);

  /**
   * Flushes the buffers of a specified file and causes all buffered data to be written to a file.
   * @param file handle to an open file. The file handle must have the GENERIC_WRITE access right
   * @return true if successful
   */
  boolean FlushFileBuffers(HANDLE file);

  /**
   * creates a new process and its primary thread. The new process runs in the security context of the calling process.
   * @param applicationName name of the module to be executed
   * @param commandLine The command line to be executed.
   * @param processAttributes A pointer to a SECURITY_ATTRIBUTES structure that specifies a security descriptor for the new process
   * @param threadAttributes Lpointer to a SECURITY_ATTRIBUTES structure that specifies a security descriptor for the new thread
   * @param inheritHandles whether inheritable handles are inherited by the new process
   * @param creationFlags flags that control the priority class and the creation of the process
   * @param environment environment block for the new process, or NULL to use the caller's environment
   * @param currentDirectory current directory
   * @param startupInfo A pointer to a STARTUPINFO or STARTUPINFOEX structure
   * @param processInformation pointer to a PROCESS_INFORMATION structure that receives identification information about the new process.
   * @return non-zero if successful
   */
  int CreateProcessW(String applicationName,
      String commandLine,
      SECURITY_ATTRIBUTES processAttributes,
      SECURITY_ATTRIBUTES threadAttributes,
      boolean inheritHandles,
      DWORD creationFlags,
      Pointer environment,
      String currentDirectory,
      STARTUPINFO startupInfo,
      PROCESS_INFORMATION processInformation);

  /**
   * Decrements a thread's suspend count. When the suspend count is decremented to zero, the execution of the thread is resumed.
   * @param thread handle to the thread to be restarted
   * @return If the function succeeds, the return value is the thread's previous suspend count
   */
  int ResumeThread(HANDLE thread);

  /**
   * creates or opens a job object.
   * @param attributes LPpointer to a SECURITY_ATTRIBUTES structure that specifies the security descriptor for the job object
   *        and determines whether child processes can inherit the returned handle.
   * @param jobObjectName Lpointer to a null-terminated string that specifies the name of the job object to be created or opened
   * @return handle to the job object. If the named object exists before the function call, the GetLastError function returns ERROR_ALREADY_EXISTS.
   *         If the function fails, the return value is NULL
   */
  HANDLE CreateJobObject(SECURITY_ATTRIBUTES attributes, String jobObjectName);

  /**
   * Assigns a process to an existing job object.
   * @param job handle to the job object to which the process will be associated
   * @param process handle to the process to associate with the job
   * @return If the function succeeds, the return value is nonzero
   */
  boolean AssignProcessToJobObject(HANDLE job, HANDLE process);

  /**
   * Sets limits for a job object.
   * @param job A handle to the job whose limit information is being changed
   * @param jobObjectInfoClass the information class of the limits to set, e.g. JobObjectExtendedLimitInformation
   * @param jobObjectInfo A pointer to a structure holding the information being set
   * @param jobObjectInfoLength size of the information pointed to by jobObjectInfo, in bytes
   * @return true is successful
   */
  boolean SetInformationJobObject(
      HANDLE job,
      int jobObjectInfoClass,
      JobObjectInfo jobObjectInfo,
      int jobObjectInfoLength);

  /**
   * Sends a signal to a console process sharing the console associated with the calling process.
   * @param signal The type of signal to be generated. This parameter must be one of the following values: CTRL_C_EVENT, CTRL_BREAK_EVENT
   * @param processGroupID identifier of the process group to receive the signal. A process group is created when the
   * CREATE_NEW_PROCESS_GROUP flag is specified in a call to the CreateProcess function.
   * If this parameter is zero, the signal is generated in all processes that share the console of the calling process.
   * @return true if successful
   */
  boolean GenerateConsoleCtrlEvent(int signal, int processGroupID);

  /**
   * CTRL_C_EVENT cannot be limited to a process group: with a non-zero group ID the call succeeds,
   * but the group does not receive it. CTRL_BREAK_EVENT can target a group.
   */
  int CTRL_C_EVENT = 0;
  int CTRL_BREAK_EVENT = 1;

  /////////////////////////////////////////////////////////////////////////////
  // callbacks
  /////////////////////////////////////////////////////////////////////////////

  /**
   * WAITORTIMERCALLBACK routine originally declared in the WinBase.h Windows header file.
   */
  public interface WAITORTIMERCALLBACK extends StdCallLibrary.StdCallCallback {
    /**
     * Called when the wait is satisfied or times out.
     * @param lpParameter Lpointer to the application-defined value passed to the RegisterWaitForSingleObject function
     * @param timerOrWaitFired Whether a timeout occurred or the wait was signalled
     */
    void apply(Pointer lpParameter, boolean timerOrWaitFired);
  }

  /////////////////////////////////////////////////////////////////////////////
  // Job Object Constants
  /////////////////////////////////////////////////////////////////////////////

  // JOBOBJECTINFOCLASS values
  int JobObjectBasicAccountingInformation = 1;
  /**
   * These numbers are the JOBOBJECTINFOCLASS values passed as jobObjectInfoClass, so they must not
   * be renumbered.
   */
  int JobObjectBasicLimitInformation = 2;
  int JobObjectBasicProcessIdList = 3;
  int JobObjectBasicUIRestrictions = 4;
  int JobObjectSecurityLimitInformation = 5;
  int JobObjectEndOfJobTimeInformation = 6;
  int JobObjectAssociateCompletionPortInformation = 7;
  int JobObjectBasicAndIoAccountingInformation = 8;
  /**
   * Pairs with JOBOBJECT_EXTENDED_LIMIT_INFORMATION.
   */
  int JobObjectExtendedLimitInformation = 9;
  int JobObjectJobSetInformation = 10;
  int JobObjectGroupInformation = 11;
  int JobObjectNotificationLimitInformation = 12;
  int JobObjectLimitViolationInformation = 13;
  int JobObjectGroupInformationEx = 14;
  int JobObjectCpuRateControlInformation = 15;
  int JobObjectCompletionFilter = 16;
  int JobObjectCompletionCounter = 17;

  /**
   * Bits for LimitFlags, combined with OR; for example, PROCESS_MEMORY | KILL_ON_JOB_CLOSE =
   * 0x2100.
   */
  int JOB_OBJECT_LIMIT_PROCESS_MEMORY = 0x00000100;
  int JOB_OBJECT_LIMIT_JOB_MEMORY = 0x00000200;
  int JOB_OBJECT_LIMIT_DIE_ON_UNHANDLED_EXCEPTION = 0x00000400;
  /**
   * BREAKAWAY_OK lets a child created with CREATE_BREAKAWAY_FROM_JOB leave the job;
   * SILENT_BREAKAWAY_OK starts every child outside the job.
   */
  int JOB_OBJECT_LIMIT_BREAKAWAY_OK = 0x00000800;
  int JOB_OBJECT_LIMIT_SILENT_BREAKAWAY_OK = 0x00001000;
  /**
   * All processes in the job are terminated when the last handle to the job is closed.
   */
  int JOB_OBJECT_LIMIT_KILL_ON_JOB_CLOSE = 0x00002000;
  int JOB_OBJECT_LIMIT_SUBSET_AFFINITY = 0x00004000;

  /**
   * In characters: the extended-length path limit of 32,767 characters plus the terminating null.
   */
  int MAX_UNC_PATH = 32768;

  /*
   * Data flows from the client to the server only: the server reads from the pipe, the client writes to it.
   */
  int PIPE_ACCESS_INBOUND = 0x00000001;
  /*
   * Data flows from the server to the client only: the server writes to the pipe, the client reads from it.
   */
  int PIPE_ACCESS_OUTBOUND = 0x00000002;
  //. duplex mode is supported
  int PIPE_ACCESS_DUPLEX = 0x00000003;

  //. creation fails if an instance of the pipe already exists
  int FILE_FLAG_FIRST_PIPE_INSTANCE = 0x00080000;
  //. causes the system to bypass any intermediate cache. Instead, all data is written directly to the pipe.
  int FILE_FLAG_WRITE_THROUGH = 0x80000000;
  //. enables overlapped (asynchronous) I/O on the pipe
  int FILE_FLAG_OVERLAPPED = 0x40000000;

  // additional access rights that can be combined into the open mode of a named pipe
  int WRITE_DAC =  0x00040000;
  /**
   * Same bit, 0x00080000, as FILE_FLAG_FIRST_PIPE_INSTANCE, so in openMode setting either one sets
   * both.
   */
  int WRITE_OWNER =  0x00080000;
  /**
   * The caller's token needs SeSecurityPrivilege, or pipe creation fails.
   */
  int ACCESS_SYSTEM_SECURITY = 0x01000000;

  //. data is written to the pipe as a stream of bytes
  int PIPE_TYPE_BYTE = 0x00000000;
  //. data is written to the pipe as a stream of messages
  int PIPE_TYPE_MESSAGE = 0x00000004;
  /**
   * This is the default read mode. Message read mode requires PIPE_TYPE_MESSAGE; for example,
   * PIPE_TYPE_MESSAGE | PIPE_READMODE_MESSAGE | PIPE_REJECT_REMOTE_CLIENTS = 0x0E.
   */
  int PIPE_READMODE_BYTE = 0x00000000;
  //. specify message read mode;data is read from the pipe as a stream of messages
  int PIPE_READMODE_MESSAGE = 0x00000002;
  //. enables a named pipe to operate in blocking mode
  int PIPE_WAIT = 0x00000000;
  //. enables a named pipe to operate in nonblocking mode.
  int PIPE_NOWAIT = 0x00000001;
  //. Connections from remote clients can be accepted and checked against the security descriptor for the pipe.
  int PIPE_ACCEPT_REMOTE_CLIENTS = 0x00000000;
  //. Connections from remote clients are automatically rejected.
  int PIPE_REJECT_REMOTE_CLIENTS = 0x00000008;
  //. maximum number of instances that can be created for this pipe
  int PIPE_UNLIMITED_INSTANCES = 255;

  // constants for DuplicateHandle
  int DUPLICATE_CLOSE_SOURCE = 0x00000001; // Closes the source handle. This occurs regardless of any error status returned.
  int DUPLICATE_SAME_ACCESS = 0x00000002; // Ignores the dwDesiredAccess parameter. The duplicate handle has the same access as the source handle.

  /////////////////////////////////////////////////////////////////////////////
  // Flags for RegisterWaitForSingleObject
  /////////////////////////////////////////////////////////////////////////////

  int WT_EXECUTEINTIMERTHREAD = 0x00000020;
  /**
   * Hints that the callback may block for a long time, so the pool may add threads.
   */
  int WT_EXECUTELONGFUNCTION = 0x00000010;
  int WT_EXECUTEINIOTHREAD = 0x00000001;
  /**
   * The callback runs once, but UnregisterWait must still be called to free the wait handle.
   */
  int WT_EXECUTEONLYONCE = 0x00000008;
  /**
   * The callback runs on the wait thread itself, so it must be short or it delays other waits on
   * that thread.
   */
  int WT_EXECUTEINWAITTHREAD = 0x00000004;
  int WT_EXECUTEINPERSISTENTIOTHREAD = 0x00000040;
  /**
   * The callback runs on a thread that never terminates.
   */
  int WT_EXECUTEINPERSISTENTTHREAD = 0x00000080;

  /**
   * Callbacks use the current access token of the registering thread.
   */
  int WT_TRANSFER_IMPERSONATION = 0x00000100;
  int WT_EXECUTEINUITHREAD = 0x00000002;
  /**
   * Zero: the callback runs on a non-I/O worker thread.
   */
  int WT_EXECUTEDEFAULT = 0x00000000;

  /**
   * Registers a wait operation on a single object.
   * @param NewWaitObject LPpointer to a variable that receives a wait handle
   * @param Object object to wait on
   * @param Callback Lpointer to the application-defined function of type WAITORTIMERCALLBACK to be executed when the wait is satisfied
   * @param Context Parameter to be passed to the callback function
   * @param Milliseconds number of milliseconds to wait
   * @param Flags A set of flags.
   * @return if successful, the function returns a nonzero value; otherwise, it returns zero
   */
  boolean RegisterWaitForSingleObject(HANDLEByReference NewWaitObject, HANDLE Object, WAITORTIMERCALLBACK Callback,
      Pointer Context, int Milliseconds, int Flags);

  /**
   * Cancels a registered wait operation issued by the RegisterWaitForSingleObject function.
   * @param waitHandle handle of the wait operation to cancel
   * @return if successful, the function returns a nonzero value; otherwise, it returns zero
   */
  boolean UnregisterWait(HANDLE waitHandle);

  /**
   * Cancels a registered wait operation issued by the RegisterWaitForSingleObject function.
   * This method sets the completion event when all wait callback functions have completed.
   * @param waitHandle handle of the wait operation to cancel
   * @param completionEvent handle to the event to signal when all callback functions have completed. This parameter can be NULL or INVALID_HANDLE_VALUE.
   * @return if successful, the function returns a nonzero value; otherwise, it returns zero
   */
  boolean UnregisterWaitEx(HANDLE waitHandle, HANDLE completionEvent);

  /**
   * Changes the title bar text of the current console window.
   * @param consoleTitle The console title string. The title must be no longer than 64KB characters.
   * @return true is successful
   */
  boolean SetConsoleTitle(String consoleTitle);

  /**
   * Allocates a new console for the calling process.
   * @return If the function succeeds, the return value is true
   */
  boolean AllocConsole();
}
