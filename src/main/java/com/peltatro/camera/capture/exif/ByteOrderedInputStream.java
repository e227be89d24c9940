/*
 * Wraps an input stream, counts every byte read or skipped through it, and decodes fixed-width
 * integers in a byte order the caller can change. readInt and readShort fill a small scratch array
 * that a ByteBuffer shares, rewind that buffer and decode in its current order, so setByteOrder
 * affects every later read. The running count lets skipTo move to an absolute offset measured from
 * when the stream was wrapped. readFully and skipFully throw EOFException whenever a single
 * underlying call returns fewer bytes than asked.
 */
package com.peltatro.camera.capture.exif;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;

class ByteOrderedInputStream extends FilterInputStream {
    /**
     * Bytes consumed since wrapping; every read and skip override adds to it, and end-of-stream
     * results add nothing.
     */
    private int bytesRead = 0;
    private final byte[] scratch = new byte[8];
    /**
     * Shares storage with scratch, so the bytes read into scratch are exactly what getInt and
     * getShort decode.
     */
    private final ByteBuffer buffer = ByteBuffer.wrap(scratch);

    /**
     * Constructor.
     *
     * @param in InputStream to wrap
     */
    protected ByteOrderedInputStream(InputStream in) {
        super(in);
    }

    public int readInt() throws IOException {
        readFully(scratch, 0, 4);
        ((Buffer) buffer).rewind();
        return buffer.getInt();
    }

    public void readFully(byte[] buffer, int start, int length) throws IOException {
        if (read(buffer, start, length) != length) {
            throw new EOFException();
        }
    }

    public short readShort() throws IOException {
        readFully(scratch, 0, 2);
        ((Buffer) buffer).rewind();
        return buffer.getShort();
    }

    public String readString(int numOfBytes, Charset charset) throws IOException {
        byte[] bytes = new byte[numOfBytes];
        readFully(bytes);
        return new String(bytes, charset);
    }

    public void skipTo(long total) throws IOException {
        // Turns an absolute offset into a relative skip, e.g. with 10 bytes read, a total of 24
        // skips 14.
        skipFully(total - bytesRead);
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        final int bytesRead = in.read(buffer);
        this.bytesRead += bytesRead >= 0 ? bytesRead : 0;
        return bytesRead;
    }

    @Override
    public long skip(long byteCount) throws IOException {
        long skipped = in.skip(byteCount);
        bytesRead += skipped;
        return skipped;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        final int bytesRead = in.read(buffer, offset, length);
        this.bytesRead += bytesRead >= 0 ? bytesRead : 0;
        return bytesRead;
    }

    @Override
    public int read() throws IOException {
        final int b = in.read();
        bytesRead += b >= 0 ? 1 : 0;
        return b;
    }

    public ByteOrder getByteOrder() {
        return buffer.order();
    }

    public int getBytesRead() {
        return bytesRead;
    }

    public void readFully(byte[] buffer) throws IOException {
        readFully(buffer, 0, buffer.length);
    }

    public long readUnsignedInt() throws IOException {
        // Masking keeps the low 32 bits as a non-negative long, so -1 becomes 4294967295.
        return readInt() & (0xffffffffL);
    }

    public int readUnsignedShort() throws IOException {
        return readShort() & 0xffff;
    }

    /**
     * Sets the byte order of this stream.
     *
     * @param byteOrder to set
     */
    public void setByteOrder(ByteOrder byteOrder) {
        buffer.order(byteOrder);
    }

    public void skipFully(long byteCount) throws IOException {
        long bytesSkipped = skip(byteCount);
        if (bytesSkipped != byteCount) {
            throw new EOFException();
        }
    }
}
