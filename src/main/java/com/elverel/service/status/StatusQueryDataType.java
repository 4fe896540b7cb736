/*
 * Root of a polymorphic JSON family. Jackson reads the "type" property, picks the subclass
 * registered under that name, and binds the remaining properties through that subclass's setters.
 * Callers can then ask requiresSecrets(), which is false here and true for the Tomcat container,
 * non-interactive and hyper subtypes.
 */
package com.elverel.service.status;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.NoClass;

/**
 * Defines the data a service needs to specify in order to have its status queried.
 * The concrete subtype is selected by the "type" property.
 */
@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        property = "type",
        include = JsonTypeInfo.As.PROPERTY,
        defaultImpl = NoClass.class
)
@JsonSubTypes({
        // Each name maps to one class, but one class may appear more than once. For example,
        // "filestore" and "clientfileservice" both yield FileStoreStatusQueryDataType, so the name
        // cannot be recovered from the object's class. A new subtype needs an entry here for its
        // name to resolve. Names must match exactly as written, such as "httpwithdependencies" in
        // lower case.
        @JsonSubTypes.Type(value = ThriftStatusQueryDataType.class, name = "thrift"),
        @JsonSubTypes.Type(value = JmxStatusQueryDataType.class, name = "jmx"),
        @JsonSubTypes.Type(value = HttpStatusQueryDataType.class, name = "http"),
        @JsonSubTypes.Type(value = HttpWithDependenciesStatusQueryDataType.class, name = "httpwithdependencies"),
        @JsonSubTypes.Type(value = TcpStatusQueryDataType.class, name = "tcp"),
        @JsonSubTypes.Type(value = TabsvcStatusQueryDataType.class, name = "tabsvc"),
        @JsonSubTypes.Type(value = ZooKeeperStatusQueryDataType.class, name = "zookeeper"),
        @JsonSubTypes.Type(value = CacheServerStatusQueryDataType.class, name = "cacheserver"),
        @JsonSubTypes.Type(value = FileStoreStatusQueryDataType.class, name = "filestore"),
        @JsonSubTypes.Type(value = FileStoreStatusQueryDataType.class, name = "clientfileservice"),
        @JsonSubTypes.Type(value = SearchServerStatusQueryDataType.class, name = "searchserver"),
        @JsonSubTypes.Type(value = TomcatContainerStatusQueryDataType.class, name = "tomcatcontainer"),
        @JsonSubTypes.Type(value = RemoteAgentServerStatusQueryDataType.class, name = "remoteagentserver"),
        @JsonSubTypes.Type(value = ElasticServerStatusQueryDataType.class, name = "elasticserver"),
        @JsonSubTypes.Type(value = IndexAndSearchServerStatusQueryDataType.class, name = "indexandsearchserver"),
        @JsonSubTypes.Type(value = LicenseServiceStatusQueryDataType.class, name = "licenseservice"),
        @JsonSubTypes.Type(value = HyperHealthCheckQueryDataType.class, name = "hyper"),
        @JsonSubTypes.Type(value = ServiceManagerStatusQueryDataType.class, name = "servicemanager"),
        @JsonSubTypes.Type(value = ActiveMQStatusQueryDataType.class, name = "activemq"),
        @JsonSubTypes.Type(value = BackgrounderStatusQueryDataType.class, name = "backgrounder"),
        @JsonSubTypes.Type(value = StatsServiceStatusQueryDataType.class, name = "statsservice"),
        @JsonSubTypes.Type(value = NonInteractiveStatusQueryDataType.class, name = "noninteractive"),
        @JsonSubTypes.Type(value = GrpcStatusQueryDataType.class, name = "grpc")
})
public abstract class StatusQueryDataType
{
    // Default for every subtype that does not override it. For example,
    // ZooKeeperStatusQueryDataType returns false, while TomcatContainerStatusQueryDataType and its
    // subclass return true.
    public boolean requiresSecrets()
    {
        return false;
    }
}
