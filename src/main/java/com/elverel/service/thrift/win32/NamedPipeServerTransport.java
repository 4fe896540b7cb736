/*
 * Serves Thrift connections over a Windows named pipe. listen creates the first pipe instance.
 * Each accept blocks in ConnectNamedPipe on the current instance, wraps the connected handle in a
 * Win32NamedPipeTransport, and then calls createNamedPipe in its finally block so the next accept
 * has an instance waiting. m_pipeHandle is replaced on every accept, and m_stopped, set by
 * interrupt, stops new instances from being created. interrupt unblocks a pending accept by
 * connecting a throwaway client, and setTransportWorldAccessible adds a grant entry to the current
 * instance's DACL.
 */
package com.elverel.service.thrift.win32;

import com.sun.jna.Native;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.Win32Exception;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinError;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.platform.win32.WinNT.HANDLE;
import com.sun.jna.ptr.PointerByReference;
import com.elverel.jna.AccCtrlExt;
import com.elverel.jna.Advapi32Ext;
import com.elverel.jna.Kernel32Ext;

import org.apache.thrift.transport.TServerTransport;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NamedPipeServerTransport extends TServerTransport {
    private static final Logger LOGGER = LoggerFactory.getLogger(NamedPipeServerTransport.class);
    private final String m_transportName;
    /**
     * The pipe instance waiting for the next client. Once accept hands it to a returned transport
     * and replaces it, this class closes that handle only if the connect failed.
     */
    private HANDLE m_pipeHandle;
    /**
     * Volatile so that a stop set by interrupt is visible to createNamedPipe when it runs on the
     * accepting thread.
     */
    protected volatile boolean m_stopped = false;
    /**
     * Null when not on Windows, so every pipe method there fails with a NullPointerException.
     */
    private static final Kernel32Ext KERNEL_32 = Platform.isWindows() ? Kernel32Ext.INSTANCE : null;
    private static final Advapi32Ext ADVAPI_32 = Platform.isWindows() ? Advapi32Ext.INSTANCE : null;
    static final int DEFAULT_BUFFER_SIZE = 65536;

    protected NamedPipeServerTransport(String transportName)
    {
        m_transportName = transportName;
    }


    public static NamedPipeServerTransport newInstance(String transportName) {
        return new NamedPipeServerTransport(transportName);
    }


    @Override
    public TTransport accept() throws TTransportException {
        boolean gotException = false;

        try
        {
            connectNamedPipe();
            return new Win32NamedPipeTransport(m_pipeHandle, m_transportName);
        }
        catch(TTransportException exception)
        {
            gotException = true;
            LOGGER.warn("Exception while accepting connection on {}. Closing pipe instance: {}", m_transportName, m_pipeHandle);
            throw exception;
        }
        finally
        {
            // The handle must be captured before createNamedPipe overwrites m_pipeHandle. On
            // success it belongs to the returned transport and stays open; on failure it is closed
            // here. If createNamedPipe throws, that exception replaces the return value or the
            // rethrown one.
            HANDLE exceptedHandle = m_pipeHandle;
            createNamedPipe();

            if (gotException)
            {
                closeNamedPipe(exceptedHandle);
            }
        }

    }


    /**
     * Unused. Thrift should not really call this.
     */
    @Override
    public void close()  {
        LOGGER.warn("Thrift should not call stop on TServerTransport. Interrupt is called instead.");
    }


    @Override
    public void listen()
            throws TTransportException {
        createNamedPipe();
    }

    @Override
    public void interrupt() {
        m_stopped = true;
        LOGGER.debug("Interrupting the pipe server transport.");
        // Opening the pipe as a client satisfies a ConnectNamedPipe blocked in accept, so that
        // call returns. Both handles are then closed, and m_stopped keeps the finally block from
        // creating a replacement.
        HANDLE tempClientHandle = KERNEL_32.CreateFile(m_transportName, WinNT.GENERIC_READ | WinNT.GENERIC_WRITE, 0, null, WinNT.OPEN_EXISTING, 0, null);
        closeNamedPipe(tempClientHandle);
        closeNamedPipe(m_pipeHandle);
    }

    private void createNamedPipe() throws TTransportException {
        // After a stop, m_pipeHandle is left holding the last handle, which interrupt has already
        // closed.
        if (m_stopped)
        {
            LOGGER.debug("Server is stopped. Skip creating new pipe instance.");
            return;
        }

        // WRITE_DAC is requested so setTransportWorldAccessible can rewrite this instance's DACL.
        // Unlimited instances let a new one be created while earlier instances are still serving
        // clients.
        m_pipeHandle = KERNEL_32.CreateNamedPipe(
            m_transportName,
            Kernel32Ext.PIPE_ACCESS_DUPLEX | Kernel32Ext.WRITE_DAC,
            WinBase.PIPE_TYPE_BYTE | WinBase.PIPE_REJECT_REMOTE_CLIENTS,
            WinBase.PIPE_UNLIMITED_INSTANCES,
            DEFAULT_BUFFER_SIZE,  //out bound buffer size
            DEFAULT_BUFFER_SIZE,  // in bound buffer size
            0, //So each named pipe client will have to connect in a default 50ms
            null);

        // The error code is read immediately, before logging or other native calls can overwrite
        // the thread's last error.
        int errorCode = Native.getLastError();
        if (m_pipeHandle == WinBase.INVALID_HANDLE_VALUE || m_pipeHandle == null)
        {
            LOGGER.warn("Null or invalid handle during open operation on named pipe: {}. Error code: {}", m_transportName, errorCode);
            throw new TTransportException("Error creating named pipe. Error code: " + errorCode);
        }
    }

    private void connectNamedPipe() throws TTransportException {

        LOGGER.info("Awaiting client connection on {}, handle {}.", m_transportName, m_pipeHandle);
        // ERROR_PIPE_CONNECTED means a client connected between CreateNamedPipe and this call. The
        // pipe is usable, so it is treated as success.
        if (!KERNEL_32.ConnectNamedPipe(m_pipeHandle, null)) {
            int errorCode = Native.getLastError();

            if (errorCode != WinError.ERROR_PIPE_CONNECTED)
            {
                LOGGER.warn("Error {} during connect operation on named pipe {}, handle {}.", errorCode, m_transportName, m_pipeHandle);
                // Throwing exception because client not being able to connect is not an expected behavior.
                throw new TTransportException("Error while connecting named pipe. Error code: "+errorCode);
            }
        }
        LOGGER.trace("Pipe client connected on handle {}. Handing off to worker thread for processing.", m_pipeHandle);
    }

	private void closeNamedPipe(HANDLE pipeHandle)
    {
        LOGGER.trace("Closing named pipe handle {}.", pipeHandle);
        KERNEL_32.CloseHandle(pipeHandle);
    }

    /**
     * Requires m_pipeHandle to be a valid instance opened with WRITE_DAC. The change affects only
     * that instance; instances created later by accept get the default security from null
     * attributes.
     */
    protected void setTransportWorldAccessible()
            throws TTransportException {
        int result;
        PointerByReference ppDacl = new PointerByReference();
        result = ADVAPI_32.GetSecurityInfo(
            m_pipeHandle,
                6, // SE_KERNEL_OBJECT
                WinNT.DACL_SECURITY_INFORMATION,
            null, null, ppDacl, null, null);
        if (result != Kernel32.ERROR_SUCCESS)
            throw new TTransportException("Error calling GetSecurityInfo()", new Win32Exception(result));
		
        // GetSecurityInfo stores a pointer to the DACL, which is read here through the reference's
        // slot at offset 0.
        WinNT.ACL existingAcl = new WinNT.ACL(ppDacl.getPointer().getPointer(0));

        // toArray allocates the entries contiguously in native memory, which is the array layout
        // SetEntriesInAcl reads.
        AccCtrlExt.EXPLICIT_ACCESS[] access = (AccCtrlExt.EXPLICIT_ACCESS[]) new AccCtrlExt.EXPLICIT_ACCESS().toArray(1);

        int perms = 0x12019B; // FILE_GENERIC_READ | FILE_GENERIC_WRITE without FILE_CREATE_PIPE_INSTANCE
        access[0].grfAccessMode = 1; // GRANT_ACCESS
        access[0].grfAccessPermissions = new WinDef.DWORD(perms);
        // A value of zero means the entry is not inherited by child objects.
        access[0].grfInheritance = new WinDef.DWORD(0);
        access[0].Trustee = new AccCtrlExt.TRUSTEE();
        access[0].Trustee.pMultipleTrustee = Pointer.NULL;
        access[0].Trustee.MultipleTrusteeOperation = 0; // NO_MULTIPLE_TRUSTEE is 0
        access[0].Trustee.TrusteeForm = 0; // TRUSTEE_IS_SID
        access[0].Trustee.TrusteeType = 5; // TRUSTEE_IS_WELL_KNOWN_GROUP

        WinNT.PSIDByReference pPSID = new WinNT.PSIDByReference();
        // On success, the returned SID is allocated by Windows and is released with LocalFree in
        // the outer finally.
        boolean ok = ADVAPI_32.ConvertStringSidToSid("S-1-1-0", pPSID);
        if (!ok)
            throw new TTransportException("Error calling ConvertStringSidToSid", new Win32Exception(Native.getLastError()));


        try
        {
            access[0].Trustee.ptstrName = pPSID.getValue().getPointer();

            WinNT.PACLByReference newAcl = new WinNT.PACLByReference();

            // Merges the single grant entry with the existing entries into a newly allocated ACL
            // and leaves the original untouched. The inner finally frees the new ACL only after
            // this call has succeeded.
            result = ADVAPI_32.SetEntriesInAcl(access.length, access, existingAcl, newAcl);

            if (result != Kernel32.ERROR_SUCCESS)
                throw new TTransportException("Error calling SetEntriesInAcl", new Win32Exception(result));


            try
            {
                // Replaces only the DACL of the pipe; owner, group and SACL are passed as null and
                // stay unchanged.
                result = ADVAPI_32.SetSecurityInfo(
                        m_pipeHandle,
                        6, // SE_KERNEL_OBJECT
                        WinNT.DACL_SECURITY_INFORMATION,
                    null,
                    null,
                    newAcl.getValue().getPointer(),
                    null);

                if (result != Kernel32.ERROR_SUCCESS)
                    throw new TTransportException("Error calling SetSecurityInfo.", new Win32Exception(result));

            }
            finally
            {
                KERNEL_32.LocalFree(newAcl.getValue().getPointer());
            }
        }
        finally
        {
	        KERNEL_32.LocalFree(pPSID.getValue().getPointer());
        }
    }
}
