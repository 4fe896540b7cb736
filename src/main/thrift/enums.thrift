// The status enums: src/main/java keeps them by hand (com.elverel.service.ServiceProcessStatus and
// ServiceStatusReportedState), so the build only includes this file and never generates it.
namespace java com.elverel.service

enum ServiceProcessStatus { ACTIVE = 0, BUSY = 1, PASSIVE = 2, UNLICENSED = 3, DOWN = 4, STATUS_UNAVAILABLE = 5, DEGRADED = 6 }
enum ServiceStatusReportedState { ACTIVE = 0, BUSY = 1, PASSIVE = 2, UNLICENSED = 3, DOWN = 4, STATUS_UNAVAILABLE = 5 }
