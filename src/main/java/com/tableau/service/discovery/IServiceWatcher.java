package com.tableau.service.discovery;

import java.util.Set;

/**
 * Notified with the set of known services whenever it changes.
 */
public interface IServiceWatcher
{
	/**
	 * The full set of services is passed each time, not only the changes.
	 */
	void onServicesUpdate(Set<ServiceInfo> services);
}
