/*
 * Picks an installer by operating system: on Windows, as JNA's Platform reports it, the Windows
 * installer; on any other platform, the Linux one.
 */
package com.elverel.flexnet;

import com.sun.jna.Platform;
import com.elverel.flexnet.linux.LinuxFlexnetInstaller;
import com.elverel.flexnet.win64.WindowsFlexnetInstaller;
import com.elverel.service.ServiceEnvironment;

public class FlexNetInstallerFactory {

    public static IFlexnetInstaller getFlexNetInstaller(ServiceEnvironment se) {
        if (Platform.isWindows()) {
            return new WindowsFlexnetInstaller(se);
        } else {
            return new LinuxFlexnetInstaller(se);
        }
    }

}
