/*
 * Holds CSV text in a StringBuilder that CSVBufferWriter fills directly through getCollector. The
 * Writer methods write and flush do nothing, so text sent through the Writer interface is dropped.
 * getCollection drains the buffer and returns it as UTF-8 bytes, and close and clear discard it.
 */
package com.amazon.sct.nosqlextractor.structures;

import java.io.IOException;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class CSVCollector extends Writer {

    private final StringBuilder buffer = new StringBuilder();

    @Override
    public void write(char[] cbuf, int off, int len) throws IOException {

    }

    StringBuilder getCollector() {
        return buffer;
    }

    @Override
    public void flush() throws IOException {

    }

    /**
     * Counts chars, not the UTF-8 bytes getCollection returns.
     */
    public int size() {
        return buffer.length();
    }

    /**
     * Copies the text, then empties the buffer, so each call returns only what was added since the
     * previous one.
     */
    public byte[] getCollection() {
        CharBuffer temp = CharBuffer.allocate(buffer.length());
        buffer.getChars(0, buffer.length(), temp.array(), 0);
        buffer.delete(0, Integer.MAX_VALUE);
        temp.position(0);
        return toUTF8BytesArray(temp);
    }

    private static final Charset UTF8 = StandardCharsets.UTF_8;

    private byte[] toUTF8BytesArray(CharBuffer charBuffer) {
        ByteBuffer byteBuffer = UTF8.encode(charBuffer);
        // The encoder's backing array may have spare capacity, so only the bytes from position to
        // limit are copied.
        return Arrays.copyOfRange(byteBuffer.array(), byteBuffer.position(), byteBuffer.limit());
    }

    @Override
    public void close() {
        buffer.delete(0, Integer.MAX_VALUE);
    }

    public void clear() {
        buffer.delete(0, Integer.MAX_VALUE);
    }
}
