package com.elverel.service.thrift.linux;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;

import jnr.unixsocket.Credentials;
import jnr.unixsocket.UnixSocketAddress;
import jnr.unixsocket.UnixSocketChannel;
import jnr.unixsocket.UnixSocketOptions;

import org.apache.thrift.TConfiguration;
import org.apache.thrift.TException;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of <code>org.apache.thrift.transport.TTransport</code> for Linux domain sockets.
 */
public class LinuxDomainSocketTransport extends TTransport {

  private static final Logger LOGGER = LoggerFactory.getLogger(LinuxDomainSocketTransport.class);
  private UnixSocketChannel m_channel;
  private String m_socketPath;

  /**
   * Client-side constructor: only stores the path; open() makes the connection.
   */
  public LinuxDomainSocketTransport(String transportName) {
    Preconditions.checkArgument(!Strings.isNullOrEmpty(transportName));
    transportName = enforceDomainSocketLength(transportName);
    m_socketPath = transportName;
  }

  /**
   * Server-side constructor for an accepted, already connected channel. m_socketPath stays null,
   * so open() never reconnects it.
   */
  public LinuxDomainSocketTransport(UnixSocketChannel channel) {
    m_channel = channel;
  }

  /**
   * Gets the owner user ID of the process at the other end of the connection.
   */
  public int getClientUID()
    throws TException {
    if (m_channel == null) {
      throw new TException("Cannot get client UID without a connected channel.");
    }

    try {
      // SO_PEERCRED reports the credentials the peer process had when it connected.
      Credentials creds = m_channel.getOption(UnixSocketOptions.SO_PEERCRED);
      if (creds == null) {
        throw new TException("Couldn't get SO_PEERCRED from domain socket.");
      }

      return creds.getUid();
    } catch (IOException e) {
      throw new TException(e);
    }
  }

  /**
   * Enforces the 108-byte limit of Linux domain sockets. If the max length is exceeded,
   * truncates the given transport name in order to end up with a name shorter than 108 bytes.
   * @param transportName The given transport name
   * @return The transport name to be used for the domain socket. Same as the input if the
   *   length is acceptable. Otherwise, a truncated version of the given transport name.
   */
  public static String enforceDomainSocketLength(String transportName) {
    // Worked example: a 150-character name keeps its first 98 characters, then "-" and 8 hex
    // digits of its hash. %08x prints a negative hashCode as 8 hex digits too, so the result is
    // always 98 + 1 + 8 = 107 characters.
    if (transportName.length() >= 108) {
      LOGGER.warn("Linux domain socket must be less than 108 bytes: {}", transportName);
      // Tack on a hash of the full name to ensure that substantially different names don't
      // truncate down to the same name after our char limit.
      transportName = String.format("%s-%08x",
        transportName.substring(0, 108 - 10),
        transportName.hashCode());
      LOGGER.warn("New domain socket name: {}", transportName);
      Preconditions.checkArgument(transportName.length() < 108);
    }
    return transportName;
  }

  /**
   * Does nothing.
   */
  @Override
  public void checkReadBytesAvailable(long numBytes) throws TTransportException {
  }

  /**
   * Closes the channel.
   */
  @Override
  public void close() {
    // No-op for a transport that was never opened.
    if (m_channel == null) {
      return;
    }

    try {
      LOGGER.trace("Closing transport on channel {}", m_channel);
      m_channel.close();
    } catch (IOException e) {
      LOGGER.warn("Unable to close UnixSocketChannel.", e);
    }
  }

  /**
   * Checks whether a connected channel is available.
   */
  @Override
  public boolean isOpen() {
    if (m_channel == null) {
      return false;
    }

    // Reports connected, not merely open, so an unconnected channel counts as not open.
    return m_channel.isConnected();
  }

  /**
   * Connects a channel to the given socket path.
   */
  @Override
  public void open()
    throws TTransportException {
    // An existing channel is reused rather than replaced; one that was closed earlier is rejected
    // below with NOT_OPEN.
    if (m_channel == null) {
      UnixSocketAddress address = new UnixSocketAddress(new File(m_socketPath));
      try {
        m_channel = UnixSocketChannel.open(address);
        LOGGER.trace("Opened transport on channel {}", m_channel);
      } catch (IOException e) {
        throw new TTransportException("Error opening socket at '" + m_socketPath + "'.", e);
      }
    }

    if (!m_channel.isOpen()) {
      throw new TTransportException(TTransportException.NOT_OPEN,
        "Unix domain socket channel should be open.");
    }
  }

  /**
   * Reads a message from the channel.
   */
  @Override
  public int read(byte[] buf, int off, int len)
    throws TTransportException {
    if (!m_channel.isOpen()) {
      throw new TTransportException(TTransportException.NOT_OPEN);
    }

    try {
      ByteBuffer result = ByteBuffer.allocate(len);
      // Reads at most len bytes in one call and may return fewer. At end of stream it returns -1,
      // which is passed through without copying.
      int bytesRead = m_channel.read(result);
      if (bytesRead > 0) {
        result.flip();
        result.get(buf, off, bytesRead);
      }

      return bytesRead;
    } catch (IOException e) {
      throw new TTransportException("Error reading bytes from domain socket.", e);
    }
  }

  /**
   * Writes a message to the channel.
   */
  @Override
  public void write(byte[] buf, int off, int len)
    throws TTransportException {
    if (!m_channel.isOpen()) {
      throw new TTransportException(TTransportException.NOT_OPEN);
    }

    // The channel stream blocks until the whole range is written, so no loop is needed here.
    OutputStream stream = Channels.newOutputStream(m_channel);
    try {
      stream.write(buf, off, len);
      stream.flush();
    } catch (IOException e) {
      throw new TTransportException("Error writing bytes to domain socket.", e);
    }
  }

  @Override
  public void updateKnownMessageSize(long size) throws TTransportException {}

  @Override
  public TConfiguration getConfiguration() {
    return null;
  }
}
