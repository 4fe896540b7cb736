package com.elverel.service.thrift;

/**
 * Defines an interface for a connectable transport. A connectable transport
 * may need to have controls over the transport's connectivity in order to
 * maintain operational integrity.
 */
public interface IConnectable {

    /**
     * Indicates whether or not the underlying transport is connected.
     *
     * @return True if the transport is connected, otherwise false.
     */
    boolean isConnected();

    /**
     * Explicitly connects the transport.
     */
    void connect();

    /**
     * Explicitly disconnects the transport.
     */
    void disconnect();

    /**
     * Gets the name of the connectable transport.
     * @return The name of the connectable transport.
     */
    String getName();
}
