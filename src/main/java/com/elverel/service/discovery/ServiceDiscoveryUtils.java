/*
 * Turns discovery data into flat maps keyed by dotted strings that all begin with "discovery.".
 * The multimap overloads merge three views of one instance map: every instance under the cluster
 * prefix, only the instances on the given host under the local prefix, and a per-host list of
 * services under the hosts prefix. The registration overload writes one registration under its own
 * prefix. Instances and hosts get positional key segments ("instance0", "node0"), and the matching
 * name lists let a reader walk them by index. The equivalence methods only delegate.
 */
package com.elverel.service.discovery;

import com.google.common.base.Preconditions;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.SetMultimap;
import com.tableau.service.discovery.ServiceInstanceInfo;
import com.tableau.service.discovery.ServiceSharedInfo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Static helpers for flattening {@linkplain ServiceInstanceInfo} and {@linkplain ServiceRegistrationInfo}
 * into flat property maps, e.g. for passage through the spring environment.
 */
public final class ServiceDiscoveryUtils {

    /**
     * Every key built in this class starts with this root, so consumers can select all of these
     * properties by one prefix.
     */
    public static final String FLAT_PREFIX = "discovery.";
    private static final String REGINFO_PREFIX = FLAT_PREFIX + "registration.";
    private static final String LOCAL_PREFIX = FLAT_PREFIX + "local.";
    private static final String CLUSTER_PREFIX = FLAT_PREFIX + "cluster.";
    private static final String HOSTS_PREFIX = FLAT_PREFIX + "hosts.";

    /** Flattens the given map of instance info into a format suitable for posting into the
     * spring IOC container environment. */
    public static Map<String, Object> flatten(final ListMultimap<String, ServiceInstanceInfo> instanceInfo,
                                              final String host,
                                              final Comparator<String> hostOrderer) {
        Preconditions.checkArgument(instanceInfo != null, "instanceInfo is null");
        Preconditions.checkArgument(host != null, "host is null");

        Map<String, Object> result = new HashMap<>();
        // The three maps use disjoint prefixes, so the order of these putAll calls never lets one
        // overwrite another's keys.
        result.putAll(flattenWithPrefix(instanceInfo, CLUSTER_PREFIX, hostOrderer));
        result.putAll(flattenLocalInfo(instanceInfo, host));
        result.putAll(flattenHostInfo(instanceInfo, hostOrderer));
        return result;
    }


    public static Map<String, Object> flatten(final ListMultimap<String, ServiceInstanceInfo> instanceInfo, String host) {
        // With no orderer, instances keep the multimap's order and hosts keep the order in which
        // they were first seen.
        return flatten(instanceInfo, host, null);
    }


    /** Flattens the given registration info into a property map. */
    public static Map<String, Object> flatten(final ServiceRegistrationInfo registrationInfo) {
        Preconditions.checkArgument(registrationInfo != null, "registrationInfo is null");
        Map<String, Object> res = new HashMap<>();
        res.put(REGINFO_PREFIX + "service", registrationInfo.getService());
        res.put(REGINFO_PREFIX + "host", registrationInfo.getHost());
        // The port list is copied, and each port is stored as its string form, so a port 8080
        // becomes the value "8080".
        res.put(REGINFO_PREFIX + "ports", new ArrayList<>(registrationInfo.getPortTypes()));

        String portPrefix = REGINFO_PREFIX + "port.";
        for (String portType : registrationInfo.getPortTypes()) {
            res.put(portPrefix + portType, "" + registrationInfo.getPort(portType));
        }

        return res;
    }

    private static Map<String, Object> flattenLocalInfo(final ListMultimap<String, ServiceInstanceInfo> instanceInfo,
                                                        final String host) {
        ListMultimap<String, ServiceInstanceInfo> localInstanceInfo = ArrayListMultimap.create();
        // Keeps only instances whose host string equals the given host exactly; they are then
        // flattened with no orderer, so local entries keep the multimap's order.
        instanceInfo.entries().stream()
                    .filter( entry -> entry.getValue().getHost().equals(host))
                    .forEach( entry -> localInstanceInfo.put(entry.getKey(), entry.getValue()));
        return flattenWithPrefix(localInstanceInfo, LOCAL_PREFIX, null);
    }

