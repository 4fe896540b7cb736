/*
 * Turns two per-service settings into system properties that switch instrumentation JMX logging
 * for a Java service. Keys are prefixed with the base name taken from the environment and are read
 * each time getJvmOptions is called. That option list is the only content this provider
 * contributes: its class path is always empty and its library path is null.
 */
package com.elverel.service.helpers;

import com.elverel.service.ServiceEnvironment;
import com.elverel.tabadmin.configuration.IConfigurationSettings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InstrumentationJavaConfigurationProvider implements IJavaServiceConfigurationProvider {

  private static final Logger LOGGER = LoggerFactory.getLogger(InstrumentationJavaConfigurationProvider.class);

  private final ServiceEnvironment m_env;

  private final IConfigurationSettings m_settings;

  private final String m_baseServiceName;

  public InstrumentationJavaConfigurationProvider(ServiceEnvironment env, IConfigurationSettings settings) {
    m_env = env;
    m_settings = settings;
    m_baseServiceName = env.getBaseName();
  }

  @Override
  public Collection<String> getClassPath() {
    return Collections.emptyList();
  }

  @Override
  public Collection<String> getJvmOptions() {
    return getInstrumentationJavaJMXOptions();
  }

  @Override
  public Collection<String> getLibraryPath() {
    // This returns null rather than an empty list, so code merging provider entries has to skip
    // null, as addAllIfNotNull in JavaServiceConfiguration does.
    return null;
  }

  private List<String> getInstrumentationJavaJMXOptions() {
      List<String> jvmOptions = new ArrayList<>();

      addInstrumentationJMXLoggingOption(jvmOptions);
      addInstrumentationJMXJsonLoggingOption(jvmOptions);

      return jvmOptions;
  }

  private void addInstrumentationJMXLoggingOption(List<String> jvmOptions) {
     LOGGER.debug("Start addInstrumentationJMXLoggingOption!");
     String jmxLoggingFlag = m_settings.getString(m_baseServiceName + ".instrumentation.jmx.logging.enabled");
     // Only the exact strings "true" and "false" produce an option. Any other value, such as
     // "TRUE" or "yes", adds nothing and leaves the property unset.
     if (jmxLoggingFlag != null && !jmxLoggingFlag.isEmpty()) {
        if (jmxLoggingFlag.equals("true")) {
           jvmOptions.add("-DinstrumentationJMXLoggingEnabled=true");
        } else if (jmxLoggingFlag.equals("false")) {
           jvmOptions.add("-DinstrumentationJMXLoggingEnabled=false");
        }
     }     
  }

  private void addInstrumentationJMXJsonLoggingOption(List<String> jvmOptions) {
    LOGGER.debug("Start addInstrumentationJMXJsonLoggingOption!");  
    String jmxJsonLoggingFlag = m_settings.getString(m_baseServiceName + ".instrumentation.jmx.json.logging.enabled");   
    if (jmxJsonLoggingFlag != null && !jmxJsonLoggingFlag.isEmpty()) {
       // Unlike the plain logging flag, only "true" is passed on here; "false" or any other value
       // adds no option.
       if (jmxJsonLoggingFlag.equals("true")) {
          jvmOptions.add("-DinstrumentationJMXJsonLoggingEnabled=true");              
       }   
    }
  }
}
