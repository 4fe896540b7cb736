/*
 * Builds the JVM options that attach the OpenTelemetry Java agent to a service, driven by settings
 * whose keys are prefixed with the service's base name. isOtelEnabled requires the global
 * otel.enabled switch (default true) and "<base>.otel.enabled" (default false). getJvmOptions then
 * requires the agent jar in the service's profiler directory and, when "<base>.otel.sfdc.enabled"
 * is true, the exporter jar as well, returning an empty list if a required jar is absent. The
 * options are the agent flag, an agent log file, each "<base>.otel" setting with the base prefix
 * removed, and defaults for exporters and sampling; the exporter path adds "<base>.sfdc" settings
 * and their required defaults. Class path and library path contributions are always empty.
 */
package com.elverel.service.helpers;

import com.google.common.base.Strings;
import com.elverel.service.ServiceEnvironment;
import com.elverel.tabadmin.configuration.IConfigurationSettings;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OpenTelemetryJavaConfigurationProvider implements IJavaServiceConfigurationProvider {
    private static final Logger LOGGER = LoggerFactory.getLogger(OpenTelemetryJavaConfigurationProvider.class);

    private static final String PROFILER_DIR = "profiler";
    private static final String POD_NAME_KEY = "pod.name";
    private static final String UNIVERSE_KEY = "pod.universe";
    public static final String DEFAULT_LOG_FILE_SUFFIX = "opentelemetry";
    private static final String SEPERATOR = ".";

    private static final String OTEL_PREFIX_KEY = "otel";
    private static final String SFDC_PREFIX_KEY = "sfdc";

    private static final String OTEL_ENABLED_KEY = OTEL_PREFIX_KEY + SEPERATOR + "enabled";
    private static final String OTEL_SFDC_ENABLED_KEY = OTEL_PREFIX_KEY + SEPERATOR + "sfdc" + SEPERATOR + "enabled";
    private static final String OTEL_LOG_FILE_SUFFIX_KEY = OTEL_PREFIX_KEY + SEPERATOR + "logFileSuffix";
    private static final String OTEL_JAVAAGENT_JAR = "opentelemetry-javaagent.jar";
    public static final double DEFAULT_SAMPLE_RATE = 0.10;
    private static final String OTEL_SFDC_EXPORTER_JAR = "salesforce-opentelemetry-exporter-java.jar";

    private final ServiceEnvironment m_env;
    private final IConfigurationSettings m_settings;
    private final String m_baseServiceName;

    public OpenTelemetryJavaConfigurationProvider(final ServiceEnvironment env, final IConfigurationSettings settings) {
        m_env = env;
        m_settings = settings;
        m_baseServiceName = env.getBaseName();
    }

    public boolean isOtelEnabled() {
        // The global switch defaults to true, so only an explicit false disables OTEL for every
        // service.
        if (!m_settings.getBoolean(OTEL_ENABLED_KEY, true)) {
            LOGGER.debug("All OTEL is explicitly disabled with " + OTEL_ENABLED_KEY + "=false");
            return false;
        }
        // The per-service switch defaults to false, so each service opts in, for example with
        // "svc.otel.enabled=true" for base name "svc".
        if (!m_settings.getBoolean(getConfigNameForService(OTEL_ENABLED_KEY), false)) {
            LOGGER.debug(getConfigNameForService(OTEL_ENABLED_KEY) + " is disabled");
            return false;
        }
        LOGGER.info("OTEL is enabled for {}", m_baseServiceName);
        return true;
    }

    @Override
    public Collection<String> getClassPath() {
        return Collections.emptyList();
    }

    @Override
    public Collection<String> getJvmOptions() {
        if (!isOtelEnabled()) {
            return Collections.emptyList();
        }
        // For example "<serviceDir>/profiler/opentelemetry-javaagent.jar".
        final Path agentJar = m_env.getServiceDir().resolve(PROFILER_DIR).resolve(OTEL_JAVAAGENT_JAR);
        if (!Files.exists(agentJar)) {
            LOGGER.warn("Cannot find OTEL Agent at " + agentJar + ". " + m_baseServiceName + " will not report " +
                    "opentelemetry data.");
            return Collections.emptyList();
        }

        // The sfdc flag is checked only after the agent jar is found; when it is set, a missing
        // exporter jar also yields no options at all.
        if (useSalesforceOptions()) {
            final Path exporterJar = m_env.getServiceDir().resolve(PROFILER_DIR).resolve(OTEL_SFDC_EXPORTER_JAR);
            if (!Files.exists(exporterJar)) {
                LOGGER.warn("Cannot find OTEL Exporter Agent at " + exporterJar + ". " + m_baseServiceName + " will not report " +
                        "opentelemetry data.");
                return Collections.emptyList();
            }
            return getSalesforceJVMOptions(agentJar, exporterJar);
        }

        // Option order is agent, agent log file, then config-driven and default otel settings.
        final List<String> jvmOptions = new ArrayList<>();
        jvmOptions.add("-javaagent:" + agentJar);
        addLogFileJvmOption(jvmOptions);
        addOtelOptions(jvmOptions);

        return jvmOptions;
    }

    private boolean useSalesforceOptions() {
        return m_settings.getBoolean(getConfigNameForService(OTEL_SFDC_ENABLED_KEY), false);
    }

    @Override
    public Collection<String> getLibraryPath() {
        return Collections.emptyList();
    }

    private List<String> getSalesforceJVMOptions(final Path agentJar, final Path exporterJar) {
        final List<String> jvmOptions = new ArrayList<>();
        jvmOptions.add("-javaagent:" + agentJar);
        // This initializer property appears only on the exporter path.
        jvmOptions.add("-Dotel.javaagent.experimental.initializer.jar=" + exporterJar);
        addLogFileJvmOption(jvmOptions);
        addOtelOptions(jvmOptions);
        addSfdcOptions(jvmOptions);
        return jvmOptions;
    }

    /**
     * Get a config value from a key, and throw <code>IllegalStateException</code> when it's not set.
     * Helper method used in the OpenTelemetry enablement.
     *
     * @param settings A non-null <code>IConfigrationSettings</code> instance with the config values required to generate the OpenTelemetry jvm options
     * @param key      The key of the config value to get
     * @return <code>String</code> non-null and non-empty string of <code>key</code>'s config value
     * @throws IllegalStateException if config value does not exist
     */
    String getValueFromConfigOrThrow(final IConfigurationSettings settings, final String key) {
        // A missing key and an empty string both lead to the exception.
        final String value = settings.getString(key);

        if (Strings.isNullOrEmpty(value)) {
            throw new IllegalStateException("The " + key + " config value is not set, but is required for OTEL.");
        }

        return value;
    }

    /**
     * Prefix the configuration setting with the per service name.
     */
    private String getConfigNameForService(final String configName) {
        // For base name "svc" and "otel.enabled" this returns "svc.otel.enabled".
        return m_baseServiceName + SEPERATOR + configName;
    }

    /**
     * Add JVM option to specify the file the agent logs to
     * This will ensure we can collect logs from the profiler without conflating with service logs
     */
    private void addLogFileJvmOption(final List<String> jvmOptions) {
        String logFileSuffix = m_settings.getString(getConfigNameForService(OTEL_LOG_FILE_SUFFIX_KEY));
        // An empty suffix setting counts as unset, the same as a missing one.
        if (StringUtils.isEmpty(logFileSuffix)) {
            logFileSuffix = DEFAULT_LOG_FILE_SUFFIX;
        }
        // Base "svc" with no suffix set gives "<logDir>/svc_opentelemetry.log".
        final Path logFilePath = m_env.getLogDir().resolve(m_baseServiceName + "_" + logFileSuffix + ".log");
        jvmOptions.add("-Dio.opentelemetry.javaagent.slf4j.simpleLogger.logFile=" + logFilePath);
    }

    /**
     * Add all otel configuration from the app to the JVM options list.
     */
    private void addOtelOptions(final List<String> jvmOptions) {
        final Set<String> optionsFromConfig = new HashSet<>();
        // The prefix "svc.otel" has no trailing separator, so keys such as "svc.otel.enabled",
        // "svc.otel.sfdc.enabled" and "svc.otel.logFileSuffix" also match and are passed on as -D
        // options.
        m_settings.keySet().stream()
                .filter(StringUtils::isNotEmpty)
                .filter(key -> key.startsWith(m_baseServiceName + SEPERATOR + OTEL_PREFIX_KEY))
                .forEach(key -> {
                    final String value = m_settings.getString(key);
                    // Key "svc.otel.traces.exporter" with value "otlp" becomes
                    // "-Dotel.traces.exporter=otlp", and its stripped name is recorded so the
                    // matching default is skipped.
                    final String otelJvmOptionName = StringUtils.removeStart(key, m_baseServiceName + SEPERATOR);
                    jvmOptions.add("-D" + otelJvmOptionName + "=" + value);
                    optionsFromConfig.add(otelJvmOptionName);
                });

        // Defaults are appended after the configured options and only for names the config did not
        // supply.
        addDefaultOtelOptions(optionsFromConfig, jvmOptions);
    }

    /**
     * Add all otel configuration defaults that weren't in the config
     */
    private void addDefaultOtelOptions(final Set<String> optionsFromConfig, final List<String> jvmOptions) {
        // Exporters default to none unless set in the config.
        if (!optionsFromConfig.contains("otel.metrics.exporter")) {
            // Metrics and traces exporters are set to none unless the service's config names them.
            jvmOptions.add("-Dotel.metrics.exporter=none");
        }
        if (!optionsFromConfig.contains("otel.traces.exporter")) {
            jvmOptions.add("-Dotel.traces.exporter=none");
        }
        // We use 10% as a default sampling rate
        if (!optionsFromConfig.contains("otel.traces.sampler.arg")) {
            // The double concatenates as "0.1", giving "-Dotel.traces.sampler.arg=0.1".
            jvmOptions.add("-Dotel.traces.sampler.arg=" + DEFAULT_SAMPLE_RATE);
        }
    }

    /**
     * Add all sfdc configuration from the app to the JVM options list.
     */
    private void addSfdcOptions(final List<String> jvmOptions) {
        final Set<String> optionsFromConfig = new HashSet<>();
        m_settings.keySet().stream()
                .filter(StringUtils::isNotEmpty)
                .filter(key -> key.startsWith(m_baseServiceName + SEPERATOR + SFDC_PREFIX_KEY))
                .forEach(key -> {
                    final String value = m_settings.getString(key);
                    final String sfdcJvmOptionName = StringUtils.removeStart(key, m_baseServiceName + SEPERATOR);
                    jvmOptions.add("-D" + sfdcJvmOptionName + "=" + value);
                    optionsFromConfig.add(sfdcJvmOptionName);
                });
        // Required sfdc values are filled in after the configured ones, so config entries always
        // take precedence.
        addDefaultSfdcOptions(optionsFromConfig, jvmOptions);
    }

    /**
     * When using saleforce exporter, these configs are mandatory
     * Set if these configs are not in user configuration
     */
    private void addDefaultSfdcOptions(final Set<String> optionsFromConfig, final List<String> jvmOptions) {
        if (!optionsFromConfig.contains("sfdc.datacenter")) {
            // pod.name supplies both the datacenter and the pod value. If it or pod.universe is
            // unset and the matching sfdc option was not configured, IllegalStateException
            // propagates out of getJvmOptions.
            final String datacentre = getValueFromConfigOrThrow(m_settings, POD_NAME_KEY);
            jvmOptions.add("-Dsfdc.datacenter=" + datacentre);
        }
        if (!optionsFromConfig.contains("sfdc.env")) {
            final String env = getValueFromConfigOrThrow(m_settings, UNIVERSE_KEY);
            jvmOptions.add("-Dsfdc.env=" + env);
        }
        if (!optionsFromConfig.contains("sfdc.pod")) {
            final String pod = getValueFromConfigOrThrow(m_settings, POD_NAME_KEY);
            jvmOptions.add("-Dsfdc.pod=" + pod);
        }
        if (!optionsFromConfig.contains("sfdc.service.name")) {
            // Without an explicit sfdc.service.name, the service's base name is used.
            jvmOptions.add("-Dsfdc.service.name=" + m_baseServiceName);
        }
    }
}
