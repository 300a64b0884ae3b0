/*
 * Discards every byte written and only counts them, so getCount gives the size a sequence of
 * writes would produce without storing the data.
 */
package app.serial;

import java.io.OutputStream;

final class ByteCountingStream extends OutputStream {
    private long count;

    public ByteCountingStream() {
        count = 0;
    }

    @Override
    public void write(int b) {
        count++;
    }

    @Override
    public void write(byte[] b) {
        count += b.length;
    }

    @Override
    public void write(byte[] b, int off, int len) {
        // The check off + len < 0 catches int overflow, for example off 10 with len
        // Integer.MAX_VALUE.
        if (off < 0 || off > b.length || len < 0 || off + len > b.length || off + len < 0) {
            throw new IndexOutOfBoundsException();
        }

        count += len;
    }

    long getCount() {
        return count;
    }
}
