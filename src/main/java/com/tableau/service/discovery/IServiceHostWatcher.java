package com.tableau.service.discovery;

import java.util.Set;

/**
 * Notified with the set of hosts running service instances whenever it changes.
 */
public interface IServiceHostWatcher
{
	/**
	 * Hosts are given by name as strings.
	 */
	void onHostsUpdate(Set<String> hosts);
}
