/*
 * Settings for the "noninteractive" type. It extends the Tomcat container subtype and adds the
 * same four HTTP fields as HttpStatusQueryDataType, under the same bean property names. It still
 * reports that secrets are required.
 */
package com.elverel.service.status;

public class NonInteractiveStatusQueryDataType extends TomcatContainerStatusQueryDataType {

    public enum HttpProtocol {
        http,
        https
    }

    /**
     * Typed with HttpStatusQueryDataType.HttpProtocol, so JSON accepts "http" or "https".
     */
    private HttpStatusQueryDataType.HttpProtocol m_protocol;
    private String m_path;
    private boolean m_addHttpHostHeader;
    private boolean m_useGetVerb;

    /**
     * Returns the same true the Tomcat parent already gives.
     */
    @Override
    public boolean requiresSecrets() {
        return true;
    }

    public HttpStatusQueryDataType.HttpProtocol getProtocol() {
        return m_protocol;
    }

    public void setProtocol(HttpStatusQueryDataType.HttpProtocol protocol) {
        m_protocol = protocol;
    }

    public String getPath() {
        return m_path;
    }

    public void setPath(String path) {
        m_path = path;
    }

    public boolean getAddHttpHostHeader() {
        return m_addHttpHostHeader;
    }

    public void setAddHttpHostHeader(boolean addHttpHostHeader) {
        m_addHttpHostHeader = addHttpHostHeader;
    }

    public boolean getUseGetVerb() {
        return m_useGetVerb;
    }

    public void setUseGetVerb(boolean useGetVerb) {
        m_useGetVerb = useGetVerb;
    }
}
