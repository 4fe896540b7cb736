package com.elverel.service;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.collect.Lists;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.exec.CommandLine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs external processes described by apache commons exec command lines.
 */
public final class TabProcessRunner {
  private static Logger s_logger = LoggerFactory.getLogger(TabProcessRunner.class);

  private final ProcessBuilder m_procBuilder;
  private CommandLine m_command;
  private ILineProcessor m_lineProcessor;

  private Process m_process;
  private Thread m_lineProcessorThread;
  private CountDownLatch m_lineProcessorThreadRunningLatch; // null if there is no thread.

  private TabProcessRunner(final ProcessBuilder bld) {
    checkNotNull(bld);
    m_procBuilder = bld;
  }

  // Construction

  public static TabProcessRunner newInstance() {
    ProcessBuilder bld = new ProcessBuilder();
    // Stderr is merged into stdout so that the single output reader drains both.
    // newInstance(builder) keeps whatever setting the given builder has.
    bld.redirectErrorStream(true);

    return newInstance(bld);
  }

  public static TabProcessRunner newInstance(final ProcessBuilder builder) {
    return new TabProcessRunner(builder);
  }

  // Building

  public TabProcessRunner withCommandLine(final String command) {
    // The string is split into an executable and its arguments, replacing any command set earlier.
    m_command = CommandLine.parse(command);
    return this;
  }

  public TabProcessRunner withCommand(final CommandLine command) {
    checkNotNull(command);
    m_command = command;
    return this;
  }

  /**
   * commands must hold at least one entry. An empty list fails at get(0) with
   * IndexOutOfBoundsException.
   */
  public TabProcessRunner withCommands(final List<String> commands) {
    checkNotNull(commands);
    // The first argument is treated specially, in order that we can call
    // the addArguments method with handleQuotingAndEscaping set to true
    m_command = new CommandLine(commands.get(0));

    for (int i = 1; i < commands.size(); i++) {
      m_command.addArgument(commands.get(i), true);
    }

    return this;
  }

  public TabProcessRunner withCommands(String... commands) {
    return withCommands(Lists.newArrayList(commands));
  }

  public TabProcessRunner appendCommand(final String command) {
    checkNotNull(command);
    if (m_command == null) {
      m_command = new CommandLine(command);
    } else {
      // The first call sets the executable and later calls add arguments with default quoting.
      m_command.addArgument(command);
    }

    return this;
  }

  public TabProcessRunner withRedirectErrorStream(final boolean value) {
    m_procBuilder.redirectErrorStream(value);
    return this;
  }

  public TabProcessRunner withDirectory(final Path directory) {
    // A null directory leaves the builder's working directory unchanged.
    if (directory != null) {
      m_procBuilder.directory(directory.toFile());
    }
    return this;
  }

  public TabProcessRunner withLineProcessor(final ILineProcessor processor) {
    m_lineProcessor = processor;
    return this;
  }

  public TabProcessRunner withEnvironment(final String name, final String value) {
    m_procBuilder.environment().put(name, value);
    return this;
  }

  /**
   * Does nothing and returns this runner.
   */
  public TabProcessRunner withLightLogging() {
    return this;
  }

  // Execution

  public int execute(final long timeout, final TimeUnit timeUnit)
      throws IOException, InterruptedException, ExecutionException, TimeoutException {
    // On timeout the future destroys the process and waits for the output reader before
    // TimeoutException is thrown.
    Future<Integer> future = executeAsync();
    return future.get(timeout, timeUnit);
  }

  public int execute(final Duration timeout)
      throws IOException, InterruptedException, ExecutionException, TimeoutException {
    return execute(timeout.toMillis(), TimeUnit.MILLISECONDS);
  }

  public Future<Integer> executeAsync() throws IOException, InterruptedException {
    // A command must have been set first. The builder keeps its state, so each call starts a new
    // process and replaces m_process.
    m_procBuilder.command(m_command.toStrings());
    // Without a line processor nothing reads the output, so a full pipe would block the process
    if (m_lineProcessor == null && m_procBuilder.redirectOutput() == ProcessBuilder.Redirect.PIPE) {
      // A redirect the caller already set on the builder is kept. Only the default pipe is
      // discarded.
      m_procBuilder.redirectOutput(ProcessBuilder.Redirect.DISCARD);
    }
    s_logger.info("Executing command \"{}\"", m_command.toString());
    m_process = m_procBuilder.start();

    // If need to buffer the process output we need to attach a separate thread
    // to read from process input stream for this purpose

    if (m_lineProcessor != null) {
      // The latch exists before the thread starts, so waitForLineProcessorToStart can always see
      // it once a processor is set.
      m_lineProcessorThreadRunningLatch = new CountDownLatch(1);
      m_lineProcessorThread = new ProcessInputStreamHandlerThread(m_process, m_lineProcessor, m_command);
      m_lineProcessorThread.start();
    }

    // m_lineProcessorThread may be null here. The future then skips joining.
    return new ProcessExecuteFuture(m_process, m_lineProcessorThread, m_command);
  }

  /**
   * Return the underlying Process object. Should only be used if the necessary functionality is
   * not provided by this class.
   */
  public Process getProcess() {
    return m_process;
  }

