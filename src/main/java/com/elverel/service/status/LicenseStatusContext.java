/*
 * Immutable holder of three running flags (system service, lmgrd and vendor daemon) that a monitor
 * passes to a status factory. A flag left false after a failed query looks the same as a component
 * found not running.
 */
package com.elverel.service.status;

public class LicenseStatusContext
{
  private final boolean m_isServiceRunning;
  private final boolean m_isLmgrdRunning;
  private final boolean m_isVendorDaemonRunning;

  public LicenseStatusContext(boolean isServiceRunning, boolean isLmgrdRunning, boolean isVendorDaemonRunning)
  {
    m_isServiceRunning = isServiceRunning;
    m_isLmgrdRunning = isLmgrdRunning;
    m_isVendorDaemonRunning = isVendorDaemonRunning;
  }

  public boolean isServiceRunning()
  {
    return m_isServiceRunning;
  }

  public boolean isLmgrdRunning()
  {
    return m_isLmgrdRunning;
  }

  public boolean isVendorDaemonRunning()
  {
    return m_isVendorDaemonRunning;
  }
}
