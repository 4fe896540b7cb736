package com.elverel.jna;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.platform.win32.WinDef;

import java.util.Arrays;
import java.util.List;

/**
 * Structures of the accctrl.h Windows header file.
 */
public interface AccCtrlExt {

  /**
   * identifies the user account, group account, or logon session to which an access control entry applies.
   */
  class TRUSTEE extends Structure {
    public Pointer pMultipleTrustee;
    public int MultipleTrusteeOperation;
    public int TrusteeForm;
    public int TrusteeType;
    public Pointer ptstrName;

    @Override
    protected List<String> getFieldOrder() {
      // JNA lays out native memory in this order. It must match the C struct, so adding or
      // reordering fields breaks the layout.
      return Arrays.asList(new String[] {"pMultipleTrustee", "MultipleTrusteeOperation", "TrusteeForm",
          "TrusteeType", "ptstrName"});
    }
  }

  /**
   * defines access control information for a specified trustee.
   */
  class EXPLICIT_ACCESS extends Structure {
    public WinDef.DWORD grfAccessPermissions;
    public int grfAccessMode;
    public WinDef.DWORD grfInheritance;
    public TRUSTEE Trustee;

    @Override
    protected List<String> getFieldOrder() {
      // Trustee is a Structure field, so JNA embeds it by value, as the C struct does, rather than
      // as a pointer.
      return Arrays.asList(new String[] {"grfAccessPermissions", "grfAccessMode", "grfInheritance", "Trustee"});
    }
  }
}
