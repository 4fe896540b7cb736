package com.tableau.service.discovery;

import com.google.common.collect.ListMultimap;

/**
 * Filters the discovered services and instances before they reach the watchers.
 */
public interface IServiceFilter
{
	/**
	 * The returned multimap is what the watchers get.
	 */
	ListMultimap<ServiceInfo, ServiceInstanceInfo> filter(ListMultimap<ServiceInfo, ServiceInstanceInfo> cluster);
}
