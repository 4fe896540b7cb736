/*
 * Appends each received line to a StringBuilder the caller supplies, by default followed by the
 * platform line separator; close does nothing, so the builder stays usable.
 */
package com.elverel.service.lineprocessorsink;

import com.google.common.base.Preconditions;
import com.elverel.service.TabProcessRunner;

public class StringSinkProcessor implements TabProcessRunner.ILineProcessor {

    private final StringBuilder m_strBld;
    private boolean m_appendNewLine;

    public StringSinkProcessor(StringBuilder strBld) {
        this(strBld, true);
    }

    public StringSinkProcessor(StringBuilder strBld, boolean appendNewLine) {
        Preconditions.checkNotNull(strBld);
        m_strBld = strBld;
        m_appendNewLine = appendNewLine;
    }

    @Override
    public void close() throws Exception {
    }

    @Override
    public void processLine(String input) {
        m_strBld.append(input);
        // With appendNewLine false, lines run together: "ab" then "cd" give "abcd".
        if (m_appendNewLine) {
            m_strBld.append(System.lineSeparator());
        }
    }
}
