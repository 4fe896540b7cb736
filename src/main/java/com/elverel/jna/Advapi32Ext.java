/*
 * Declares Advapi32 functions that the JNA platform interface lacks, for running a Windows
 * service, installing and reconfiguring it, and setting its security. The library loads with
 * Unicode options, so Java strings pass as wide strings and the names bind to the wide-character
 * entry points. The handle from RegisterServiceCtrlHandlerEx is what SetServiceStatus expects.
 */
package com.elverel.jna;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.platform.win32.Advapi32;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.platform.win32.Winsvc;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;
import com.sun.jna.win32.W32APIOptions;

public interface Advapi32Ext extends Advapi32 {

  // Tell JNA what type to use to talk to the DLL
  Advapi32Ext INSTANCE = Native.loadLibrary("Advapi32", Advapi32Ext.class, W32APIOptions.UNICODE_OPTIONS);

  /**
   * The array is read by the system as a list ended by an entry whose fields are null; the call
   * blocks until the services in it stop.
   */
  boolean StartServiceCtrlDispatcher(WinsvcExt.SERVICE_TABLE_ENTRY[] serviceTableEntries);

  WinsvcExt.SERVICE_STATUS_HANDLE RegisterServiceCtrlHandlerEx(String serviceName, WinsvcExt.HandlerEx handlerProc, Pointer context);

  boolean SetServiceStatus(WinsvcExt.SERVICE_STATUS_HANDLE serviceStatusHandle, Winsvc.SERVICE_STATUS serviceStatus);

  Winsvc.SC_HANDLE CreateService(
      Winsvc.SC_HANDLE scManager,
      String serviceName,
      String displayName,
      int dwDesiredAccess,
      int serviceType,
      int startType,
      int errorControl,
      String binaryPathName,
      String loadOrderGroup,
      IntByReference lpdwTagId,
      String dependencies,
      String serviceStartName,
      String password);

  /**
   * Marks the service for deletion; it is removed once it stops and every handle to it is closed.
   */
  boolean DeleteService(Winsvc.SC_HANDLE serviceHandle);

  /**
   * Pass SERVICE_NO_CHANGE for the int settings and null for strings to keep their current values.
   */
  boolean ChangeServiceConfig(
      Winsvc.SC_HANDLE service,
      int serviceType,
      int startType,
      int errorControl,
      String binaryPathName,
      String loadOrderGroup,
      IntByReference pdwTagId,
      String dependencies,
      String serviceStartName,
      String password,
      String displayName);

  boolean ChangeServiceConfig2(Winsvc.SC_HANDLE service, int infoLevel, WinsvcExt.ChangeServiceConfig2Info info);


  /**
   * The descriptor comes back in memory the system allocates, ready for SetServiceObjectSecurity.
   */
  boolean ConvertStringSecurityDescriptorToSecurityDescriptor(
      String stringSecurityDescriptor,
      int stringSDRevision,
      PointerByReference securityDescriptor,
      IntByReference securityDescriptorSize);

  boolean SetServiceObjectSecurity(
      Winsvc.SC_HANDLE service,
      int securityInfo,
      Pointer lpSecurityDescriptor);

  /**
   * Returns a Windows error code, with zero meaning success, rather than a boolean.
   */
  int SetEntriesInAcl(
      int countOfExplicitEntries,
      AccCtrlExt.EXPLICIT_ACCESS[] listOfExplicitEntries,
      WinNT.ACL oldAcl,
      WinNT.PACLByReference newAcl);

  /**
   * With a buffer that is too small the call fails and writes the size it needs to bytesNeeded.
   */
  boolean QueryServiceConfig(
      Winsvc.SC_HANDLE service,
      WinsvcExt.QUERY_SERVICE_CONFIG serviceConfig,
      int bufSize,
      IntByReference bytesNeeded);
}
