/*
 * Wraps a host identifier string as a value object whose equality, ordering, hash and string form
 * all use one normalized text: the input trimmed and lower-cased. Jackson builds it from an
 * "identifier" property.
 */
package com.elverel.service.hosts;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import org.apache.commons.lang.builder.HashCodeBuilder;

public class HostIdentifier implements Comparable<HostIdentifier>
{
    private final String m_identifier;

    @JsonCreator
    public HostIdentifier(@JsonProperty("identifier") String identifier)
    {
        // A null or whitespace-only identifier throws IllegalArgumentException before the field is
        // set.
        Preconditions.checkArgument(identifier != null);
        Preconditions.checkArgument(!identifier.trim().isEmpty());
        // Example: " Web01 " is stored as "web01", so it equals and hashes like one built from
        // "WEB01".
        m_identifier = identifier.trim().toLowerCase();
    }

    public String getIdentifier()
    {
        return m_identifier;
    }

    @Override
    public boolean equals(Object o)
    {
        if (o == this)
        {
            return true;
        }

        if (o != null && o instanceof HostIdentifier)
        {
            return m_identifier.equals(((HostIdentifier) o).getIdentifier());
        }

        return false;
    }

    @Override
    public int compareTo(HostIdentifier o)
    {
        // Plain String ordering of the normalized text, consistent with equals.
        return m_identifier.compareTo(o.getIdentifier());
    }

    @Override
    public int hashCode()
    {
        return new HashCodeBuilder().append(m_identifier).toHashCode();
    }

    @Override
    public String toString()
    {
        return m_identifier;
    }
}
