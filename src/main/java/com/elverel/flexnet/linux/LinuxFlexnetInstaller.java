/*
 * Serves as the installer on non-Windows hosts; its constructor ignores the environment, and
 * install and start both return without doing anything.
 */
package com.elverel.flexnet.linux;

import com.elverel.flexnet.IFlexnetInstaller;
import com.elverel.service.ServiceEnvironment;

public class LinuxFlexnetInstaller implements IFlexnetInstaller {

    public LinuxFlexnetInstaller(ServiceEnvironment serviceEnvironment) {
    }

    @Override
    public void install(String runAsUser) {
    }

    @Override
    public void start(String runAsUser) {
    }

}
