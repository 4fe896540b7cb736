/*
 * Subtype for "hyper"; its only change is reporting that secrets are required.
 */
package com.elverel.service.status;

public class HyperHealthCheckQueryDataType extends StatusQueryDataType
{
    @Override
    public boolean requiresSecrets()
    {
        return true;
    }
}
