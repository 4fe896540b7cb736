/*
 * Thin wrapper over Advapi32 service-control calls: open the Service Control Manager, then open a
 * named service through it. Each Win32 call that returns a null handle is turned into a
 * Win32Exception carrying the last error code. openServiceManager and openService return handles
 * wrapped in AutoClosableServiceHandle for use in try-with-resources. openServiceHandle returns a
 * raw handle that its caller must close itself.
 */
package com.elverel.service;

import com.sun.jna.Native;
import com.sun.jna.platform.win32.Win32Exception;
import com.sun.jna.platform.win32.Winsvc;
import com.elverel.jna.Advapi32Ext;

/**
 * Provides Windows SCManager and Service control
 */
public class WindowsServiceControl {
  /**
   * Basic class for closing a SC handle simply.
   */
  public static class AutoClosableServiceHandle implements AutoCloseable {
    /**
     * Set to null on close, which makes a second close a no-op and getHandle fail.
     */
    private Winsvc.SC_HANDLE m_handle;

    public AutoClosableServiceHandle(Winsvc.SC_HANDLE handle) {
      if (handle == null) {
        throw new IllegalArgumentException("handle is null.");
      }
      m_handle = handle;
    }

    public Winsvc.SC_HANDLE getHandle() {
      if (m_handle == null) {
        throw new IllegalStateException("handle is already closed.");
      }
      return m_handle;
    }

    @Override
    public void close() {
      if (m_handle != null) {
        // The result of CloseServiceHandle is ignored; the field is cleared either way.
        Advapi32Ext.INSTANCE.CloseServiceHandle(m_handle);
        m_handle = null;
      }
    }
  }

  /**
   * Opens the Windows Service Control Manager
   */
  public static AutoClosableServiceHandle openServiceManager(int desiredAccess) {
    // Null machine and database names select the local machine's default service database.
    Winsvc.SC_HANDLE handle = Advapi32Ext.INSTANCE.OpenSCManager(null, null, desiredAccess);
    if (handle == null) {
      // The last error is read right after the failed call, so the code belongs to that call.
      throw new Win32Exception(Native.getLastError());
    }
    return new AutoClosableServiceHandle(handle);
  }

  /**
   * Opens windows service by name.
   */
  public static AutoClosableServiceHandle openService(AutoClosableServiceHandle serviceManager, String serviceName,
      int desiredAccess) {
    if (serviceManager == null) {
      throw new IllegalArgumentException("serviceManager is null.");
    }
    Winsvc.SC_HANDLE handle = openServiceHandle(serviceManager, serviceName, desiredAccess);
    return new AutoClosableServiceHandle(handle);
  }

  public static Winsvc.SC_HANDLE openServiceHandle(AutoClosableServiceHandle serviceManager, String serviceName,
      int desiredAccess) {
    if (serviceManager == null) {
      throw new IllegalArgumentException("serviceManager is null.");
    }

    // getHandle throws IllegalStateException if the manager handle was already closed.
    Winsvc.SC_HANDLE handle = Advapi32Ext.INSTANCE.OpenService(serviceManager.getHandle(), serviceName, desiredAccess);
    if (handle == null) {
      throw new Win32Exception(Native.getLastError());
    }
    return handle;
  }
}
