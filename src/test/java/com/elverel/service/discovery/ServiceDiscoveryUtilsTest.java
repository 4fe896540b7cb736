/*
 * Checks how the two flatten methods turn discovery data into dotted property keys. One takes a
 * cluster's instances together with the local host name; the other takes a single registration.
 */
package com.elverel.service.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.tableau.service.discovery.ServiceInstanceInfo;
import com.tableau.service.discovery.StandardPort;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ServiceDiscoveryUtilsTest
{
	@Test
	void flattenBuildsClusterLocalHostAndRegistrationProperties()
	{
		ListMultimap<String, ServiceInstanceInfo> instances = ArrayListMultimap.create();
		instances.put("search", new ServiceInstanceInfo("1", "search", "host-a", Map.of("primary", 8080)));
		instances.put("search", new ServiceInstanceInfo("2", "search", "host-b", Map.of("primary", 8081)));

		// With local host "host-b", the cluster section numbers both instances in multimap order,
		// as instance0 and instance1. The local section keeps only host-b's instance and renumbers
		// it from zero. The hosts section lists host-a as node0 and host-b as node1.
		Map<String, Object> props = ServiceDiscoveryUtils.flatten(instances, "host-b");

		assertEquals(Set.of(
			"discovery.cluster.services", "discovery.cluster.search.instances",
			"discovery.cluster.search.instance0.instanceId", "discovery.cluster.search.instance0.host",
			"discovery.cluster.search.instance0.ports", "discovery.cluster.search.instance0.port.primary",
			"discovery.cluster.search.instance1.instanceId", "discovery.cluster.search.instance1.host",
			"discovery.cluster.search.instance1.ports", "discovery.cluster.search.instance1.port.primary",
			"discovery.local.services", "discovery.local.search.instances",
			"discovery.local.search.instance0.instanceId", "discovery.local.search.instance0.host",
			"discovery.local.search.instance0.ports", "discovery.local.search.instance0.port.primary",
			"discovery.hosts.nodes", "discovery.hosts.node0.host", "discovery.hosts.node0.services",
			"discovery.hosts.node1.host", "discovery.hosts.node1.services"), props.keySet());
		assertEquals("2", props.get("discovery.local.search.instance0.instanceId"));
		assertEquals("8081", props.get("discovery.cluster.search.instance1.port.primary"));
		// Values are Objects: lists stay lists, while port numbers become strings such as "8081".
		assertEquals(List.of("host-a", "host-b"), props.get("discovery.hosts.nodes"));

		Map<String, Object> registration = ServiceDiscoveryUtils.flatten(new ServiceRegistrationInfo.Builder()
			.service("search").host("host-a").port(StandardPort.STATUS, 8090).build());

		// StandardPort.STATUS appears under the key name "status". The port list holds port names,
		// and each port value is a string.
		assertEquals(Map.of("discovery.registration.service", "search", "discovery.registration.host", "host-a",
			"discovery.registration.ports", List.of("status"), "discovery.registration.port.status", "8090"), registration);
	}
}
