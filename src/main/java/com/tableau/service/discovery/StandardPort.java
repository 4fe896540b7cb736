package com.tableau.service.discovery;

/**
 * Port types every service may register; {@link #toString()} gives the port type key.
 */
public enum StandardPort
{
	/**
	 * toString gives the lower-case port type key, such as "status", not the enum name.
	 */
	PRIMARY("primary"),
	STATUS("status");

	private final String m_key;

	StandardPort(final String key)
	{
		m_key = key;
	}

	@Override
	public String toString()
	{
		return m_key;
	}
}
