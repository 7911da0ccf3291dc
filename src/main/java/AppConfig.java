/*
 * Holds applet-wide settings in static fields, filled once by setHTMLParameters from the hosting
 * page's parameters and from a license file fetched from the applet's code base. The constructor
 * must run first, because setHTMLParameters reads parameters through the stored applet. The
 * license is checked against the page's host and its date, and its time limit then caps any
 * requested limit, which is split into hour, minute and second counts. A failing step sets an
 * error flag and returns early, leaving later fields unset, so callers are expected to inspect
 * those flags.
 */
import java.awt.Color;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

class AppConfig {
    static final boolean ENABLED_FLAG = true;
    static final int DEFAULT_TIME_LIMIT = 20;
    /**
     * Set when no configuration file is named; the limit is then a fixed twenty seconds and no
     * license is loaded.
     */
    static boolean defaultLimitUsed;
    static RPApplet applet;
    /**
     * Read from the configuration file; it stays null when no file is named or when parsing the
     * file fails.
     */
    static LicenseInfo license;
    /**
     * Status flags set by setHTMLParameters. All but colorMissing come with an early return, so
     * fields read after the failing step keep their defaults.
     */
    static boolean appletError;
    static boolean urlError;
    static boolean checkFailed;
    static boolean colorMissing;
    static boolean ioError;
    static boolean dateExpired;
    static boolean loaded;
    static String configUrl;
    static String configName;
    private static final String EMPTY = "";
    /**
     * Licensed limit in seconds, the upper bound for currentLimit.
     */
    static int timeLimit;
    static String sourceUrl;
    static String titlePrefix;
    static String codeBaseUrl;
    static String keyName;
    static String defaultFile = decodeString("");
    static int maskA = 98304;
    static int maskB = 101;
    static boolean infoShown;
    static String playBaseUrl;
    static String uploadName;
    static int hours;
    static String uploadSuffix = decodeString("");
    static int marginX = 30;
    static int widthLimit = 480;
    static int marginY = 66;
    static double scaleFactor = 0.015151515151515152;
    static String labelMinutes = decodeString("");
    static int minutes;
    static String helpText;
    static String footerText;
    static String emptyText = "";
    static String labelSeconds = decodeString("");
    /**
     * Parts of currentLimit. hourCount is only written when the limit reaches one hour; otherwise
     * it keeps its earlier value.
     */
    static int hourCount;
    static int minuteCount;
    static int secondCount;
    static int recordedHours;
    static int recordedMinutes;
    static int recordedSeconds;
    static int requestedLimit;
    /**
     * Effective limit in seconds after capping by the license.
     */
    static int currentLimit = 0;
    static int sizeU;
    static double ratioV;
    static boolean showInfo;
    /**
     * Stays null when the page gives no color parameter.
     */
    static Color backgroundColor = null;
    static boolean overwriteAllowed;
    static boolean alwaysOverwrite;
    static String uploadInfo = "";
    static final boolean ENABLE_DEBUG = true;
    static final boolean DISABLE_DEBUG = false;
    static String appletErrorMessage = decodeString("");
    static String urlErrorMessage = decodeString("");
    static String ioErrorMessage = decodeString("");
    static String checkFailedMessage = decodeString("");
    static String dateExpiredMessage = decodeString("");
    static String idleStatus = decodeString("");
    static String recordingStatus = decodeString("");
    static String playingStatus = decodeString("");
    static String pausedStatus = decodeString("");
    static String emptyBm = "";
    static String stoppedStatus = decodeString("");
    static String uploadingStatus = decodeString("");
    static String streamingStatus = decodeString("");
    static String bufferNotEmptyMessage = decodeString("");
    static String noRecordingMessage = decodeString("");
    static String noUploadDataMessage = decodeString("");
    static String emptyNameMessage = decodeString("");
    static String invalidNameMessage = decodeString("");
    static String noPlayUrlMessage = decodeString("");
    static String uploadCancelledMessage = decodeString("");
    static String captionBx = decodeString("");
    static String captionBy = decodeString("");
    static String captionBz = decodeString("");
    static String captionBA = decodeString("");
    static String captionBB = decodeString("");
    public static boolean logEnabled;

    /**
     * Stores the applet in a static field, so a later instance replaces it for every user of this
     * class.
     */
    AppConfig(final RPApplet applet) {
        AppConfig.applet = applet;
    }

