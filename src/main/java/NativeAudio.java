/*
 * Captures sound into CircularBuffer objects and plays it from them through Java Sound, each
 * direction on its own thread. jRecord starts record(), which fills recBuffer, and play() starts
 * playLine(), which copies a buffer to the output line. jPause and jStop reach those threads only
 * through the volatile flags, which the threads check once per block. new16k must run before
 * jRecord or jPlay.
 */
import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

// The recorder: records into and plays from a CircularBuffer through
// Java Sound, 16 kHz, 16-bit signed, mono PCM.
class NativeAudio {
    static final AudioFormat FORMAT = new AudioFormat(16000f, 16, 1, true, false);
    /**
     * 16000 samples a second, 2 bytes each, one channel.
     */
    static final int BYTES_PER_SECOND = 32000;
    /**
     * A tenth of a second for each device read or write.
     */
    static final int BLOCK = 3200;
    RPApplet applet;
    CircularBuffer recBuffer;
    CircularBuffer playBuffer;
    volatile boolean recording;
    volatile boolean playing;
    volatile boolean paused;
    volatile boolean armed;

    NativeAudio(final RPApplet applet) {
        this.applet = applet;
    }

    // One second more than the limit, so that setJsTimer stops the
    // recording before the buffer is full.
    boolean new16k() {
        // A 60 second limit gives 61 * 32000 = 1952000 bytes; a failed allocation returns false
        // instead of an error.
        try {
            this.recBuffer = new CircularBuffer(this, 0, (AppConfig.currentLimit + 1) * BYTES_PER_SECOND);
            return true;
        } catch (OutOfMemoryError ex) {
            return false;
        }
    }

    void delete16k() {
        // The threads are stopped first, so no loop keeps using the buffer that is dropped.
        this.jStop();
        this.recBuffer = null;
    }

    CircularBuffer getRecBuffer() {
        return this.recBuffer;
    }

    boolean jRecord() {
        final TargetDataLine line;
        // A line that cannot open returns false before the buffer or any flag changes.
        try {
            line = AudioSystem.getTargetDataLine(FORMAT);
            line.open(FORMAT);
        } catch (Exception ex) {
            return false;
        }
        line.start();
        this.recBuffer.reset();
        // paused is cleared before recording is set, so the new thread keeps its first blocks.
        this.paused = false;
        this.recording = true;
        new Thread(() -> this.record(line)).start();
        return true;
    }

    private void record(final TargetDataLine line) {
        final byte[] block = new byte[BLOCK];
        int total = 0;
        while (this.recording) {
            final int n = line.read(block, 0, block.length);
            // While paused the line is still read and its data dropped, so nothing queues up for
            // the resume.
            if (this.paused || n <= 0) {
                continue;
            }
            if (this.recBuffer.write(block, n) < 0) {
                break;
            }
            total += n;
            // A peak of 16384 gives level 50, and a sample of -32768 gives 100.
            this.applet.setRecordLevel(peak(block, n) * 100 / 32768);
            this.applet.setJsTimer(new double[] {(double) total / BYTES_PER_SECOND});
        }
        line.close();
        this.recBuffer.setEOF();
    }

    private static int peak(final byte[] block, final int n) {
        int peak = 0;
        for (int i = 0; i + 1 < n; i += 2) {
            // The low byte is taken unsigned and the high byte signed, as a little-endian short; i
            // + 1 < n skips a trailing odd byte.
            peak = Math.max(peak, Math.abs((short) ((block[i] & 0xFF) | (block[i + 1] << 8))));
        }
        return peak;
    }

    boolean jPlay() {
        this.recBuffer.restart();
        return this.play(this.recBuffer, false);
    }

    // Plays a buffer from its read position: the recording, or a stream
    // (armed) that NetAudioPlayer fills.
    boolean play(final CircularBuffer buffer, final boolean stream) {
        final SourceDataLine line;
        try {
            line = AudioSystem.getSourceDataLine(FORMAT);
            line.open(FORMAT);
        } catch (Exception ex) {
            return false;
        }
        line.start();
        this.paused = false;
        buffer.paused(false);
        this.playBuffer = buffer;
        // Only one of playing and armed is set, and jStop clears both, so it ends either kind of
        // playback.
        this.playing = !stream;
        this.armed = stream;
        new Thread(() -> this.playLine(buffer, line)).start();
        return true;
    }

    private void playLine(final CircularBuffer buffer, final SourceDataLine line) {
        final byte[] block = new byte[BLOCK];
        int total = 0;
        int n;
        try {
            while ((this.playing || this.armed) && (n = buffer.read(block, 0, block.length)) > 0) {
                // Only whole 2-byte samples reach the line: n = 3199 writes 3198 bytes.
                line.write(block, 0, n - n % 2);
                total += n;
                this.applet.setJsTimer(new double[] {(double) total / BYTES_PER_SECOND});
            }
        } catch (IOException ex) {
            // CircularBuffer throws none
        }
        line.drain();
        line.close();
        // At the end of the data the applet is back to stopped.
        if (this.playing || this.armed) {
            this.applet.STOPRP();
            this.applet.scriptSTOP();
        }
    }

    void jPause() {
        this.paused = !this.paused;
        if (this.playBuffer != null) {
            this.playBuffer.paused(this.paused);
        }
    }

    // Ends a recording or a playback without waiting for its thread.
    void jStop() {
        this.recording = false;
        this.playing = false;
        this.armed = false;
        this.paused = false;
        // The buffer is unpaused too, so a stopped playback does not leave it held paused.
        if (this.playBuffer != null) {
            this.playBuffer.paused(false);
        }
    }
}
