package com.elverel.service.discovery;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.tableau.service.discovery.ServiceSharedInfo;
import com.tableau.service.discovery.StandardPort;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Registration information for a service instance
 */
public final class ServiceRegistrationInfo extends ServiceSharedInfo
{
	/**
	 * Jackson builds instances from JSON through this constructor, so the names "service", "host"
	 * and "ports" must match the serialized form.
	 */
	@JsonCreator
	public ServiceRegistrationInfo(
			@JsonProperty("service") final String service,
			@JsonProperty("host") final String host,
			@JsonProperty("ports") final Map<String, Integer> typeToPort)
	{
		super(service, host, typeToPort);
	}

	public static class Builder
	{
		// The registration properties.
		private final Map<String, Integer> m_typeToPort = new HashMap<>();
		private String m_service;
		private String m_host;

		public Builder copyOf(final ServiceRegistrationInfo other)
		{
			service(other.getService());
			host(other.getHost());
			// This goes through port(), so each entry is checked and replaces any port already set
			// for that type. Ports set before copyOf that other lacks are kept.
			other.getPorts().forEach((portType, portNum) -> port(portType, portNum));
			return this;
		}

		public ServiceRegistrationInfo build()
		{
			// build() itself does no checks, so service and host stay null if never set.
			return new ServiceRegistrationInfo(
					m_service, m_host, m_typeToPort
					);
		}

		public Builder service(final String value)
		{
			m_service = value;
			return this;
		}

		public String service()
		{
			return m_service;
		}

		public Builder host(final String value)
		{
			m_host = value;
			return this;
		}

		public String host()
		{
			return m_host;
		}

		/**
		 * Set the port for the given type, replacing any port already set for it
		 * Maximum of one port per type supported for ServiceRegistration
		 * @param type port type
		 * @param port port number
		 */
		public Builder port(final String type,
						   final int port)
		{
			// Sanity Check
			Preconditions.checkArgument(StringUtils.isNotBlank(type), "type is blank or null");

			m_typeToPort.put(type, port);
			return this;
		}

		/**
		 * Set the port for the given type, replacing any port already set for it
		 * Maximum of one port per type supported for ServiceRegistration
		 * @param type standard port type
		 * @param port port number
		 */
		public Builder port(final StandardPort type,
						   final int port)
		{
			// Sanity Check
			Preconditions.checkArgument(type != null, "type is null");

			// The port is stored under the enum's toString(), so port(String) with that same text
			// reads and writes the same entry.
			m_typeToPort.put(type.toString(), port);
			return this;
		}

		/**
		 * @param type port type
		 * @return port number
		 */
		public Integer port(final String type)
		{
			// Returns null when no port has been set for the type.
			return m_typeToPort.get(type);
		}

		/**
		 * @param type standard port type
		 * @return port number
		 */
		public Integer port(final StandardPort type)
		{
			// A null type throws NullPointerException here, unlike the setter, which checks for
			// it.
			return m_typeToPort.get(type.toString());
		}
	}
}
