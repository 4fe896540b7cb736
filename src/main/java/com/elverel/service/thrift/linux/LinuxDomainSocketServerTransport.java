/*
 * Serves Thrift connections over a Unix domain socket bound to a filesystem path. The constructor
 * checks the path and shortens it if too long, then listen() removes any leftover socket file and
 * binds a fresh server channel. accept() then hands back a LinuxDomainSocketTransport per client,
 * and close() closes the channel and unlinks the file. m_channel is assigned only in listen(), so
 * listen() must run before accept(), close() or interrupt(). interrupt() wakes a pending accept by
 * connecting and dropping a throwaway client, then closes.
 */
package com.elverel.service.thrift.linux;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.sun.jna.Platform;
import com.elverel.service.lineprocessorsink.LoggerSinkProcessor;
import com.elverel.service.TabProcessRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Duration;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import jnr.posix.POSIX;
import jnr.posix.POSIXFactory;
import jnr.unixsocket.UnixServerSocketChannel;
import jnr.unixsocket.UnixSocketAddress;
import jnr.unixsocket.UnixSocketChannel;

import org.apache.thrift.transport.TServerTransport;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of <code>org.apache.thrift.transport.TServerTransport</code> for Linux domain sockets.
 */
public class LinuxDomainSocketServerTransport extends TServerTransport {

  private static final Logger LOGGER = LoggerFactory.getLogger(LinuxDomainSocketServerTransport.class);
  /**
   * Null on any other platform, so the unlink in deleteSocketFileIfExists relies on running under
   * Linux.
   */
  private static final POSIX S_POSIX = Platform.isLinux() ? POSIXFactory.getPOSIX() : null;

  private String m_transportName;
  private UnixServerSocketChannel m_channel;

  protected LinuxDomainSocketServerTransport(String transportName) {
    // Null or empty names are rejected first. A 120-character name then becomes its first 98
    // characters plus a dash and 8 hex digits of its hash, 107 characters in all.
    Preconditions.checkArgument(!Strings.isNullOrEmpty(transportName));
    transportName = LinuxDomainSocketTransport.enforceDomainSocketLength(transportName);
    m_transportName = transportName;
  }

  /**
   * Creates a new instance of <code>LinuxDomainSocketServerTransport</code>.
   *
   * @return The new instance
   */
  public static LinuxDomainSocketServerTransport newInstance(String transportName) {
    return new LinuxDomainSocketServerTransport(transportName);
  }

  /**
   * Accepts incoming connections on the socket and returns
   * a transport that wraps the connected channel.
   */
  @Override
  public TTransport accept() throws TTransportException {
    LOGGER.trace("Awaiting client connection.");
    UnixSocketChannel connectedChannel;
    try {
      // Waits for a client to connect; an IOException here is rethrown as a TTransportException.
      connectedChannel = m_channel.accept();
      LOGGER.trace("Client connection accepted on channel " + connectedChannel);
    } catch (IOException e) {
      throw new TTransportException("Error accepting a new connection ", e);
    }

    // Each client gets its own transport, and the server channel stays bound for further accepts.
    return new LinuxDomainSocketTransport(connectedChannel);
  }

  /**
   * Closes the transport and deletes the underlying socket file.
   */
  @Override
  public void close() {
    LOGGER.trace("Closing Thrift server transport. Channel: " + m_channel);
    try {
      // If closing throws, the socket file is not unlinked and only a warning is logged.
      m_channel.close();
      deleteSocketFileIfExists();
    } catch (IOException e) {
      LOGGER.warn("Exception while closing the domain socket channel.", e);
    }
  }

  /**
   * Opens the transport and begins listening for any incoming connection.
   * Deletes the socket file, if it exists.
   */
  @Override
  public void listen()
    throws TTransportException {
    File socketFile = new File(m_transportName);
    UnixSocketAddress address = new UnixSocketAddress(socketFile);
    LOGGER.trace("Starting to listen for incoming connections on " + address);
    try {
      // The old file must go first, because binding to a path that already exists as a file fails.
      deleteSocketFileIfExists();
      m_channel = UnixServerSocketChannel.open();
      // Binding creates the socket file, so the permissions logged next are those of the new file.
      m_channel.socket().bind(address);
      logSocketPermissionDetails();
    } catch (IOException e) {
      throw new TTransportException("Error establishing domain socket channel.", e);
    }
  }

  /**
   * Interrupts a currently listening server.
   */
  @Override
  public void interrupt() {
    LOGGER.debug("Interrupting the domain socket server transport.");
    // Connecting as a client is what returns a thread blocked in accept(); the connection is
    // closed at once.
    LinuxDomainSocketTransport tempTransport = new LinuxDomainSocketTransport(m_transportName);
    try {
      tempTransport.open();
      tempTransport.close();
    } catch (TTransportException e) {
      // A failed connect is only logged, and close() still runs afterwards.
      LOGGER.warn("Exception while interrupting server transport.");
    }

    // Assuming that the thrift server catches the exception thrown when the socket is closed
    // and exits.
    close();
  }

  /**
   * Removal goes through POSIX unlink, and a failure is logged with errno rather than thrown, so
   * listen() goes on to bind.
   */
  private void deleteSocketFileIfExists() throws IOException {
    Path socketFilePath = Paths.get(m_transportName);
    if(Files.exists(socketFilePath)) {
      LOGGER.debug("Socket file {} exists. Trying to delete.", m_transportName);
      logSocketPermissionDetails();
      if (S_POSIX.unlink(m_transportName) == -1) {
        LOGGER.warn("Failed to delete existing socket file. errno {}.", S_POSIX.errno());
      }
    }
  }

  /**
   * Needs the socket file to exist, so it only makes sense after listen(). Where the filesystem
   * has no POSIX view it changes nothing and only logs.
   */
  protected void setTransportWorldAccessible() throws TTransportException {
    PosixFileAttributeView posixView =
      Files.getFileAttributeView(Paths.get(m_transportName), PosixFileAttributeView.class);
    if (posixView != null) {
      try {
        // This string is mode 0777: read, write and execute for owner, group and others.
        posixView.setPermissions(PosixFilePermissions.fromString("rwxrwxrwx"));
      } catch (IOException exc) {
        throw new TTransportException("Failed to set posix 0777 perms on login transport", exc);
      }
    }
    logSocketPermissionDetails();
  }

  /**
   * Diagnostic only: at debug level it logs the process user, the socket file's owner, group and
   * permission string, and pgrep's listing of matching processes. Any of the caught exceptions,
   * such as a missing file, is logged and swallowed.
   */
  private void logSocketPermissionDetails() {
    try {
      LoggerSinkProcessor cmdOutput = new LoggerSinkProcessor(LOGGER);
      LOGGER.debug("Process user name: {}", System.getProperty("user.name"));
      PosixFileAttributes attrs =
        Files.getFileAttributeView(Paths.get(m_transportName), PosixFileAttributeView.class).readAttributes();
      LOGGER.debug("{} owner: {}, group {}, permissions {}",
        m_transportName,
        attrs.owner().getName(),
        attrs.group().getName(),
        PosixFilePermissions.toString(attrs.permissions()));
      // pgrep's output lines are passed to cmdOutput, which wraps LOGGER, and the run is capped at
      // three seconds.
      TabProcessRunner.newInstance()
        .withCommands(new String[]{"/usr/bin/pgrep", "-a", "-f", "tabsvc_0"})
        .withLineProcessor(cmdOutput)
        .execute(Duration.ofSeconds(3));
    } catch (IOException | TimeoutException | ExecutionException | InterruptedException e) {
      LOGGER.debug("Exception while getting permission details", e);
    }
  }
}
