package com.tableau.service.discovery;

import java.util.List;

/**
 * Notified with the instances of a watched service whenever they change (an empty list once the service is gone).
 */
public interface IServiceInstanceWatcher
{
	/**
	 * The service name tells apart the updates of one watcher that watches several services.
	 */
	void onInstancesUpdate(String service, List<ServiceInstanceInfo> instances);
}