    /**
     * Reads parameters in a fixed order: info display, then configuration and license, time limit,
     * source address, play address, color and overwrite mode. It then builds the derived URL and
     * texts. An early return skips every later step.
     */
    public static void setHTMLParameters() {
        final String infoParameter = AppConfig.applet.getParameter(decodeString(""));
        // A value matching neither comparison leaves showInfo at its previous value.
        if (infoParameter != null) {
            if (infoParameter.equalsIgnoreCase(decodeString(""))) {
                AppConfig.showInfo = true;
            }
            if (infoParameter.equalsIgnoreCase(decodeString(""))) {
                AppConfig.showInfo = false;
            }
        }
        final String configParameter = AppConfig.applet.getParameter(decodeString(""));
        if (configParameter == null || configParameter.equalsIgnoreCase(decodeString(""))) {
            // No configuration file given: fall back to a fixed 20 second limit.
            AppConfig.defaultLimitUsed = true;
            AppConfig.currentLimit = DEFAULT_TIME_LIMIT;
            System.out.println(decodeString(""));
        } else {
            AppConfig.configName = configParameter;
            // The configuration file name is appended to the code base, so the file is resolved
            // relative to the applet's own location.
            AppConfig.configUrl = applet.getCodeBase() + AppConfig.configName;
            try {
                final String host = applet.getDocumentBase().getHost();
                System.out.println(decodeString("") + AppConfig.configName + decodeString("") + host);
                final URL url = new URL(AppConfig.configUrl);
                final DataInputStream dataInputStream = new DataInputStream(url.openStream());
                // The finally block closes the stream whether or not parsing succeeds, and a parse
                // failure is reported as checkFailed.
                try {
                    AppConfig.license = new LicenseInfo(decodeString(""), dataInputStream);
                } catch (Exception ex) {
                    AppConfig.checkFailed = true;
                    System.out.println(decodeString(""));
                    return;
                } finally {
                    dataInputStream.close();
                }
                // The license must accept the host of the page embedding the applet; otherwise
                // loading stops before the limit is read.
                if (!AppConfig.license.checkURL(host)) {
                    AppConfig.checkFailed = true;
                    System.out.println(decodeString(""));
                    return;
                }
                if (!AppConfig.license.checkDate()) {
                    AppConfig.dateExpired = true;
                    System.out.println(decodeString(""));
                    return;
                }
                // Only reached when both the host check and the date check pass.
                AppConfig.timeLimit = AppConfig.license.getTimeLimit();
            } catch (MalformedURLException ex) {
                System.out.println(decodeString("") + ex);
                AppConfig.ioError = true;
                return;
            } catch (IOException ex) {
                System.out.println(decodeString("") + ex);
                AppConfig.ioError = true;
                return;
            } catch (Exception ex) {
                System.out.println(decodeString("") + ex);
                return;
            }
        }
        final String limitParameter = applet.getParameter(decodeString(""));
        // With the default limit the split is fixed at zero minutes and twenty seconds.
        if (AppConfig.defaultLimitUsed) {
            AppConfig.minuteCount = 0;
            AppConfig.secondCount = DEFAULT_TIME_LIMIT;
        } else if (limitParameter != null) {
            // The requested limit never exceeds the licensed one.
            AppConfig.requestedLimit = Integer.valueOf(limitParameter);
            // For example, a request of 90 against a licensed 60 yields 60, while a request of 45
            // stays 45.
            if (AppConfig.requestedLimit <= AppConfig.timeLimit) {
                AppConfig.currentLimit = AppConfig.requestedLimit;
            }
            if (AppConfig.requestedLimit > AppConfig.timeLimit) {
                AppConfig.currentLimit = AppConfig.timeLimit;
            }
            // Example: 3725 seconds gives hourCount 1, minuteCount 3725/60 = 62 and 62 % 60 = 2,
            // and secondCount 5.
            if (AppConfig.currentLimit > 3599) {
                AppConfig.hourCount = AppConfig.currentLimit / 3600;
            }
            AppConfig.minuteCount = AppConfig.currentLimit / 60 % 60;
            AppConfig.secondCount = AppConfig.currentLimit % 60;
        } else {
            // Without a limit parameter the licensed limit is used as is and split the same way.
            AppConfig.currentLimit = AppConfig.timeLimit;
            if (AppConfig.currentLimit > 3599) {
                AppConfig.hourCount = AppConfig.currentLimit / 3600;
            }
            AppConfig.minuteCount = AppConfig.currentLimit / 60 % 60;
            AppConfig.secondCount = AppConfig.currentLimit % 60;
        }
        System.out.println(decodeString("") + AppConfig.hourCount + "" + AppConfig.minuteCount + "" + AppConfig.secondCount);
        final String sourceParameter = applet.getParameter(decodeString(""));
        // A missing source parameter sets appletError and stops before the play address, color and
        // overwrite settings are read.
        if (sourceParameter == null) {
            AppConfig.appletError = true;
            return;
        }
        AppConfig.sourceUrl = sourceParameter;
        if (AppConfig.showInfo) {
            System.out.println(AppConfig.sourceUrl);
            // Prints only the part after the last slash; with no slash, lastIndexOf gives -1 and
            // the whole value is printed.
            System.out.println(sourceParameter.substring(sourceParameter.lastIndexOf('/') + 1));
        }
        final String playParameter = applet.getParameter(decodeString(""));
        if (playParameter == null) {
            AppConfig.urlError = true;
            return;
        }
        AppConfig.playBaseUrl = playParameter;
        final String colorParameter = applet.getParameter(decodeString(""));
        // A missing color is flagged but does not stop loading; backgroundColor then stays null.
        if (colorParameter == null) {
            AppConfig.colorMissing = true;
        } else {
            AppConfig.backgroundColor = parseColor(colorParameter);
        }
        final String overwriteParameter = applet.getParameter(decodeString(""));
        // Without the parameter, overwriting is off. A value matching the first comparison also
        // sets alwaysOverwrite, which nothing here clears.
        if (overwriteParameter == null) {
            AppConfig.overwriteAllowed = false;
        } else {
            if (overwriteParameter.equalsIgnoreCase(decodeString(""))) {
                AppConfig.overwriteAllowed = true;
                AppConfig.alwaysOverwrite = true;
            }
            if (overwriteParameter.equalsIgnoreCase(decodeString(""))) {
                AppConfig.overwriteAllowed = false;
            }
        }
        // Derived values are built last, from fields set above and from fixed strings.
        AppConfig.codeBaseUrl = applet.getCodeBase() + AppConfig.defaultFile;
        AppConfig.helpText = decodeString("") + AppConfig.titlePrefix + decodeString("") + AppConfig.labelSeconds + decodeString("") + AppConfig.labelMinutes + AppConfig.labelSeconds + decodeString("");
        AppConfig.footerText = decodeString("") + AppConfig.labelSeconds + decodeString("") + AppConfig.labelSeconds;
    }

