package com.elverel.jna;

import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.platform.win32.Winsvc;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Extensions to JNA's Winsvc interface
 */
public interface WinsvcExt extends Winsvc {
  // options to pass into Native.loadLibrary calls
  Map OPTIONS = W32APIOptions.UNICODE_OPTIONS;

  /////////////////////////////////////////////////////////////////////////////
  // Control Types (prefaced by SERVICE_CONTROL)
  /////////////////////////////////////////////////////////////////////////////
  int SERVICE_CONTROL_SHUTDOWN = 5;

  /////////////////////////////////////////////////////////////////////////////
  // InfoTypes (used in ChangeServiceConfig2)
  /////////////////////////////////////////////////////////////////////////////
  int SERVICE_CONFIG_DESCRIPTION = 1;
  /**
   * Selects the SERVICE_FAILURE_ACTIONS layout as the ChangeServiceConfig2 info argument. It must
   * stay paired with that structure.
   */
  int SERVICE_CONFIG_FAILURE_ACTIONS   = 2;

  /////////////////////////////////////////////////////////////////////////////
  // Start Types (prefaced by SERVICE_)
  /////////////////////////////////////////////////////////////////////////////
  int SERVICE_AUTO_START = 0x00000002;

  // SERVICE_START_TYPE
  int SERVICE_DEMAND_START = 0x00000003;
  int SERVICE_DISABLED = 0x00000004;

  int SERVICE_ERROR_NORMAL = 0x00000001;
  /**
   * Passed in a ChangeServiceConfig field to leave that setting unchanged. As an unsigned DWORD,
   * -1 is 0xFFFFFFFF.
   */
  int SERVICE_NO_CHANGE = -1;

  /////////////////////////////////////////////////////////////////////////////
  // Service Controler Actions
  /////////////////////////////////////////////////////////////////////////////
  int SC_ACTION_NONE = 0;
  int SC_ACTION_RESTART = 1;

  /**
   * handle to the status information of a service
   */
  class SERVICE_STATUS_HANDLE extends WinNT.HANDLE {
  }

  /**
   * specifies the entry point function for a service. The service control manager uses this entry point when starting the service,
   * passing to the new service control handler function the service arguments sent to the StartService function. A service can specify
   * more than one entry point in the table.
   */
  class SERVICE_TABLE_ENTRY extends Structure {
    public String lpServiceName;
    /**
     * JNA passes a native function pointer for this callback. The Java object must stay strongly
     * referenced while the service control manager may still call it, or it can be garbage
     * collected.
     */
    public SERVICE_MAIN_FUNCTION lpServiceProc;

    /**
     * JNA lays the fields out in exactly this order. The names must match the field names as
     * written, or the structure fails to initialise.
     */
    @Override
    protected List<String> getFieldOrder() {
      return Arrays.asList(new String[]{"lpServiceName", "lpServiceProc"});
    }
  }

  /////////////////////////////////////////////////////////////////////////////
  // Service Info Structures
  /////////////////////////////////////////////////////////////////////////////

  /**
   * base structure type for passing information into ChangeServiceConfig2 API
   */
  abstract class ChangeServiceConfig2Info extends Structure {
  }

  /**
   * represents an action that the service controller can perform.
   */
  class SC_ACTION extends Structure {
    public int Type;
    /**
     * Delay is in milliseconds before the action runs.
     */
    public int Delay;

    @Override
    protected List<String> getFieldOrder() {
      return Arrays.asList(new String[]{"Type", "Delay"});
    }

    // form of the structure used when it is referenced by pointer
    public static class ByReference extends SC_ACTION implements Structure.ByReference {
    }
  }

  /**
   * contains a description of a service.
   */
  class SERVICE_DESCRIPTION extends ChangeServiceConfig2Info {
    public String lpDescription;

    @Override
    protected List<String> getFieldOrder() {
      return Arrays.asList(new String[]{"lpDescription"});
    }
  }

