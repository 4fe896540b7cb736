package com.tableau.service.discovery;

import java.util.List;

/**
 * Filters the instances of one service.
 */
public interface IServiceInstanceFilter
{
	/**
	 * The filter receives the instance list of one service and returns the list to use.
	 */
	List<ServiceInstanceInfo> filter(List<ServiceInstanceInfo> instances);
}
