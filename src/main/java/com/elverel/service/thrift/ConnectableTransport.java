/*
 * Abstract base joining a Thrift transport with IConnectable, supplying a default configuration
 * and no-op message-size checks so subclasses implement only I/O and connection calls.
 */
package com.elverel.service.thrift;

import org.apache.thrift.TConfiguration;
import org.apache.thrift.transport.TTransport;

/**
 * Represents a connectable thrift transport.
 */
public abstract class ConnectableTransport extends TTransport implements IConnectable {

    @Override
    public TConfiguration getConfiguration() {
        // Each call builds a new default configuration; none is stored.
        return new TConfiguration();
    }

    @Override
    public void updateKnownMessageSize(long size) {
    }

    @Override
    public void checkReadBytesAvailable(long numBytes) {
    }
}
