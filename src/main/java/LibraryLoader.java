// Readies the recorder, made last in init(). No native library is loaded:
// NativeAudio records and plays through Java Sound.
class LibraryLoader {
    LibraryLoader(final RPApplet applet) {
        if (applet.allocateBuffer()) {
            AppConfig.infoShown = true;
            applet.setJsDll(100);
        }
    }
}
