/*
 * Reads the fixed version resource of a Windows file through JNA's Version bindings and turns it
 * into a four-part version string. A first query sizes the native buffer, a second fills it, and a
 * third finds its root block. That block's VS_FIXEDFILEINFO holds the version as two 32-bit words,
 * which are split into four 16-bit parts.
 */
package com.elverel.flexnet.win64;

import com.sun.jna.LastErrorException;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.VerRsrc;
import com.sun.jna.platform.win32.Version;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

public class WindowsFileVersion {

    private static final int MAJOR_VERSION_KEY = 0;
    private static final int MINOR_VERSION_KEY = 1;
    private static final int BUILD_VERSION_KEY = 2;
    private static final int REVISION_VERSION_KEY = 3;

    /**
     * Reads the fixed file version info of a windows executable as major, minor, build and revision.
     */
    private static int[] getFileVersionData(String filePath) {

        //remove any quotes from the file path
        filePath = filePath.replace("\"", "");
        IntByReference dwSize = new IntByReference();
        dwSize.setValue(0);
        int versionLength = Version.INSTANCE.GetFileVersionInfoSize(filePath, dwSize);

        // A size of zero means the file could not be read or has no version resource, and the
        // Windows error code is raised as a LastErrorException.
        if (versionLength <= 0) {
            int winErrorCode = Native.getLastError();
            throw new LastErrorException(winErrorCode);
        }

        byte[] bufferArray = new byte[versionLength];
        Pointer lpData = new Memory(bufferArray.length);

        PointerByReference lplpBuffer = new PointerByReference();
        IntByReference puLen = new IntByReference();
        Version.INSTANCE.GetFileVersionInfo(filePath, 0, versionLength, lpData);

        // The root sub-block "\\" yields a pointer into lpData at the VS_FIXEDFILEINFO, so lpData
        // must stay reachable until read() has copied the structure.
        Version.INSTANCE.VerQueryValue(lpData, "\\", lplpBuffer, puLen);

        VerRsrc.VS_FIXEDFILEINFO lplpBufStructure = new VerRsrc.VS_FIXEDFILEINFO(lplpBuffer.getValue());
        lplpBufStructure.read();

        // The high 16 bits of the MS word give major and the low bits give minor, and the LS word
        // gives build and revision the same way; for example, MS 0x000B000E gives 11 and 14.
        int majorVersion = lplpBufStructure.dwFileVersionMS.intValue() >> 16;
        int minorVersion = lplpBufStructure.dwFileVersionMS.intValue() & 0xffff;
        int buildVersion = lplpBufStructure.dwFileVersionLS.intValue() >> 16;
        int revisionId = lplpBufStructure.dwFileVersionLS.intValue() & 0xffff;

        return new int[] { majorVersion, minorVersion, buildVersion, revisionId };
    }

    /**
     * Returns a string describing the version number of a windows executable.
     * @throws LastErrorException if the version number is unable to be obtained.
     */
    public static String getFileVersion(String path) {
        int[] versions = getFileVersionData(path);
        return "Version: " + versions[MAJOR_VERSION_KEY] + "." +
                versions[MINOR_VERSION_KEY] + "." + versions[BUILD_VERSION_KEY] + "." + versions[REVISION_VERSION_KEY];
    }

}
