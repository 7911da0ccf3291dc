/*
 * Checks start-up through Page.load and init(): missing parameters and refused licences set
 * AppConfig flags, mostly with no recorder made, and the file queries answer for a present and an
 * absent file. Every test gets a fresh temporary folder as the page's folder.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import org.junit.Before;
import org.junit.Test;

// Start, configuration and the licence check, through init() as the page
// stand-in joins it.
public class InitTest {
    File folder;

    /**
     * AppConfig flags are static, so each test clears them; RecorderTest calls this too.
     */
    static void resetConfig() {
        AppConfig.appletError = AppConfig.urlError = AppConfig.ioError = false;
        AppConfig.checkFailed = AppConfig.dateExpired = AppConfig.loaded = false;
        AppConfig.defaultLimitUsed = AppConfig.infoShown = AppConfig.overwriteAllowed = false;
    }

    @Before
    public void setUp() throws Exception {
        resetConfig();
        this.folder = Files.createTempDirectory("page").toFile();
    }

    RPApplet load(final String... params) throws Exception {
        final String[] args = new String[params.length + 1];
        // page.html need not exist, since only its URL is used, and that makes the temporary
        // folder the code base.
        args[0] = new File(this.folder, "page.html").toURI().toString();
        System.arraycopy(params, 0, args, 1, params.length);
        return Page.load(args);
    }

    @Test
    public void noParameterIsReportedAndMakesNoRecorder() throws Exception {
        final PrintStream stdout = System.out;
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Standard output is captured to see the script that the applet runs through eval, and the
        // finally block restores it.
        System.setOut(new PrintStream(out, true));
        final RPApplet applet;
        try {
            applet = load();
        } finally {
            System.setOut(stdout);
        }
        assertTrue(AppConfig.appletError);
        assertTrue(out.toString().contains("eval: "));
        assertNull(applet.audio);
    }

    @Test
    public void licenceRefusals() throws Exception {
        Files.write(new File(this.folder, "other").toPath(), "example.org\n2999-12-31\n60\n".getBytes());
        // The licensed host example.org differs from the file: document's host, so the check
        // fails.
        load("=other");
        assertTrue(AppConfig.checkFailed);

        resetConfig();
        // A file: document's host is empty.
        Files.write(new File(this.folder, "expired").toPath(), "\n2020-01-31\n60\n".getBytes());
        // The empty host now matches, so only the past expiry fails: dateExpired is set, not
        // checkFailed.
        assertNull(load("=expired").audio);
        assertTrue(AppConfig.dateExpired);
        assertFalse(AppConfig.checkFailed);

        resetConfig();
        // A licence file that is not there sets ioError.
        assertNull(load("=missing").audio);
        assertTrue(AppConfig.ioError);
    }

    @Test
    public void localFileQueries() throws Exception {
        final RPApplet applet = load();
        final File file = new File(this.folder, "take.raw");
        Files.write(file.toPath(), new byte[1234]);
        assertTrue(applet.isExistFile(file.getPath()));
        assertEquals(1234, applet.getFileSize(file.getPath()));
        assertFalse(applet.isExistFile(file.getPath() + "x"));
        // A missing file reports size 0 rather than throwing.
        assertEquals(0, applet.getFileSize(file.getPath() + "x"));
    }
}
