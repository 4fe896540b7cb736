/*
 * Builds a Thrift server transport for the current platform after checking that both names are
 * non-empty. On Windows, two one-way named pipe transports are wrapped in a DuplexTransport, which
 * is then wrapped in a ServerTransport. On any other platform, only the input name is passed on,
 * to a domain socket server transport.
 */
package com.elverel.service.thrift;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.sun.jna.Platform;
import com.elverel.service.thrift.linux.LinuxDomainSocketServerTransport;
import com.elverel.service.thrift.win32.Win32NamedPipeTransport;

import org.apache.thrift.transport.TServerTransport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Thrift server transport factory for creating pipe specific thrift transport
 * implementations.
 */
public class ServerTransportFactory {

    private static final Logger LOGGER = LoggerFactory.getLogger(ServerTransportFactory.class);

    public static TServerTransport newInstance(String inputPipeName, String outputPipeName) throws UnsupportedOperationException {

    	// Both checks run before the platform test, so a null or empty name throws
    	// IllegalArgumentException on every platform.
    	Preconditions.checkArgument(!Strings.isNullOrEmpty(inputPipeName));
    	Preconditions.checkArgument(!Strings.isNullOrEmpty(outputPipeName));

        if (Platform.isWindows())
        {
            return newWin32ServerTransportInstance(inputPipeName, outputPipeName);
        }
        else
        {
            return newLinuxServerTransportInstance(inputPipeName);
        }
    }

    private static TServerTransport newWin32ServerTransportInstance(String inputPipeName, String outputPipeName) {
        LOGGER.debug("Creating win32 pipe server transport. Input: {}, Output: {}",
                inputPipeName, outputPipeName);

        final ConnectableTransport input = new Win32NamedPipeTransport(
                inputPipeName, Win32NamedPipeTransport.PipeDirection.INPUT);

        final ConnectableTransport output = new Win32NamedPipeTransport(
                outputPipeName, Win32NamedPipeTransport.PipeDirection.OUTPUT);

        // The duplex transport reads only from input and writes only from output, and closes and
        // reopens both when a client disconnects.
        final ConnectableTransport transport = DuplexTransport.newInstance(input, output);

        // The returned server's accept hands back this same duplex transport on every call, and
        // close or interrupt disconnect it for good.
        return ServerTransport.newInstance(transport);
    }

    private static TServerTransport newLinuxServerTransportInstance(String inputPipeName) {
        // One duplex domain socket: clients connect to the server's input name.
        LOGGER.debug("Creating Linux domain socket server transport: {}", inputPipeName);
        return LinuxDomainSocketServerTransport.newInstance(inputPipeName);
    }
}
