/*
 * Declares a client that looks up services, the instances of one service, the whole cluster and
 * the set of hosts. It notifies four kinds of watcher, each with its own register and unregister
 * pair; an instance watcher is tied to one service name. start and stop bracket the client's life.
 */
package com.tableau.service.discovery;

import com.google.common.collect.ListMultimap;

import java.util.List;
import java.util.Set;

/**
 * Finds services and their instances, and pushes changes out to registered watchers.
 */
public interface IServiceDiscoveryClient
{
	void register(IServiceWatcher watcher);

	void unregister(IServiceWatcher watcher);

	void register(IServiceInstanceWatcher watcher, String service);

	void unregister(IServiceInstanceWatcher watcher, String service);

	void register(IServiceClusterWatcher watcher);

	void unregister(IServiceClusterWatcher watcher);

	void register(IServiceHostWatcher watcher);

	void unregister(IServiceHostWatcher watcher);

	Set<ServiceInfo> findServices();

	List<ServiceInstanceInfo> findInstances(String service);

	/**
	 * Narrows one service's instances with an IServiceInstanceFilter, apart from the cluster-wide
	 * IServiceFilter given to setFilter.
	 */
	List<ServiceInstanceInfo> findInstances(String service, IServiceInstanceFilter serviceInstanceFilter);

	ListMultimap<ServiceInfo, ServiceInstanceInfo> findCluster();

	Set<String> findHosts();

	void setFilter(IServiceFilter filter);

	void unsetFilter();

	void start();

	void stop();
}
