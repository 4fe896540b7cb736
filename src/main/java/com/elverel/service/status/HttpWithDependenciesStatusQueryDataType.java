package com.elverel.service.status;

/**
 * HTTP query that also takes the service's dependencies into account.
 */
public class HttpWithDependenciesStatusQueryDataType extends HttpStatusQueryDataType
{
    // Whether or not to alert when dependencies are down.

    private boolean m_alertIfDependenciesDown;

    /**
     * Defaults to false, so dependency alerts are off unless the input sets it.
     */
    public boolean getAlertIfDependenciesDown()
    {
        return m_alertIfDependenciesDown;
    }

    public void setAlertIfDependenciesDown(boolean alertIfDependenciesDown)
    {
        m_alertIfDependenciesDown = alertIfDependenciesDown;
    }
}
