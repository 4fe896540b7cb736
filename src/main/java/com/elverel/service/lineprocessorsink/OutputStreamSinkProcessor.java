package com.elverel.service.lineprocessorsink;

import com.google.common.base.Preconditions;
import com.elverel.service.TabProcessRunner;

import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * An ILineProcessor that spits output it receives into an OutputStream
 *
 */
public final class OutputStreamSinkProcessor implements TabProcessRunner.ILineProcessor {

    private PrintWriter m_writer = null;


    /**
     * Constructor for this class.
     *
     * @param outputStream the output stream
     */
    public OutputStreamSinkProcessor(OutputStream outputStream) {
        Preconditions.checkNotNull(outputStream);
        m_writer = new PrintWriter(outputStream);
    }


    @Override
    public void processLine(String input) {
        // Write errors are not thrown here.
        m_writer.println(input);
    }


    @Override
    public void close() throws Exception {
        // Flushing first sends buffered lines out; closing also closes the caller's stream, and
        // nulling the writer makes a repeated close do nothing.
        if (m_writer != null) {
            m_writer.flush();
            m_writer.close();
            m_writer = null;
        }
    }

}
