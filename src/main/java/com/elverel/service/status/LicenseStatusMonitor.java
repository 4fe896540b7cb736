/*
 * Checks a licensing service by combining a caller-supplied flag for the system service with the
 * parsed output of an lmstat run, then hands the three flags to a factory. Any exception still
 * yields a status: the flags gathered so far go to the factory together with the exception.
 */
package com.elverel.service.status;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.apache.commons.exec.util.StringUtils;
import org.apache.commons.io.IOUtils;

public class LicenseStatusMonitor<StatusType> implements IStatusMonitor<StatusType>
{

  private final IStatusFactory<LicenseStatusContext, StatusType> m_factory;
  private final BooleanSupplier m_querySystemService;
  private final String m_lmstatPath;
  private final String m_licenseFilePath;

  private static final long TIMEOUT_SECONDS = 8L;

  public LicenseStatusMonitor(IStatusFactory<LicenseStatusContext, StatusType> factory, BooleanSupplier querySystemService,
             String lmstatPath, String licenseFilePath)
  {
    m_factory = factory;
    m_querySystemService = querySystemService;
    m_lmstatPath = lmstatPath;
    m_licenseFilePath = licenseFilePath;
  }

  /* 
    This method is meant to decouple the construction of the 
    status object from the methods who are going to collect the data 
  */
  @Override
  public StatusType getStatus()
  {
    // Declared outside the try so the catch can pass on what was learned before the failure, e.g.
    // systemStatus true when lmstat fails to start.
    boolean systemStatus = false;
    boolean lmgrdStatus  = false;
    boolean vendorDaemonStatus = false;
    try
    {
      systemStatus = m_querySystemService.getAsBoolean();
      List<String> lines = getOutputFromLmstat();
      for (String line : lines) 
      {
        // This phrase clears any earlier "license server UP" and stops the scan.
        // vendorDaemonStatus keeps whatever value it already has.
        if (line.contains("lmgrd is not running")) 
        {
          lmgrdStatus = false;
          break;
        }

        // A line containing both phrases counts only for lmgrd.
        if (line.contains("license server UP"))
          lmgrdStatus = true;
        else if (line.contains("tableau: UP")) 
          vendorDaemonStatus = true;
      }

      return m_factory.createStatus(new LicenseStatusContext(systemStatus, lmgrdStatus, vendorDaemonStatus), null);
    }
    catch(Exception ex)
    {
      return m_factory.createStatus(new LicenseStatusContext(systemStatus, lmgrdStatus, vendorDaemonStatus), ex);
    }
  }

  List<String> getOutputFromLmstat() throws IOException, InterruptedException
  {

    // TIMEOUT_SECONDS is both passed to the process after -t and used as the wait limit below.
    ProcessBuilder builder = new ProcessBuilder(StringUtils.quoteArgument(m_lmstatPath), "-c", StringUtils.quoteArgument(m_licenseFilePath), "-t", Long.toString(TIMEOUT_SECONDS));
    Process proc = builder.start();
    // Even if the process outlives this wait, readLines still reads its output until the stream
    // ends.
    proc.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS);
    return IOUtils.readLines(proc.getInputStream(), StandardCharsets.US_ASCII);
  }
}