  /**
   * Info block for SERVICE_CONFIG_FAILURE_ACTIONS. Field order and types mirror the native layout,
   * with strings passed as wide strings under the unicode options.
   */
  class SERVICE_FAILURE_ACTIONS extends ChangeServiceConfig2Info {
    /**
     * Seconds without failure after which the failure count goes back to zero.
     */
    public int dwResetPeriod;
    public String lpRebootMsg;
    public String lpCommand;
    /**
     * Must equal the number of SC_ACTION structures laid out back to back from lpsaActions.
     * Structure.toArray on the first element allocates such a contiguous block.
     */
    public int cActions;
    // lpsaActions: if cActions is greater than zero, an array of SC_ACTION structures must be specified.
    //   Otherwise, this parameter must be NULL.
    public SC_ACTION.ByReference lpsaActions;

    @Override
    protected List<String> getFieldOrder() {
      return Arrays.asList(new String[] {"dwResetPeriod", "lpRebootMsg", "lpCommand", "cActions", "lpsaActions"});
    }
  }

  /**
   * service status structure passed by reference, e.g. to QueryServiceStatus
   */
  class SERVICE_STATUS_BY_REFERENCE extends SERVICE_STATUS implements Structure.ByReference {
  }

  /**
   * interface representing the callback function when a handler is registered
   */
  interface HandlerEx extends StdCallLibrary.StdCallCallback {

    /**
     * Handles a control request sent to the service.
     * @param dwControl service control code
     * @param dwEventType dependent on the dwControl value
     * @param lpEventData dependent on the dwControl value
     * @param lpContext context data passed into the RegisterServiceCtrlHandlerEx function
     * @return dependent on the dwControl value
     */
    int callback(
        int dwControl,
        int dwEventType,
        Pointer lpEventData,
        Pointer lpContext);
  }

  /**
   * entry point of a service
   */
  interface SERVICE_MAIN_FUNCTION extends StdCallLibrary.StdCallCallback {

    /**
     * Entry point of a service
     * @param dwNumServicesArgs number of arguments supplied to the service in lpServiceArgVectors
     * @param lpServiceArgVectors pointer to an array of null-terminated strings that represent the service name followed by any arguments
     *                            supplied to the service.
     */
    void callback(int dwNumServicesArgs, Pointer lpServiceArgVectors);
  }

  /**
   * SDDL Revision Macros originally declared in the sddl.h Windows header file.
   */
  int SDDL_REVISION_1 = 1;

  /**
   * SECURITY_INFORMATION constants originally declared in the winnt.h Windows header file.
   */
  int  DACL_SECURITY_INFORMATION = 0x00000004;

  /**
   * contains configuration information for an installed service.
   */
  class QUERY_SERVICE_CONFIG extends Structure {
    public int dwServiceType;
    public int dwStartType;
    public int dwErrorControl;
    public String lpBinaryPathName;
    public String lpLoadOrderGroup;
    public int dwTagId;
    /**
     * This is a list of names each ending in NUL, with an extra NUL at the end. Mapped as String,
     * JNA reads only up to the first NUL, so only the first dependency is seen.
     */
    public String lpDependencies;
    public String lpServiceStartName;
    public String lpDisplayName;

    public QUERY_SERVICE_CONFIG(int size) {
      // JNA Memory rejects a size of zero. Keeping at least one byte lets a size of 0 still build
      // the structure. The string fields point into this same buffer, so it must be as large as
      // the size the API reports.
      super(new Memory(Math.max(size, 1)));
    }

    @Override
    protected List<String> getFieldOrder() {
      return Arrays.asList(new String[] {"dwServiceType", "dwStartType", "dwErrorControl", "lpBinaryPathName",
          "lpLoadOrderGroup", "dwTagId", "lpDependencies", "lpServiceStartName", "lpDisplayName"});
    }
  }
}
