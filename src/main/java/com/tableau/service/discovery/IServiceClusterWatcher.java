package com.tableau.service.discovery;

import com.google.common.collect.ListMultimap;

/**
 * Notified with all services and their instances whenever they change.
 */
public interface IServiceClusterWatcher
{
	/**
	 * Each service maps to its instances, and one service can list several.
	 */
	void onClusterUpdate(ListMultimap<ServiceInfo, ServiceInstanceInfo> cluster);
}
