/*
 * Answers the status query of one service instance on the local node. getServiceStatus takes the
 * manifest's status query and turns its class into a type name with getTypeName. newMonitor maps
 * that name to a monitor aimed at localhost and at the instance's primary port from ports.yml, and
 * an unknown type yields an unavailable status instead of a monitor. Tomcat containers also read
 * workgroup.yml for microservice names and manager credentials, and the license service is checked
 * with lmstat and the service manager. Each call builds a new monitor and reads these files again
 * whenever it needs them.
 */
package com.elverel.tabadmin.status;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.google.common.base.Preconditions;
import com.elverel.service.ServiceEnvironment;
import com.elverel.service.ServiceInstanceStatus;
import com.elverel.service.ServiceManagerFactory;
import com.elverel.service.ServiceProcessStatus;
import com.elverel.service.Services;
import com.elverel.service.status.ActiveMQStatusFactory;
import com.elverel.service.status.ActiveMQStatusMonitor;
import com.elverel.service.status.BackgrounderStatusFactory;
import com.elverel.service.status.BackgrounderStatusMonitor;
import com.elverel.service.status.CacheServerStatusFactory;
import com.elverel.service.status.CacheServerStatusMonitor;
import com.elverel.service.status.ElasticServerStatusFactory;
import com.elverel.service.status.ElasticServerStatusMonitor;
import com.elverel.service.status.HttpMicroserviceStatusFactory;
import com.elverel.service.status.HttpRestStatusFactory;
import com.elverel.service.status.HttpStatusFactory;
import com.elverel.service.status.HttpStatusMonitor;
import com.elverel.service.status.HttpStatusQueryDataType;
import com.elverel.service.status.IStatusMonitor;
import com.elverel.service.status.IndexAndSearchServerStatusFactory;
import com.elverel.service.status.IndexAndSearchServerStatusMonitor;
import com.elverel.service.status.LicenseStatusFactory;
import com.elverel.service.status.LicenseStatusMonitor;
import com.elverel.service.status.NonInteractiveStatusQueryDataType;
import com.elverel.service.status.SearchServerStatusFactory;
import com.elverel.service.status.SearchServerStatusMonitor;
import com.elverel.service.status.ServiceInstanceStatusBuilder;
import com.elverel.service.status.StatusQueryDataType;
import com.elverel.service.status.TcpStatusFactory;
import com.elverel.service.status.TcpStatusMonitor;
import com.elverel.service.status.ZooKeeperStatusFactory;
import com.elverel.service.status.ZooKeeperStatusMonitor;
import com.elverel.service.status.rest.ServiceState;
import com.elverel.service.status.rest.ServiceStatusResponse;
import com.elverel.tabadmin.util.YamlFile;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.http.client.methods.RequestBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Queries the status of a service with the check that the status query of its manifest names,
 * on the primary port that its ports file gives.
 */
public final class StatusServiceByConfiguration {
    private static final Logger s_logger = LoggerFactory.getLogger(StatusServiceByConfiguration.class);

    // The control app queries the instance of its own node.
    private static final String HOST = "localhost";
    /**
     * Passed to the HTTP, backgrounder, TCP and cache server monitors; the other monitors are
     * built without it.
     */
    private static final int TIMEOUT_MS = 5000;
    /**
     * ControlAppPortsHelper writes a file of the same name; the <instanceName>.primary.port key is
     * read from it.
     */
    private static final String PORTS_FILE = "ports.yml";
    private static final String WORKGROUP_FILE = "workgroup.yml";
    private static final String LICENSE_FILE = "tableau.lic";
    /**
     * Default path of Tomcat Manager's text list command, used when the query gives no path.
     */
    private static final String TOMCAT_MANAGER_PATH = "/manager/text/list";

    private StatusServiceByConfiguration() {
    }

