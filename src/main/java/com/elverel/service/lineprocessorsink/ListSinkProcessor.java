/*
 * Appends each received line to a list the caller supplies, so the caller reads the output from
 * its own list; close does nothing.
 */
package com.elverel.service.lineprocessorsink;

import com.google.common.base.Preconditions;
import com.elverel.service.TabProcessRunner;

import java.util.List;

public class ListSinkProcessor implements TabProcessRunner.ILineProcessor {
    private final List<String> m_output;

    public ListSinkProcessor(List<String> output) {
        Preconditions.checkNotNull(output);
        m_output = output;
    }

    @Override
    public void close() throws Exception {
    }

    @Override
    public void processLine(String input) {
        m_output.add(input);
    }
}
