/*
 * Buffered stream whose bulk read fills the caller's array as far as it can. It reuses the
 * inherited buf, pos, count and mark fields through private fill and readBuffered helpers. read
 * keeps calling readBuffered until the request is full or the source gives nothing. A request at
 * least as large as the internal buffer, with no mark set, skips the buffer and reads the source
 * directly. A grown buffer is swapped in by compareAndSet on buf, so a close that has already
 * replaced buf causes an IOException instead of being overwritten.
 */
package com.lorretra.download.core;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public class LargeBufferedInputStream extends BufferedInputStream {
    /**
     * Bound by name to BufferedInputStream's buf field; only fill uses it, to swap in a larger
     * array.
     */
    private static final AtomicReferenceFieldUpdater<BufferedInputStream, byte[]> bufUpdater =
            AtomicReferenceFieldUpdater.newUpdater
            (BufferedInputStream.class, byte[].class, "buf");
    public LargeBufferedInputStream(InputStream in) {
        super(in);
    }

    /**
     * Called only when pos has reached count. Growth doubles pos, capped at marklimit: pos 8192
     * with markpos 0 and marklimit 20000 gives 16384. count stays at pos when the source returns
     * nothing.
     */
    private void fill() throws IOException {
        byte[] buffer = getBufferOrThrow();
        if (markpos < 0) {
            pos = 0;            /* no mark: throw away the buffer */
        } else if (pos >= buffer.length)  /* no room left in buffer */
            if (markpos > 0) {  /* can throw away early part of the buffer */
                int sz = pos - markpos;
                System.arraycopy(buffer, markpos, buffer, 0, sz);
                pos = sz;
                markpos = 0;
            } else if (buffer.length >= marklimit) {
                markpos = -1;   /* buffer got too big, invalidate mark */
                pos = 0;        /* drop buffer contents */
            } else {            /* grow buffer */
                int nsz = pos * 2;
                if (nsz > marklimit)
                    nsz = marklimit;
                byte[] nbuf = new byte[nsz];
                System.arraycopy(buffer, 0, nbuf, 0, pos);
                if (!bufUpdater.compareAndSet(this, buffer, nbuf)) {
                    // Can't replace buf if there was an async close.
                    // Note: This would need to be changed if fill()
                    // is ever made accessible to multiple threads.
                    // But for now, the only way CAS can fail is via close.
                    throw new IOException("Stream closed");
                }
                buffer = nbuf;
            }
        count = pos;
        int n = getStreamOrThrow().read(buffer, pos, buffer.length - pos);
        if (n > 0)
            count = n + pos;
    }

    /**
     * Check to make sure that buffer has not been nulled out due to
     * close; if not return it;
     */
    private byte[] getBufferOrThrow() throws IOException {
        byte[] buffer = buf;
        if (buffer == null)
            throw new IOException("Stream closed");
        return buffer;
    }

    /**
     * Check to make sure that underlying input stream has not been
     * nulled out due to close; if not return it;
     */
    private InputStream getStreamOrThrow() throws IOException {
        InputStream stream = in;
        if (stream == null)
            throw new IOException("Stream closed");
        return stream;
    }

    /**
     * Serves data from the buffer when any is left; otherwise reads straight from the source for
     * large unmarked requests, or calls fill and returns -1 if it still has nothing.
     */
    private int readBuffered(byte[] bytes, int off, int len) throws IOException {
        int avail = count - pos;
        if (avail <= 0) {
            byte[] buffer = getBufferOrThrow();
            if (len >= buffer.length && markpos < 0) {
               return getStreamOrThrow().read(bytes, off, len);
            }
            fill();
            avail = count - pos;
            if (avail <= 0) return -1;
        }
        int cnt = (avail < len) ? avail : len;
        System.arraycopy(getBufferOrThrow(), pos, bytes, off, cnt);
        pos += cnt;
        return cnt;
    }

    @Override
    public synchronized int read(byte[] b, int off, int len)
            throws IOException {
        getBufferOrThrow();
        // ORing the four values is negative exactly when one is negative: a negative off or len,
        // an off+len overflow, or a range past the end of b.
        if ((off | len | (off + len) | (b.length - (off + len))) < 0) {
            throw new IndexOutOfBoundsException();
        } else if (len == 0) {
            return 0;
        }
        int n = 0;
        for (;;) {
            int nread = readBuffered(b, off + n, len - n);
            // -1 or 0 is passed back only when nothing was read; otherwise the partial count is
            // returned.
            if (nread <= 0)
                return (n == 0) ? nread : n;
            n += nread;
            if (n >= len)
                return n;
        }
    }
}
