/*
 * Holds the reply of a Redis ping, or null when the ping failed, and reports whether that reply
 * was exactly PONG.
 */
package com.elverel.service.status;

final public class CacheServerStatusContext
{
    private static final String REDIS_IS_ALIVE_RESPONSE = "PONG";

    private final String m_code;

    public CacheServerStatusContext(String code)
    {
        m_code = code;
    }

    public String getCode()
    {
        return m_code;
    }

    public boolean responded()
    {
        return REDIS_IS_ALIVE_RESPONSE.equals(m_code);
    }
}