  /**
   * Returns at once when there is no line processor. The await result is ignored, so a timeout
   * here looks the same as a started thread.
   */
  void waitForLineProcessorToStart(final long timeout, final TimeUnit timeUnit) throws InterruptedException {
    if (m_lineProcessorThreadRunningLatch != null)
      m_lineProcessorThreadRunningLatch.await(timeout, timeUnit);
  }

  // Helper classes

  /**
   * A future that supports waiting for a running command to finish and supports
   * being canceled.
   */
  private class ProcessExecuteFuture implements Future<Integer> {
    private final Process m_process;
    private final Thread m_lineProcessingThread;
    private boolean m_wasKilled;
    private final CommandLine m_command;

    ProcessExecuteFuture(final Process process, final Thread lineProcessingThread, final CommandLine command) {
      checkNotNull(process);
      checkNotNull(command);

      m_process = process;
      m_command = command;
      m_lineProcessingThread = lineProcessingThread;
    }

    /**
     * Returns false if the process has exited or interruption is not allowed. Otherwise it
     * destroys the process and waits without limit for the reader to finish. An interrupt during
     * that join is only logged, and the future still counts as cancelled.
     */
    @Override
    public boolean cancel(final boolean mayInterruptIfRunning) {
      // If the process is already done (canceled or just terminated)
      // we return false

      if (!m_process.isAlive())
        return false;

      // Interruptable only means we can destroy the process, nothing else.
      if (!mayInterruptIfRunning)
        return false;

      s_logger.warn("Forcefully terminating command \"{}\"", m_command.toString());
      m_process.destroy();

      if (m_lineProcessingThread != null) {
        try {
          m_lineProcessingThread.join();
        } catch (InterruptedException e) {
          s_logger.error("Error while joining line processing thread.", e);
        }
      }

      m_wasKilled = true;
      return true;
    }

    @Override
    public Integer get() throws InterruptedException, ExecutionException {
      s_logger.debug("Waiting for process to finish...");
      // Blocks without limit. The reader is then joined so that all output has been handled before
      // the exit value is returned.
      int exitValue = m_process.waitFor();
      waitForLineProcessingThreadToJoin();
      return exitValue;
    }

    @Override
    public Integer get(final long timeOut, final TimeUnit timeUnit)
        throws InterruptedException, ExecutionException, TimeoutException {
      s_logger.debug("Waiting for process to finish for " + timeOut + " " + timeUnit.name());
      // Only the process wait is bounded. The join that follows has no time limit.
      boolean exited = m_process.waitFor(timeOut, timeUnit);

      // We still want to wait for the line processing thread to finish, even if
      // the process timed out on exit
      waitForLineProcessingThreadToJoin();

      if (!exited)
        throw new TimeoutException();

      return m_process.exitValue();
    }

    @Override
    public boolean isCancelled() {
      return m_wasKilled;
    }

    @Override
    public boolean isDone() {
      // Also true after the process was destroyed by cancel or by a timeout.
      return !m_process.isAlive();
    }

    private void waitForLineProcessingThreadToJoin() throws InterruptedException {
      s_logger.debug("Waiting for line processing thread to finish...");

      // If you were waiting for a process to finish but are not destroying it,
      // we should do so here so that we always clean up and do not hang
      if (m_process.isAlive()) {
        // Destroying here also marks the future as cancelled, so isCancelled() is true after a
        // timed get that ran out.
        m_process.destroy();
        m_wasKilled = true;
      }

      if (m_lineProcessingThread != null)
        m_lineProcessingThread.join();
    }

  }

  /**
   * The reader thread closes the processor when output ends or reading fails.
   */
  public interface ILineProcessor extends AutoCloseable {
    public void processLine(String str);
  }

  /**
   * Reads the process output line by line and hands each line to the line processor.
   */
  private class ProcessInputStreamHandlerThread extends Thread {
    private final CommandLine m_command;
    private final Process m_process;
    private final ILineProcessor m_lineProcessor;

    ProcessInputStreamHandlerThread(final Process process, final ILineProcessor lineProcessor,
        final CommandLine command) {
      checkNotNull(process);
      checkNotNull(lineProcessor);
      checkNotNull(command);

      m_process = process;
      m_lineProcessor = lineProcessor;
      m_command = command;
    }

    @Override
    public void run() {
      s_logger.debug("Starting to process output from command \"{}\"", m_command.toString());
      // Counted down before any line is read, so waiters are released once the thread runs, not at
      // the first line.
      m_lineProcessorThreadRunningLatch.countDown();

      // Decoded with the platform default charset. The processor is closed in all cases.
      try (InputStreamReader streamReader = new InputStreamReader(m_process.getInputStream());
          BufferedReader bufferedReader = new BufferedReader(streamReader);
          ILineProcessor lineProcessor = getLineProcessor()) {

        String line;
        // The interrupt flag is checked only after readLine returns, so a blocked read is not cut
        // short. The loop ends when the process closes its output.
        while ((line = bufferedReader.readLine()) != null && !isInterrupted()) {
          lineProcessor.processLine(line);
        }

        s_logger.debug("Finished processing output from command \"{}\"", m_command.toString());

      } catch (Exception e) {
        // Do not rethrow here; we only want to quit the execution of this
        // helper thread
        s_logger.error("Error capturing external process output.", e);
      }
    }

    private ILineProcessor getLineProcessor() {
      return m_lineProcessor;
    }

  }

}
