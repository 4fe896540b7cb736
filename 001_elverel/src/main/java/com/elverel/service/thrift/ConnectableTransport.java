package com.elverel.service.thrift;

import org.apache.thrift.transport.TTransport;

/**
 * Represents a connectable thrift transport.
 */
public abstract class ConnectableTransport extends TTransport implements IConnectable {
}
