package com.sollavo.core.player.streamer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

/**
 * A fixed ring of bytes between one writer and one reader. The input stream's read waits for
 * bytes and gives -1 once the output stream is closed and the ring is drained, or at once when the
 * input stream itself is closed. A blocking write waits for room; writing to a closed ring throws.
 */
public class CircularByteBuffer {

    private final byte[] mBuffer;
    private final int mSize;
    private final boolean mBlockingWrite;
    private int mReadPosition;
    private int mAvailable;
    private boolean mInputClosed;
    private boolean mOutputClosed;

    private final InputStream mInputStream = new InputStream() {
        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            return readBytes(b, off, len);
        }

        @Override
        public int available() {
            return getAvailable();
        }

        @Override
        public void close() {
            closeSide(true);
        }
    };

    private final OutputStream mOutputStream = new OutputStream() {
        @Override
        public void write(int b) throws IOException {
            write(new byte[] {(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            writeBytes(b, off, len);
        }

        @Override
        public void close() {
            closeSide(false);
        }
    };

    /**
     * @param size the ring's length in bytes; its array comes from bytesManager under name
     * @param blockingWrite whether a write waits for room (else a write that does not fit throws)
     * @param writeChunk the largest single write the caller makes; a fixed ring does not need it
     */
    public CircularByteBuffer(int size, boolean blockingWrite, StreamerBytesManager bytesManager,
                              StreamerBytesManager.BytesName name, int writeChunk) {
        mBuffer = bytesManager.askFor(name, size);
        mSize = size;
        mBlockingWrite = blockingWrite;
    }

    public InputStream getInputStream() {
        return mInputStream;
    }

    public OutputStream getOutputStream() {
        return mOutputStream;
    }

    /**
     * Empties the ring and opens both of its streams again.
     */
    public synchronized void clear() {
        mReadPosition = 0;
        mAvailable = 0;
        mInputClosed = false;
        mOutputClosed = false;
        notifyAll();
    }

    public synchronized int getAvailable() {
        return mAvailable;
    }

    public synchronized int getSpaceLeft() {
        return mSize - mAvailable;
    }

    private synchronized int readBytes(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        while (mInputClosed || mAvailable == 0) {
            if (mInputClosed || mOutputClosed) {
                return -1;
            }
            waitForChange();
        }
        int n = Math.min(len, mAvailable);
        int first = Math.min(n, mSize - mReadPosition);
        System.arraycopy(mBuffer, mReadPosition, b, off, first);
        System.arraycopy(mBuffer, 0, b, off + first, n - first);
        mReadPosition = (mReadPosition + n) % mSize;
        mAvailable -= n;
        notifyAll();
        return n;
    }

    private synchronized void writeBytes(byte[] b, int off, int len) throws IOException {
        while (len > 0) {
            if (mInputClosed || mOutputClosed) {
                throw new IOException("The circular byte buffer is closed");
            }
            int space = mSize - mAvailable;
            if (space == 0) {
                if (!mBlockingWrite) {
                    throw new IOException("The circular byte buffer is full");
                }
                waitForChange();
                continue;
            }
            int n = Math.min(len, space);
            int writePosition = (mReadPosition + mAvailable) % mSize;
            int first = Math.min(n, mSize - writePosition);
            System.arraycopy(b, off, mBuffer, writePosition, first);
            System.arraycopy(b, off + first, mBuffer, 0, n - first);
            mAvailable += n;
            off += n;
            len -= n;
            notifyAll();
        }
    }

    private synchronized void closeSide(boolean input) {
        if (input) {
            mInputClosed = true;
        } else {
            mOutputClosed = true;
        }
        notifyAll();
    }

    private void waitForChange() throws InterruptedIOException {
        try {
            wait();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException();
        }
    }
}
