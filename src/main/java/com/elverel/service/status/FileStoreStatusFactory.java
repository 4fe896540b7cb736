/*
 * Turns one file store status poll into a ServiceInstanceStatus. A passed exception or a missing
 * status yields DOWN. Otherwise the node state is mapped to a process status, and its enum name is
 * kept as the detail code. The mapping folds every serving node state, including the read-only
 * decommission ones, into ACTIVE.
 */
package com.elverel.service.status;

import com.elverel.service.ServiceInstanceStatus;
import com.elverel.service.ServiceProcessStatus;
import com.elverel.tdfs.filestore.status.FileStoreNodeState;
import com.elverel.tdfs.filestore.status.FileStoreStatus;

public final class FileStoreStatusFactory extends StatusFactoryBase implements IStatusFactory<FileStoreStatusContext, ServiceInstanceStatus> {

  @Override
  public ServiceInstanceStatus createStatus(FileStoreStatusContext context, Exception exception) {
    ServiceInstanceStatusBuilder statusBld = ServiceInstanceStatusBuilder.newInstance();
    ServiceProcessStatus reportedState = ServiceProcessStatus.DOWN;

    // An exception wins over any status in the context, and its message becomes the detail
    // message. No detail code is set on this path.
    if (exception != null) {
      logError("Failed to get file store status.", exception);
      return statusBld.withDetailMessage(exception.getMessage())
                      .withProcessStatus(ServiceProcessStatus.DOWN)
                      .build();
    }

    FileStoreStatus fileStoreStatus = context.getFileStoreStatus();

    if (fileStoreStatus == null) {
      logError("No file store status was available.", null);
      return statusBld.withProcessStatus(ServiceProcessStatus.DOWN).build();
    }

    FileStoreNodeState fileStoreState = fileStoreStatus.getState();
    getLogger().debug(String.format("Got status %s from %s:%d", fileStoreState.toString(), context.getHost(), context.getPort()));
    reportedState = mapFileStoreStatus(fileStoreState);

    // Example: a node in DECOMMISSIONING_READ_ONLY reports ACTIVE with detail code
    // "DECOMMISSIONING_READ_ONLY", so the precise state survives the coarser mapping.
    return statusBld.withDetailCode(fileStoreState.name()).withProcessStatus(reportedState).build();

  }

  // Read-only decommission states still count as ACTIVE.
  private ServiceProcessStatus mapFileStoreStatus(FileStoreNodeState state) {
    switch(state) {
      case DECOMMISSION_FAILED_READ_ONLY:
      case ACTIVE:
      case ACTIVE_SYNCING:
      case DECOMMISSIONED_READ_ONLY:
      case DECOMMISSIONING_READ_ONLY:
        return ServiceProcessStatus.ACTIVE;
      case DOWN:
        return ServiceProcessStatus.DOWN;
      case STATUS_NOT_AVAILABLE:
        return ServiceProcessStatus.STATUS_UNAVAILABLE;
      // A node state added to the enum but not listed here is logged and reported as unavailable
      // rather than down.
      default:
        logError(String.format("Unhandled file store state value: %s", state.name()), null);
        return ServiceProcessStatus.STATUS_UNAVAILABLE;
    }
  }

}