    public static ServiceInstanceStatus getServiceStatus(ServiceEnvironment serviceEnvironment) {
        StatusQueryDataType query = serviceEnvironment.getManifest().getStatusQuery();
        String type = getTypeName(query);
        s_logger.debug("Querying the status of {} with its {} status query", serviceEnvironment.getUniqueName(), type);
        IStatusMonitor<ServiceInstanceStatus> monitor;
        try {
            // An IOException here comes from reading ports.yml or workgroup.yml, or from building
            // a URL, and is rethrown unchecked.
            monitor = newMonitor(serviceEnvironment, type, query);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // A missing query gives the type (none), which, like any other unmatched name, reaches the
        // default case and leaves the monitor null.
        if (monitor == null) {
            return ServiceInstanceStatusBuilder.newInstance()
                    .withProcessStatus(ServiceProcessStatus.STATUS_UNAVAILABLE)
                    .withDetailMessage("No status check for status query type " + type)
                    .build();
        }
        return monitor.getStatus();
    }

    private static IStatusMonitor<ServiceInstanceStatus> newMonitor(ServiceEnvironment env, String type,
                                                                    StatusQueryDataType query) throws IOException {
        // The case labels are the names that getTypeName returns, which come from the JsonSubTypes
        // annotation on StatusQueryDataType.
        switch (type) {
            case "http": {
                HttpStatusQueryDataType httpQuery = (HttpStatusQueryDataType) query;
                HttpStatusMonitor<ServiceInstanceStatus> monitor =
                        new HttpStatusMonitor<>(new HttpStatusFactory(), getUrl(env, httpQuery), TIMEOUT_MS);
                // The request builder is replaced only when the query asks for GET; otherwise the
                // monitor keeps its own default.
                if (httpQuery.getUseGetVerb()) {
                    monitor.setRequestBuilderFactory(RequestBuilder::get);
                }
                monitor.setShouldAddHttpHostHeader(httpQuery.getAddHttpHostHeader());
                return monitor;
            }
            case "httpwithdependencies": {
                HttpStatusMonitor<Optional<ServiceStatusResponse>> monitor = new HttpStatusMonitor<>(
                        new HttpRestStatusFactory(), getUrl(env, (HttpStatusQueryDataType) query), TIMEOUT_MS);
                monitor.setRequestBuilderFactory(RequestBuilder::get);
                // Wraps the REST monitor so that its optional response becomes a
                // ServiceInstanceStatus through toStatus.
                return () -> toStatus(monitor.getStatus());
            }
            // Both types share the Tomcat Manager check; only a noninteractive query can change
            // its protocol and path.
            case "tomcatcontainer":
            case "noninteractive":
                return newTomcatManagerMonitor(env, query);
            case "backgrounder":
                return new BackgrounderStatusMonitor<>(new BackgrounderStatusFactory(),
                                                       getUrl(env, (HttpStatusQueryDataType) query), TIMEOUT_MS);
            case "tcp":
                // These monitors take the host and port directly, so of the files only ports.yml
                // is read, for the primary port.
                return new TcpStatusMonitor<>(new TcpStatusFactory(), HOST, getPrimaryPort(env), TIMEOUT_MS);
            case "zookeeper":
                return new ZooKeeperStatusMonitor<>(new ZooKeeperStatusFactory(), HOST, getPrimaryPort(env), null);
            case "cacheserver":
                return new CacheServerStatusMonitor<>(new CacheServerStatusFactory(), getPrimaryPort(env), TIMEOUT_MS, null);
            case "activemq":
                return new ActiveMQStatusMonitor<>(new ActiveMQStatusFactory(), HOST, getPrimaryPort(env));
            case "elasticserver":
                return new ElasticServerStatusMonitor<>(new ElasticServerStatusFactory(), HOST, getPrimaryPort(env),
                                                        null, null, null, false);
            case "indexandsearchserver":
                return new IndexAndSearchServerStatusMonitor<>(new IndexAndSearchServerStatusFactory(), HOST,
                                                               getPrimaryPort(env), null, null, null, false);
            case "searchserver":
                return new SearchServerStatusMonitor<>(new SearchServerStatusFactory(), HOST, getPrimaryPort(env));
            case "licenseservice":
                // lmstat ships in the service's bin directory; the licence file is the one the licensing
                // configuration deploys into the config directory. Whether the licence server runs is lmstat's answer,
                // whether the service runs its service manager's.
                return new LicenseStatusMonitor<>(new LicenseStatusFactory(), () -> ServiceManagerFactory.newInstance(env).isRunning(),
                        env.getServiceDir().resolve("bin").resolve("lmstat" + Services.getExecutableFileExtension()).toString(),
                        env.getConfigDir().resolve(LICENSE_FILE).toString());
            default:
                return null;
        }
    }

    /**
     * Tomcat Manager's list of the container's applications: the microservices are the
     * {@code <baseName>.microservices.<managerName>: <microservice>} settings, the manager's user the
     * {@code tomcat.manager.username/password} settings of the service's workgroup.yml.
     */
    private static IStatusMonitor<ServiceInstanceStatus> newTomcatManagerMonitor(ServiceEnvironment env,
                                                                                StatusQueryDataType query) throws IOException {
        String protocol = "http";
        String path = TOMCAT_MANAGER_PATH;
        if (query instanceof NonInteractiveStatusQueryDataType) {
            NonInteractiveStatusQueryDataType nonInteractiveQuery = (NonInteractiveStatusQueryDataType) query;
            // Protocol and path each fall back to their defaults separately when the query leaves
            // them null.
            protocol = nonInteractiveQuery.getProtocol() == null ? protocol : nonInteractiveQuery.getProtocol().name();
            path = nonInteractiveQuery.getPath() == null ? path : nonInteractiveQuery.getPath();
        }
        Map<String, Object> settings = YamlFile.loadWithNumbersAsLong(env.getConfigDir().resolve(WORKGROUP_FILE));
        String prefix = env.getBaseName() + ".microservices.";
        Map<String, String> microservices = new HashMap<>();
        settings.forEach((key, value) -> {
            if (key.startsWith(prefix)) {
                // With base name svc, the setting svc.microservices.auth: authsvc adds auth mapped
                // to authsvc; values are turned into strings, so a number 12 becomes "12".
                microservices.put(key.substring(prefix.length()), String.valueOf(value));
            }
        });
        HttpStatusMonitor<ServiceInstanceStatus> monitor = new HttpStatusMonitor<>(
                new HttpMicroserviceStatusFactory(microservices),
                new URL(protocol, HOST, getPrimaryPort(env), path), TIMEOUT_MS);
        monitor.setRequestBuilderFactory(RequestBuilder::get);
        // Basic auth is set only when a username setting exists, as the username and the password
        // joined with a colon.
        if (settings.get("tomcat.manager.username") != null) {
            monitor.setBasicAuthString(settings.get("tomcat.manager.username") + ":" + settings.get("tomcat.manager.password"));
        }
        return monitor;
    }

    private static ServiceInstanceStatus toStatus(Optional<ServiceStatusResponse> response) {
        // An empty response or any state other than UP counts as DOWN.
        boolean up = response.map(r -> r.getStatus() == ServiceState.UP).orElse(false);
        return ServiceInstanceStatusBuilder.newInstance()
                .withProcessStatus(up ? ServiceProcessStatus.ACTIVE : ServiceProcessStatus.DOWN)
                .build();
    }

    private static URL getUrl(ServiceEnvironment env, HttpStatusQueryDataType query) throws IOException {
        // The defaults are http and /; the protocol is the enum constant's name, which URL
        // lowercases, so HTTPS works.
        String protocol = query.getProtocol() == null ? "http" : query.getProtocol().name();
        String path = query.getPath() == null ? "/" : query.getPath();
        return new URL(protocol, HOST, getPrimaryPort(env), path);
    }

    /**
     * The primary port of the instance in the ports file, {@code <instanceName>.primary.port}.
     */
    private static int getPrimaryPort(ServiceEnvironment env) throws IOException {
        String key = env.getInstanceName() + ".primary.port";
        // YAML integers load as Long, so a stored 8080 becomes 8080L, prints as 8080 and is parsed
        // back to the int 8080. A missing key fails the checkState with an IllegalStateException
        // that names the key.
        Object port = YamlFile.loadWithNumbersAsLong(env.getConfigDir().resolve(PORTS_FILE)).get(key);
        Preconditions.checkState(port != null, "No %s in %s", key, PORTS_FILE);
        return Integer.parseInt(port.toString());
    }

    private static String getTypeName(StatusQueryDataType query) {
        if (query == null) {
            return "(none)";
        }
        for (JsonSubTypes.Type type : StatusQueryDataType.class.getAnnotation(JsonSubTypes.class).value()) {
            // Matches only the exact class; any other class falls back to its simple class name.
            if (type.value() == query.getClass()) {
                return type.name();
            }
        }
        return query.getClass().getSimpleName();
    }
}
