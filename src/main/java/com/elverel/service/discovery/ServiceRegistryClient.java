package com.elverel.service.discovery;

import com.google.common.base.Preconditions;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A client proxy for one or more service registries. Whenever services register or unregister
 * with this client it forwards the request to a registry based on the service they are
 * registering or unregistering.
 * <p>
 * All registrations are synchronized.
 */
public final class ServiceRegistryClient {

   public synchronized void register(ServiceRegistry serviceRegistry, String service)
   {
      Preconditions.checkNotNull(serviceRegistry, "Service registry may not be null.");
      // Null selects the default registry; blank names are rejected so they never become keys of
      // their own.
      Preconditions.checkArgument(service == null || StringUtils.isNotBlank(service), "Service may not be blank.");

      // Registering the same registry again for a service passes and changes nothing; a different
      // registry throws IllegalArgumentException.
      Preconditions.checkArgument(m_registries.get(service) == null || m_registries.get(service) == serviceRegistry,
         String.format("Registry for %s already registered.", (service == null ? "null (default)" : service)));

      // putIfAbsent returns the existing registry on a repeat, so only a first registration is
      // logged.
      if(m_registries.putIfAbsent(service, serviceRegistry) == null)
      {
         S_LOGGER.info("Registered {} as registry for {}.", serviceRegistry, (service == null ? "null (default)" : service));
      }
   }

   public synchronized void unregister(ServiceRegistry serviceRegistry, String service)
   {
      Preconditions.checkNotNull(serviceRegistry, "Service registry may not be null.");
      Preconditions.checkArgument(service == null || StringUtils.isNotBlank(service), "Service may not be blank.");

      if(m_registries.remove(service) != null)
      {
         S_LOGGER.info("Unregistered {} as registry for {}.", serviceRegistry, (service == null ? "null (default)" : service));
      }
   }

   /**
    * Register a service with the registry for its service name, or with the default registry.
    *
    * @param registrationInfo
    *           The description of the service being registered.
    * @return The result returned by the {@link ServiceRegistry} that the registration was
    *         added to. See {@link ServiceRegistrationResult} for more information.
    */
   public synchronized ServiceRegistrationResult register( ServiceRegistrationInfo registrationInfo )
   {
      Preconditions.checkNotNull(registrationInfo, "Service registration info may not be null.");

      ServiceRegistry registry = getRegistry(registrationInfo.getService());

      // The registry call runs under this client's lock, so a slow registry delays every other
      // registration and unregistration.
      ServiceRegistrationResult registrationResult = registry.register(registrationInfo);

      S_LOGGER.info("{} registered to registry {}", registrationInfo, registry);

      return registrationResult;
   }

   /**
    * Unregister a service with the registry for its service name, or with the default registry.
    *
    * @param registrationId
    *           Identifier of the service to unregister.
    */
   public synchronized void unregister( ServiceRegistrationId registrationId )
   {
      Preconditions.checkNotNull(registrationId, "Service registration id may not be null.");

      ServiceRegistry registry = getRegistry(registrationId.getService());
      registry.unregister(registrationId);

      S_LOGGER.info("{} unregistered from registry {}", registrationId, registry);
   }

   ServiceRegistry getRegistry(String service)
   {
      ServiceRegistry defaultRegistry = m_registries.get(null);
      // A service with no registry of its own, including a null service, falls back to the
      // default. Stored values are never null, so getOrDefault never returns a stored null.
      ServiceRegistry registry = m_registries.getOrDefault(service, defaultRegistry);

      Preconditions.checkArgument(registry != null,
         String.format("No registry for \"%s\" and no default registry.", service));

      return registry;
   }

   private static final Logger S_LOGGER = LoggerFactory.getLogger(ServiceRegistryClient.class);
   /**
    * Plain HashMap whose null key holds the default registry. Every access in this class runs
    * under this instance's lock, since HashMap is not thread-safe.
    */
   private final Map<String, ServiceRegistry> m_registries = new HashMap<>();
}
