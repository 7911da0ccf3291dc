import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// Plays a recording from the site's server as it arrives: the fetched
// bytes (raw 16 kHz 16-bit mono PCM) go into a CircularBuffer that the
// applet's NativeAudio plays.
class NetAudioPlayer implements Runnable {
    RPApplet applet;
    String url;
    HttpURLConnection connection;
    volatile boolean stopped;

    NetAudioPlayer(final RPApplet applet) {
        this.applet = applet;
    }

    void startPlay(final String base, final String name) {
        this.url = base + name;
        new Thread(this).start();
    }

    void stopPlay() {
        this.stopped = true;
        if (this.connection != null) {
            this.connection.disconnect();
        }
    }

    public void run() {
        CircularBuffer buffer = null;
        try {
            this.connection = (HttpURLConnection) new URL(this.url).openConnection();
            final InputStream in = this.connection.getInputStream();
            // One byte more than the answer, so that the ring never wraps.
            buffer = new CircularBuffer(this.applet.audio, 1, this.connection.getContentLength() + 1);
            if (!this.stopped && this.applet.audio.play(buffer, true)) {
                final byte[] block = new byte[NativeAudio.BLOCK];
                int n;
                while (!this.stopped && (n = in.read(block)) > 0) {
                    buffer.write(block, n);
                }
            } else {
                buffer = null;
            }
            in.close();
        } catch (Exception ex) {
            // the fetch failed or was stopped
        }
        if (buffer != null) {
            // NativeAudio plays to the end, then stops the applet.
            buffer.setEOF();
        } else if (!this.stopped) {
            this.applet.STOPRP();
            this.applet.scriptSTOP();
        }
    }
}
