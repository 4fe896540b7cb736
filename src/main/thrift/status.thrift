// The status of a service, as its status server serves it and the control app reports it.
include "enums.thrift"

namespace java com.elverel.service

struct ServiceInstanceStatusDetails {
  1: optional string message,
  2: optional string code
}

struct ServiceInstanceStatus {
  1: optional string instanceName,
  2: optional enums.ServiceProcessStatus processStatus,
  3: optional string version,
  4: optional i64 timestampUtc,
  5: optional ServiceInstanceStatusDetails details,
  6: optional map<string, enums.ServiceProcessStatus> microservices
}

// The older status API
struct ServiceStatusDetails {
  1: optional string message,
  2: optional string code,
  3: optional string data
}

struct ServiceStatus {
  1: optional string name,
  2: optional enums.ServiceStatusReportedState state,
  3: optional string topologyState,
  4: optional string version,
  5: optional i64 timestampUtc,
  6: optional ServiceStatusDetails details
}

service StatusService {
  ServiceInstanceStatus getStatus()
}
