import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

// The licence file named by the config parameter: one a line, the licensed
// host, the last day of the licence (yyyy-MM-dd) and the recording limit in
// seconds. A file that cannot be read so throws.
class LicenseInfo {
    String host;
    Date expiry;
    int timeLimit;

    LicenseInfo(final String name, final DataInputStream in) throws IOException, ParseException {
        final BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        this.host = reader.readLine().trim();
        this.expiry = new SimpleDateFormat("yyyy-MM-dd").parse(reader.readLine().trim());
        this.timeLimit = Integer.parseInt(reader.readLine().trim());
    }

    boolean checkURL(final String host) {
        return this.host.equalsIgnoreCase(host);
    }

    // The licence holds through its last day.
    boolean checkDate() {
        return new Date().getTime() < this.expiry.getTime() + 24L * 3600 * 1000;
    }

    int getTimeLimit() {
        return this.timeLimit;
    }
}