    /**
     * Parses the whole string as hexadecimal three times and keeps one byte each for red, green
     * and blue. For example, FF8000 is 16744448, giving 255, 128 and 0. Bits above the low 24 are
     * dropped. A leading # or a value beyond Integer.MAX_VALUE, such as eight F digits, makes
     * Integer.valueOf throw NumberFormatException.
     */
    static Color parseColor(final String s) {
        final int r = (Integer.valueOf(s, 16) & 0xFF0000) >> 16;
        final int g = (Integer.valueOf(s, 16) & 0xFF00) >> 8;
        final int b = Integer.valueOf(s, 16) & 0xFF;
        return new Color(r, g, b);
    }

    // Reverses the XOR obfuscation applied to string literals.
    private static String decodeString(final String string) {
        // Each character is XORed with one of five keys chosen by its index modulo 5, so index 7
        // uses the case 2 key. Applying the method twice returns the original text, since XOR with
        // the same key cancels out.
        final char[] charArray = string.toCharArray();
        final int length = charArray.length;
        int i = 0;
        while (i < length) {
            int key;
            switch (i % 5) {
                case 0: {
                    key = 61;
                    break;
                }
                case 1: {
                    key = 118;
                    break;
                }
                case 2: {
                    key = 121;
                    break;
                }
                case 3: {
                    key = 61;
                    break;
                }
                default: {
                    key = 44;
                    break;
                }
            }
            charArray[i] = (char)(charArray[i] ^ key);
            i++;
        }
        return new String(charArray);
    }
}
