/*
 * Subtype for "tomcatcontainer" that reports secrets are required; NonInteractive inherits this.
 */
package com.elverel.service.status;

public class TomcatContainerStatusQueryDataType extends StatusQueryDataType
{
    @Override
    public boolean requiresSecrets()
    {
        return true;
    }
}
