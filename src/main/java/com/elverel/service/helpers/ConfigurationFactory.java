/*
 * Hands out one shared factory per ServiceEnvironment and builds configuration objects for it. The
 * bootstrap configuration is built inside a MemoizingSupplier from a TabServiceEnvironment derived
 * from the stored environment. getLog4j2ConfigurationDeployer pairs that bootstrap configuration
 * with settings supplied by the caller.
 */
package com.elverel.service.helpers;

import com.elverel.service.ServiceEnvironment;
import com.elverel.service.TabServiceEnvironment;
import com.elverel.tabadmin.configuration.FtlTemplateFileProcessor;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.configuration.builder.BootstrapConfigurationBuilder;
import com.elverel.tabadmin.util.MemoizingSupplier;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Factory for reading different types of configuration from
 * the current installation
 */
public final class ConfigurationFactory {
  /**
   * Entries are keyed by ServiceEnvironment equality and never removed here, so each factory stays
   * for the life of the class.
   */
  private static final ConcurrentHashMap<ServiceEnvironment, ConfigurationFactory> INSTANCES = new ConcurrentHashMap<>();
  
  protected final MemoizingSupplier<IConfigurationSettings> m_bootstrapConfig;
  private final ServiceEnvironment m_serviceEnvironment;
  
  public ConfigurationFactory(final ServiceEnvironment serviceEnvironment) {
    m_serviceEnvironment = serviceEnvironment;
    // The builder runs only when the supplier's get is called, not while the factory is being
    // constructed.
    m_bootstrapConfig = new MemoizingSupplier<>(() -> {
      try {
        return new BootstrapConfigurationBuilder(this.getTabServiceEnvironment()).build();
      } catch (final IOException e) {
        // This wraps in a RuntimeException to keep the get methods from declaring the checked IOException
        throw new RuntimeException(e);
      }
    });
  }

  public static ConfigurationFactory getInstance(ServiceEnvironment serviceEnvironment) {

    // computeIfAbsent on a ConcurrentHashMap creates at most one factory per key even under
    // concurrent calls; the public constructor still allows separate, unshared instances.
    return INSTANCES.computeIfAbsent(serviceEnvironment, env -> new ConfigurationFactory(env));

  }
  
  public MemoizingSupplier<IConfigurationSettings> getBootstrapConfiguration() {
    return m_bootstrapConfig;
  }

  /*
   * ***********************************************
   * Below are the various types of configuration file deployers
   * *************************************************
   */
  
  public Log4j2ConfigurationDeployer getLog4j2ConfigurationDeployer(IConfigurationSettings config) {
    // A new deployer and template processor are created on each call; only the bootstrap
    // configuration comes from the shared supplier, and a failed build surfaces here as a
    // RuntimeException.
    return new Log4j2ConfigurationDeployer(getTabServiceEnvironment(), getBootstrapConfiguration().get(), config,
        new FtlTemplateFileProcessor());
  }
  
  /*
   * ***********************************************
   * Configuration helper utils
   * *************************************************
   */
  
  private TabServiceEnvironment getTabServiceEnvironment() {
    // A new TabServiceEnvironment is created on every call rather than cached.
    return TabServiceEnvironment.newEnvironment(m_serviceEnvironment);
  }
}
