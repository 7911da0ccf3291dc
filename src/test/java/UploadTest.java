/*
 * Checks uploading the recording to a local HTTP server and playing it back from there, along with
 * the refusals and a server that is down. Each test records with RecorderTest's helpers, then
 * waits until uploader or player is null again, which marks the end of its thread.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// Upload and play from the server, against the server stand-in on a free
// loopback port, behind the licence check.
public class UploadTest {
    RPApplet applet;
    HttpServer server;
    File folder;

    @Before
    public void setUp() throws Exception {
        this.applet = RecorderTest.recorder();
        this.folder = Files.createTempDirectory("site").toFile();
        // Port 0 takes a free port, and both URLs point at the server root, which stores files in
        // the folder.
        this.server = SiteServer.start(0, this.folder);
        AppConfig.sourceUrl = AppConfig.playBaseUrl = "http://localhost:" + this.server.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        this.server.stop(0);
    }

    @Test
    public void uploadRefusals() throws Exception {
        // Refused with nothing recorded, then with an empty name.
        assertFalse(this.applet.UPLOAD("take"));
        RecorderTest.record(this.applet);
        assertFalse(this.applet.UPLOAD(""));
        assertEquals(null, this.applet.uploader);
    }

    @Test
    public void uploadStoresTheRecordingAndPlaysItFromTheServer() throws Exception {
        RecorderTest.record(this.applet);
        final byte[] recording = RecorderTest.recording(this.applet);
        AppConfig.uploadName = "take";
        // The constructor starts the upload thread, so nothing more is called.
        this.applet.uploader = new ServerVerifier(this.applet, this.applet.audio.getRecBuffer());
        RecorderTest.await(() -> this.applet.uploader == null);
        assertArrayEquals(recording, Files.readAllBytes(new File(this.folder, "take").toPath()));
        // A successful upload leaves the recording empty.
        assertEquals(0, this.applet.audio.getRecBuffer().size());

        assertTrue(this.applet.WEBPLAY("take"));
        RecorderTest.await(() -> this.applet.player == null);
        assertArrayEquals(recording, Files.readAllBytes(RecorderTest.OUT.toPath()));
        // A null name is refused.
        assertFalse(this.applet.WEBPLAY(null));
        // A file that the server lacks ends as a stop.
        assertTrue(this.applet.WEBPLAY("none"));
        RecorderTest.await(() -> this.applet.player == null);
    }

    @Test
    public void uploadToAServerThatIsDownKeepsTheRecording() throws Exception {
        RecorderTest.record(this.applet);
        this.server.stop(0);
        AppConfig.uploadName = "take";
        this.applet.uploader = new ServerVerifier(this.applet, this.applet.audio.getRecBuffer());
        RecorderTest.await(() -> this.applet.uploader == null);
        // A failed upload cancels and keeps all 32000 bytes.
        assertEquals(32000, this.applet.audio.getRecBuffer().size());
    }
}
