/*
 * Settings for a "thrift" status query, bound from JSON through its getters and setters. It holds
 * a transport kind, separate pipe names per operating system, and a secure flag.
 */
package com.elverel.service.status;

public class ThriftStatusQueryDataType extends StatusQueryDataType
{
    /**
     * JSON values must be exactly "port" or "namedPipe", matching the constant names.
     */
    public static enum ThriftStatusQueryType
    {
        port,
        namedPipe
    }

    private ThriftStatusQueryType m_transportType;
    /**
     * Both pipe names can be set together; neither is required when the transport is port.
     */
    private String m_windowsPipeName;
    private String m_linuxPipeName;
    private boolean m_isSecure;

    public ThriftStatusQueryType getTransportType()
    {
        return m_transportType;
    }

    public void setTransportType(ThriftStatusQueryType transportType)
    {
        m_transportType = transportType;
    }

    public String getWindowsPipeName()
    {
        return m_windowsPipeName;
    }

    public void setWindowsPipeName(String windowsPipeName)
    {
        m_windowsPipeName = windowsPipeName;
    }

    public String getLinuxPipeName()
    {
        return m_linuxPipeName;
    }

    public void setLinuxPipeName(String linuxPipeName)
    {
        m_linuxPipeName = linuxPipeName;
    }

    /**
     * The setIsSecure/getIsSecure pair makes the JSON property name "isSecure".
     */
    public void setIsSecure(boolean isSecure) { m_isSecure = isSecure; }

    public boolean getIsSecure() { return m_isSecure; }
}
