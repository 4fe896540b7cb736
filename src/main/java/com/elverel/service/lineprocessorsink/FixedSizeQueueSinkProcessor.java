/*
 * Keeps only the most recent lines handed to processLine, up to a fixed count, and toString joins
 * them oldest first, each followed by a newline.
 */
package com.elverel.service.lineprocessorsink;

import com.google.common.collect.EvictingQueue;
import com.elverel.service.TabProcessRunner;

public class FixedSizeQueueSinkProcessor implements TabProcessRunner.ILineProcessor {
    private final EvictingQueue<String> m_content;

    public FixedSizeQueueSinkProcessor(int size) {
        // When the queue is full, each add drops the oldest line: with size 2, lines a, b, c leave
        // "b\nc\n".
        m_content = EvictingQueue.create(size);
    }

    @Override
    public void close() throws Exception {
    }

    @Override
    public void processLine(String input) {
        m_content.add(input);
    }

    @Override
    public String toString() {
        StringBuffer output = new StringBuffer();
        for (String content : m_content) {
            output.append(content);
            output.append("\n");
        }
        return output.toString();
    }
}
