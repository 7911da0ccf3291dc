/*
 * Byte stream backed by a fixed-size ring. A producer thread calls write, and a consumer reads
 * through the InputStream interface, polling every 50 ms while the ring is empty or paused. setEOF
 * ends the stream once unread bytes are drained. writeMark records how far writing has reached, so
 * restart can replay the stored bytes from the start.
 */
import java.io.InputStream;

class CircularBuffer extends InputStream {
    NativeAudio source;
    byte[] buffer;
    int capacity;
    int writePos;
    int readPos;
    /**
     * Count of unread bytes, volatile so the polling reader sees updates from the writer.
     */
    volatile int available;
    /**
     * Furthest write position since the last reset; it backs size, setEOF and restart.
     */
    int writeMark;
    volatile boolean eof;
    volatile boolean paused;
    int tag;
    public static boolean strictMode;
    boolean debug;
    static final int POLL_INTERVAL_MS = 50;

    public CircularBuffer(final NativeAudio source, final int tag, final int capacity) {
        this.writeMark = 0;
        this.eof = false;
        this.source = source;
        this.tag = tag;
        this.capacity = capacity;
        this.buffer = new byte[this.capacity];
        this.reset();
    }

    /**
     * Accepts a chunk only whole: if it would overflow the free space, it returns -1 and copies
     * nothing. Example: with capacity 10, writePos 8 and count 5, two bytes go to indexes 8 and 9
     * and three go to 0 to 2, and writePos becomes 3.
     */
    public int write(final byte[] data, final int count) {
        if (this.available + count > this.capacity) {
            return -1;
        }
        synchronized (this) {
            if (this.writePos + count <= this.capacity) {
                System.arraycopy(data, 0, this.buffer, this.writePos, count);
            } else {
                // The data wraps around the end of the ring.
                int head = this.capacity - this.writePos;
                System.arraycopy(data, 0, this.buffer, this.writePos, head);
                System.arraycopy(data, head, this.buffer, 0, count - head);
            }
            this.available += count;
        }
        this.writePos += count;
        if (this.writePos >= this.capacity) {
            this.writePos -= this.capacity;
        }
        // After wrapping, writePos falls below writeMark, so the mark keeps its higher value.
        if (this.writeMark < this.writePos) {
            this.writeMark = this.writePos;
        }
        return count;
    }

    /**
     * Returns a byte as 0 to 255, or -1 once the end is signalled and nothing is left; otherwise
     * it blocks.
     */
    public int read() {
        // Wait until data arrives or the end of the stream is signalled.
        while (this.available == 0 && !this.eof) {
            try {
                Thread.sleep(POLL_INTERVAL_MS);
            } catch (InterruptedException ex) {
                // keep polling
            }
        }
        // The pause check follows the data wait, so a paused reader keeps waiting even when bytes
        // are ready.
        while (this.paused) {
            try {
                Thread.sleep(POLL_INTERVAL_MS);
            } catch (InterruptedException ex) {
                // keep polling
            }
        }
        if (this.eof && this.available == 0) {
            return -1;
        }
        byte b;
        synchronized (this) {
            b = this.buffer[this.readPos];
            --this.available;
        }
        // Masking keeps bytes above 127 from turning negative, which a caller would take for end
        // of stream.
        int value = b & 0xFF;
        ++this.readPos;
        if (this.readPos >= this.capacity) {
            this.readPos -= this.capacity;
        }
        if (this.available < 0) {
            return -1;
        }
        return value;
    }

    public void reset() {
        synchronized (this) {
            this.readPos = 0;
            this.writePos = 0;
            this.available = 0;
            this.eof = false;
            this.writeMark = 0;
        }
    }

    public void setEOF() {
        this.eof = true;
        if (this.debug) {
            System.out.println(decodeString("") + this.tag);
            this.dump();
        }
        // Moves writePos to writeMark, the furthest point written before the end was signalled.
        this.writePos = this.writeMark;
    }

    /**
     * Rewinds the reader to index 0 and makes writeMark bytes readable again, so 4000 written
     * bytes can be read again from the first.
     */
    public synchronized void restart() {
        this.readPos = 0;
        this.available = this.writeMark;
        if (this.debug) {
            System.out.println(decodeString("") + this.available);
        }
    }

    public byte[] getBuffer() {
        return this.buffer;
    }

    public int size() {
        return this.writeMark;
    }

    /**
     * Lets a caller set how many bytes restart and size treat as stored.
     */
    public void setSize(final int writeMark) {
        this.writeMark = writeMark;
    }

    public void paused(final boolean paused) {
        this.paused = paused;
    }

    public void dump() {
        if (this.debug) {
            System.out.println(decodeString("") + this.available + decodeString("") + this.writePos + decodeString("") + this.readPos + decodeString("") + this.writeMark);
        }
    }

    // Reverses the XOR obfuscation applied to string literals.
    private static String decodeString(final String string) {
        // Same five-key cycle by index modulo 5 as the other string decoder, with its own keys;
        // XORing twice restores the text.
        final char[] charArray = string.toCharArray();
        final int length = charArray.length;
        int i = 0;
        while (i < length) {
            int key;
            switch (i % 5) {
                case 0: {
                    key = 63;
                    break;
                }
                case 1: {
                    key = 93;
                    break;
                }
                case 2: {
                    key = 111;
                    break;
                }
                case 3: {
                    key = 98;
                    break;
                }
                default: {
                    key = 77;
                    break;
                }
            }
            charArray[i] = (char)(charArray[i] ^ key);
            i++;
        }
        return new String(charArray);
    }
}
