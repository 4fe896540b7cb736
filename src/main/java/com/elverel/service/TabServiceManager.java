/*
 * Thrift client that asks a running TabSvc process to enable, disable, restart, install, uninstall
 * or report on one service directory. newInstance checks its arguments and picks the transport by
 * platform: on Linux a domain socket named by the request name only, elsewhere a duplex transport
 * over both names. The constructor opens that transport, retrying, before any call is made. Each
 * control call sends the directory path as a string and rethrows TException as RuntimeException.
 * Transport names are built from fixed base names plus the manifest's cluster id, and close
 * releases the transport.
 */
package com.elverel.service;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.base.Strings;
import com.sun.jna.Platform;
import com.elverel.service.thrift.DuplexFileTransport;
import com.elverel.service.thrift.linux.LinuxDomainSocketTransport;
import com.elverel.tabsvc.TabSvcService;
import com.elverel.tabsvc.TabSvcServiceStatus;

import java.io.Closeable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TTransport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TabServiceManager implements IServiceManager, Closeable, AutoCloseable {
  private static final String REQUEST_TRANSPORT_NAME_BASE =
      CrossPlatformUtils.formatInputPipeName("tabsvc");
  private static final String RESPONSE_TRANSPORT_NAME_BASE =
      CrossPlatformUtils.formatOutputPipeName("tabsvc");
  private static final Logger LOGGER = LoggerFactory.getLogger(TabServiceManager.class);

  /**
   * Single client over m_transport using the binary protocol; every call in this class goes
   * through it.
   */
  private final TabSvcService.Client m_client;
  private final TTransport m_transport;
  private final Path m_serviceDirectoryPath;

  private TabServiceManager(final Path serviceDirectoryPath, final TTransport transport) {
    m_serviceDirectoryPath = serviceDirectoryPath;
    m_transport = transport;
    TProtocol protocol = new TBinaryProtocol(m_transport);
    m_client = new TabSvcService.Client(protocol);

    LOGGER.info("Opening client transport connection to TabSvc");
    // Retry opening the client transport every 5 seconds, up to 12 times.
    RetryOptions retryOptions = RetryOptions.builder().withRetryIntervalMilliseconds(5000).withMaxRetries(12)
        .build();
    try {
      new RetryWrapper<>(new Callable<Void>() {
        @Override
        public Void call() throws Exception {
         m_transport.open();
         return null;
        }
      }, retryOptions).call();
    } catch(Exception e) {
      LOGGER.error("Could not connect TabServiceManager to the TabSvc service transports", e);
      // When all retries fail the error becomes unchecked, so newInstance throws instead of
      // returning a manager.
      throw new RuntimeException(e);
    }

    LOGGER.info("New TabServiceManager client created with service directory: {}", serviceDirectoryPath);
  }

  public static TabServiceManager newInstance(final Path serviceDirectoryPath, final String serverResponsePipeName,
      final String serverRequestPipeName) {
    checkNotNull(serviceDirectoryPath);
    // Path checks run before any transport is created, so a bad directory fails with
    // IllegalArgumentException without connecting.
    checkArgument(Files.exists(serviceDirectoryPath));
    checkArgument(Files.isDirectory(serviceDirectoryPath));
    checkArgument(!Strings.isNullOrEmpty(serverRequestPipeName));
    checkArgument(!Strings.isNullOrEmpty(serverResponsePipeName));

    // On Linux, one duplex domain socket: the server listens on its request (input) name.
    TTransport transport = Platform.isLinux() ? new LinuxDomainSocketTransport(serverRequestPipeName)
        : DuplexFileTransport.newInstance(serverResponsePipeName, serverRequestPipeName);

    // This call blocks while the constructor retries opening the transport.
    return new TabServiceManager(serviceDirectoryPath, transport);
  }

  @Override
  public void enable() {
    try {
      LOGGER.info("Calling TabSvc: Enabling service {}", m_serviceDirectoryPath);
      // The directory's string form identifies the service; isRunning looks statuses up by the
      // same string.
      m_client.enableService(m_serviceDirectoryPath.toString());
    } catch(TException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public void disable() {
    try {
      LOGGER.info("Calling TabSvc: Disabling service {}", m_serviceDirectoryPath);
      m_client.disableService(m_serviceDirectoryPath.toString());
    } catch(TException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public void restart() {
    try {
      LOGGER.info("Calling TabSvc: Restarting service {}", m_serviceDirectoryPath);
      m_client.restartService(m_serviceDirectoryPath.toString());
    } catch(TException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public void install() {
    try {
      LOGGER.info("Calling TabSvc: Installing service {}", m_serviceDirectoryPath);
      m_client.installService(m_serviceDirectoryPath.toString());
    } catch(TException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public void install(String username, String password) {
    // Only the overload without credentials is supported; this one always throws.
    throw new UnsupportedOperationException("TabServiceManager cannot install services with user defined run-as user");
  }

  @Override
  public void uninstall() {
    try {
      LOGGER.info("Calling TabSvc: Uninstalling service {}", m_serviceDirectoryPath);
      m_client.uninstallService(m_serviceDirectoryPath.toString());
    } catch(TException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public boolean isRunning() {
    // A missing entry and a disabled one both give false, so "running" here means enabled in
    // TabSvc's status map, not a live process.
    TabSvcServiceStatus status = getServiceStatuses().get(m_serviceDirectoryPath.toString());
    return status != null && status.isEnabled();
  }

  public Map<String, TabSvcServiceStatus> getServiceStatuses() {
    try {
      LOGGER.info("Calling TabSvc: Get service statuses");
      return m_client.getServicesStatus();
    } catch(TException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public void close() {
    LOGGER.debug("Closing the TabSvc client transport");
    // After this the client can no longer reach TabSvc.
    m_transport.close();
  }

  private static String getClusterId(final ServiceEnvironment environment) {
    checkNotNull(environment, "Environment was not properly set");
    return environment.getEnvironmentManifest().getClusterId();
  }

  private static String getFullTransportName(final String pipeBaseName, final ServiceEnvironment environment) {
    // A base name "b" and cluster id "c1" give "b_c1"; a null environment fails in getClusterId
    // with its message.
    return String.format("%s_%s", pipeBaseName, getClusterId(environment));
  }

  /**
   * Request and response names differ only in their base name, so both sides must read the same
   * cluster id.
   */
  public static String getRequestTransportName(final ServiceEnvironment environment) {
    return getFullTransportName(REQUEST_TRANSPORT_NAME_BASE, environment);
  }

  public static String getResponseTransportName(final ServiceEnvironment environment) {
    return getFullTransportName(RESPONSE_TRANSPORT_NAME_BASE, environment);
  }
}
