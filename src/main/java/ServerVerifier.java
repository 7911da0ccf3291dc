import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// Uploads the recording in its own thread: an HTTP POST of the buffer's
// bytes to the source URL with the upload name.
class ServerVerifier implements Runnable {
    RPApplet applet;
    CircularBuffer buffer;

    ServerVerifier(final RPApplet applet, final CircularBuffer buffer) {
        this.applet = applet;
        this.buffer = buffer;
        new Thread(this).start();
    }

    public void run() {
        boolean sent = false;
        try {
            final HttpURLConnection connection = (HttpURLConnection) new URL(AppConfig.sourceUrl + AppConfig.uploadName).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(this.buffer.size());
            final OutputStream out = connection.getOutputStream();
            out.write(this.buffer.getBuffer(), 0, this.buffer.size());
            out.close();
            sent = connection.getResponseCode() / 100 == 2;
            connection.disconnect();
        } catch (Exception ex) {
            // not sent
        }
        if (sent) {
            this.applet.resetRecording();
        } else {
            this.applet.cancelUpload();
        }
    }
}
