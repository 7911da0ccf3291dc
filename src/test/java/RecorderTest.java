/*
 * Drives recording, playback, pause and stop through RPApplet's page methods with a one second
 * limit, with sound-in.raw feeding the capture line and sound-out.raw collecting what is played.
 * Threads end on their own, so tests poll with await(). The last tests check CircularBuffer's
 * wrap-around and destroy().
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import netscape.javascript.JSObject;
import org.junit.Before;
import org.junit.Test;

// Record, play back, pause and stop through the sound device stand-in
// (stubs/asound.conf: sound-in.raw and sound-out.raw in the working folder),
// behind the licence check.
public class RecorderTest {
    static final File IN = new File("sound-in.raw");
    static final File OUT = new File("sound-out.raw");
    RPApplet applet;
    byte[] input;

    // AppConfig as init() leaves it for a one second limit, then the
    // recorder made as init() makes it.
    static RPApplet recorder() throws Exception {
        // A one second limit means 32000 bytes of recording, the size the tests expect.
        InitTest.resetConfig();
        AppConfig.currentLimit = AppConfig.secondCount = 1;
        AppConfig.minuteCount = AppConfig.hourCount = 0;
        final RPApplet applet = new RPApplet();
        applet.window = JSObject.getWindow(applet);
        applet.audio = new NativeAudio(applet);
        // LibraryLoader sets infoShown only when allocateBuffer succeeds, which setUp checks.
        applet.recorder = new LibraryLoader(applet);
        return applet;
    }

    static void await(final BooleanSupplier condition) throws Exception {
        // At most 200 waits of 50 ms, about ten seconds, before the assertion.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    static byte[] recording(final RPApplet applet) {
        // Only the first size() bytes of the backing array hold recorded data.
        return Arrays.copyOf(applet.audio.getRecBuffer().getBuffer(), applet.audio.getRecBuffer().size());
    }

    // Records the made input up to the one second limit.
    static byte[] record(final RPApplet applet) throws Exception {
        // 48000 bytes is 1.5 seconds, more than the limit, so recording must stop on its own at
        // 32000.
        final byte[] input = new byte[48000];
        for (int i = 0; i < input.length; i++) {
            // Adding i / 251 keeps the 7i pattern from repeating every 256 bytes, so a shifted
            // byte shows up.
            input[i] = (byte) (i * 7 + i / 251);
        }
        Files.write(IN.toPath(), input);
        assertTrue(applet.RECORD());
        await(() -> !applet.audio.recording);
        return input;
    }

    @Before
    public void setUp() throws Exception {
        this.applet = recorder();
        assertTrue(AppConfig.infoShown);
    }

    @Test
    public void recordStopsAtTheLimitAndPlaysBack() throws Exception {
        this.input = record(this.applet);
        await(() -> this.applet.audio.getRecBuffer().eof);
        assertArrayEquals(Arrays.copyOf(this.input, 32000), recording(this.applet));

        assertTrue(this.applet.PLAYBACK());
        await(() -> !this.applet.audio.playing);
        assertArrayEquals(recording(this.applet), Files.readAllBytes(OUT.toPath()));
    }

    @Test
    public void pausedPlaybackWaitsAndResumes() throws Exception {
        final byte[] block = new byte[3200];
        Arrays.fill(block, (byte) 5);
        // A stream, played as NetAudioPlayer has it played.
        final CircularBuffer stream = new CircularBuffer(this.applet.audio, 1, block.length + 1);
        assertTrue(this.applet.audio.play(stream, true));
        // Paused before any data arrives, so 300 ms after the write nothing may have reached
        // sound-out.raw.
        this.applet.PAUSE();
        assertTrue(this.applet.audio.paused);
        stream.write(block, block.length);
        Thread.sleep(300);
        assertEquals(0, OUT.length());
        this.applet.PAUSE();
        // Resume, then EOF, so playback ends with exactly the one block written.
        stream.setEOF();
        await(() -> !this.applet.audio.armed);
        assertArrayEquals(block, Files.readAllBytes(OUT.toPath()));
    }

    @Test
    public void stopAfterPauseLeavesPlaybackFree() throws Exception {
        record(this.applet);
        // The pause comes after the recording has ended; STOPRP must still clear it, and a full
        // 32000 byte playback follows.
        this.applet.PAUSE();
        assertTrue(this.applet.STOPRP());
        assertFalse(this.applet.audio.paused);
        assertTrue(this.applet.PLAYBACK());
        await(() -> !this.applet.audio.playing);
        assertEquals(32000, OUT.length());
    }

    @Test
    public void playbackWithNothingRecorded() {
        // With nothing recorded, PLAYBACK refuses and sets no flag.
        assertFalse(this.applet.PLAYBACK());
        assertFalse(this.applet.audio.playing);
    }

    @Test
    public void recordOverARecordingWarnsOnce() throws Exception {
        record(this.applet);
        // The second RECORD returns true without recording, and only the third one records over
        // the first.
        assertTrue(this.applet.RECORD());
        assertFalse(this.applet.audio.recording);
        assertTrue(this.applet.RECORD());
        await(() -> !this.applet.audio.recording);
        assertEquals(32000, this.applet.audio.getRecBuffer().size());
    }

    @Test
    public void ringReadsOnAfterTheWriterWraps() {
        // Capacity 4: after three writes and two reads, writing two more wraps the write position,
        // and the reads still come out in order.
        final CircularBuffer ring = new CircularBuffer(null, 0, 4);
        ring.write(new byte[] {1, 2, 3}, 3);
        assertEquals(1, ring.read());
        assertEquals(2, ring.read());
        ring.write(new byte[] {4, 5}, 2);
        assertEquals(3, ring.read());
        assertEquals(4, ring.read());
        assertEquals(5, ring.read());
    }

    @Test
    public void destroyAfterStopReleasesTheRecording() {
        // destroy() after start and stop must drop recBuffer.
        this.applet.start();
        this.applet.stop();
        final NativeAudio audio = this.applet.audio;
        this.applet.destroy();
        assertNull(audio.getRecBuffer());
    }
}
