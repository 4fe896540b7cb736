package com.elverel.service.status;

import com.elverel.service.ServiceInstanceStatus;
import com.elverel.service.ServiceProcessStatus;

/* 
  This class is meant to construct the status object from
  the data the different querying methods have gathered
 */
public class LicenseStatusFactory extends StatusFactoryBase
  implements IStatusFactory<LicenseStatusContext, ServiceInstanceStatus>
{
  /**
   * Bit weights of the detail code. All up gives 7, sent as "111". Service down with the other two
   * up gives 3.
   */
  private static final int SERVICE_DETAIL_BIT  = 0x00004;
  private static final int LMGRD_DETAIL_BIT    = 0x00002;
  private static final int VENDOR_DETAIL_BIT   = 0x00001;

  @Override
  public ServiceInstanceStatus createStatus(LicenseStatusContext context, Exception exception)
  {
    ServiceInstanceStatusBuilder statusBld = ServiceInstanceStatusBuilder.newInstance();
    if (exception != null)
    {
      logError("Exception occurred when querying service status : ", exception);
      statusBld.withDetailMessage(exception.getMessage()).withProcessStatus(ServiceProcessStatus.DOWN);
      return statusBld.build();
    }

    //   Each component's running state is one bit of the detail code:
    //   service (bit 2), lmgrd (bit 1) and vendor daemon (bit 0).

    int detailCode = (SERVICE_DETAIL_BIT | LMGRD_DETAIL_BIT | VENDOR_DETAIL_BIT);

    if (!context.isServiceRunning())
      detailCode &= ~SERVICE_DETAIL_BIT;
    if (!context.isLmgrdRunning())
      detailCode &= ~LMGRD_DETAIL_BIT;
    if (!context.isVendorDaemonRunning())
      detailCode &= ~VENDOR_DETAIL_BIT;

    // Leading zeros are dropped, so the string length varies. For example, 3 is sent as "11"
    // rather than "011", and all down is sent as "0".
    statusBld.withDetailCode(Integer.toString(detailCode, 2)); //Send the detail code as a binary-string format
    // The vendor daemon bit only shapes the detail code. ACTIVE needs just the service and lmgrd
    // to be running.
    if (context.isServiceRunning() && context.isLmgrdRunning())
    {
      getLogger().debug("Licensing service is running.");
      statusBld.withProcessStatus(ServiceProcessStatus.ACTIVE);
    }
    else
    {
      logError(String.format("Licensing service is not running (code=0x%08X)", detailCode), null);
      statusBld.withProcessStatus(ServiceProcessStatus.DOWN);
    }

    return statusBld.build();
  }
}
