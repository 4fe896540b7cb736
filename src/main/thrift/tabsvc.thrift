// The requests that the control app sends to the tabsvc service-manager daemon.
namespace java com.elverel.tabsvc

struct TabSvcServiceStatus {
  1: optional bool installed,
  2: optional bool enabled
}

service TabSvcService {
  void installService(1: string serviceDirectory),
  void uninstallService(1: string serviceDirectory),
  void enableService(1: string serviceDirectory),
  void disableService(1: string serviceDirectory),
  void restartService(1: string serviceDirectory),
  // keyed by service directory
  map<string, TabSvcServiceStatus> getServicesStatus()
}