    private static Map<String, Object> flattenWithPrefix(final ListMultimap<String, ServiceInstanceInfo> instanceInfo,
                                                         final String prefix,
                                                         final Comparator<String> hostOrderer) {
        Map<String, Object> result = new HashMap<>();
        // The services list follows keySet order and names the service segment used by every key
        // below it.
        result.put(prefix + "services", new ArrayList<>(instanceInfo.keySet()));

        for (String service : instanceInfo.keySet()) {
            String servicePrefix = prefix + service + ".";
            // The copy lets the sort below reorder instances without touching the caller's
            // multimap view.
            List<ServiceInstanceInfo> instances = new ArrayList<>(instanceInfo.get(service));
            // order the data
            if (hostOrderer != null) {
                // Instances are ordered by host only; with a natural-order comparator, instances
                // on hosts "b" and "a" become instance0 on "a" and instance1 on "b".
                instances.sort((left, right) -> hostOrderer.compare(left.getHost(), right.getHost()));
            }

            Map<String, ServiceInstanceInfo> mapping = new LinkedHashMap<>();
            AtomicInteger count = new AtomicInteger();
            // The counter restarts at zero for each service, and the AtomicInteger is used only so
            // the lambda can increment it; the LinkedHashMap keeps the instanceN keys in sorted
            // order.
            instances.forEach( instance -> mapping.put("instance" + count.getAndIncrement(), instance));
            result.put(servicePrefix + "instances", new ArrayList<>(mapping.keySet()));

            for (Map.Entry<String, ServiceInstanceInfo> entry : mapping.entrySet()) {
                ServiceInstanceInfo instance = entry.getValue();
                String instancePrefix = servicePrefix + entry.getKey() + ".";

                // Keys take the form prefix + service + "." + instanceN + "." + field, e.g.
                // "discovery.cluster.web.instance0.host".
                result.put(instancePrefix + "instanceId", instance.getId());
                result.put(instancePrefix + "host", instance.getHost());

                result.put(instancePrefix + "ports", new ArrayList<>(instance.getPortTypes()));
                String portPrefix = instancePrefix + "port.";
                for (String type : instance.getPortTypes()) {
                    result.put(portPrefix + type, "" + instance.getPort(type));
                }
            }
        }

        return result;
    }


    private static Map<String, Object> flattenHostInfo(final ListMultimap<String, ServiceInstanceInfo> instanceInfo,
                                                       final Comparator<String> hostOrderer) {
        Map<String, Object> result = new HashMap<>();
        // The LinkedHashSet drops duplicate hosts while keeping first-seen order, and the
        // HashMultimap drops a service listed twice on the same host.
        Set<String> hosts = new LinkedHashSet<>();
        SetMultimap<String, String> multimap = HashMultimap.create();

        for (final ServiceInstanceInfo inst : instanceInfo.values()) {
            hosts.add(inst.getHost());
            multimap.put(inst.getHost(), inst.getService());
        }

        List<String> orderedHosts = new ArrayList<>(hosts);
        if (hostOrderer != null) {
            orderedHosts.sort(hostOrderer);
        }
        result.put(HOSTS_PREFIX + "nodes", orderedHosts);

        int count = 0;
        for (String host : orderedHosts) {
            // The services for each host come from a HashMultimap, so their order in this list is
            // not defined.
            List<String> servicesOnCurrentHost = new ArrayList<>(multimap.get(host));
            // Node numbers follow the sorted host order, so with hosts "a" and "b" the keys are
            // "discovery.hosts.node0.host" = "a" and "discovery.hosts.node1.host" = "b".
            result.put(HOSTS_PREFIX + "node" + count + ".host", host);
            result.put(HOSTS_PREFIX + "node" + count + ".services", servicesOnCurrentHost);
            count++;
        }
        return result;
    }

    /**
     * Calls through to ServiceSharedInfo#equivalent.
     */
    public static boolean equivalent(final ServiceInstanceInfo lhs, final ServiceRegistrationInfo rhs) {
        return ServiceSharedInfo.equivalent(lhs, rhs);
    }

    /**
     * Calls through to ServiceSharedInfo#equivalent.
     */
    public static boolean equivalent(final ServiceRegistrationInfo lhs, final ServiceInstanceInfo rhs) {
        return ServiceSharedInfo.equivalent(lhs, rhs);
    }

    /**
     * Calls through to ServiceSharedInfo#equivalentViaServiceHostAndStatusPort.
     */
    public static boolean equivalentViaServiceHostAndStatusPort(final ServiceInstanceInfo lhs, final ServiceRegistrationInfo rhs) {
        return ServiceSharedInfo.equivalentViaServiceHostAndStatusPort(lhs, rhs);
    }

    /**
     * The private constructor blocks instances, since every member is static.
     */
    private ServiceDiscoveryUtils() {
    }
}
