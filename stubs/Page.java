// Stand-in for the web page and the browser's Java plug-in that host the
// applet. Arguments: the document's URL (the code base is its folder) and
// the page's params as name=value. It shows RPApplet in a window, calls
// init() and start(), then reads lines from standard input, each a public
// method of RPApplet with its argument where it takes one (RECORD, UPLOAD
// name, getFileSize path, ...), calls it as the page's buttons do and
// prints what it returns. At the end of input: stop(), destroy(), exit.
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class Page implements AppletStub {
    final URL documentBase;
    final Map<String, String> params = new HashMap<String, String>();

    Page(final String[] args) throws MalformedURLException {
        this.documentBase = new URL(args[0]);
        for (int i = 1; i < args.length; i++) {
            final int eq = args[i].indexOf('=');
            this.params.put(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
    }

    // The applet as the page shows it, after init() and start().
    static RPApplet load(final String[] args) throws MalformedURLException {
        final RPApplet applet = new RPApplet();
        applet.setStub(new Page(args));
        final Frame frame = new Frame();
        frame.add(applet);
        frame.setSize(300, 100);
        frame.setVisible(true);
        applet.init();
        applet.start();
        return applet;
    }

    public static void main(final String[] args) throws Exception {
        final RPApplet applet = load(args);
        final BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            final String[] words = line.trim().split(" ", 2);
            for (final Method method : RPApplet.class.getMethods()) {
                if (method.getName().equals(words[0]) && method.getParameterCount() == words.length - 1) {
                    final Object[] arg = words.length > 1 ? new Object[] {words[1]} : new Object[0];
                    System.out.println(words[0] + " -> " + method.invoke(applet, arg));
                }
            }
        }
        applet.stop();
        applet.destroy();
        System.exit(0);
    }

    public boolean isActive() {
        return true;
    }

    public URL getDocumentBase() {
        return this.documentBase;
    }

    public URL getCodeBase() {
        try {
            return new URL(this.documentBase, ".");
        } catch (MalformedURLException ex) {
            return this.documentBase;
        }
    }

    public String getParameter(final String name) {
        return this.params.get(name);
    }

    public AppletContext getAppletContext() {
        return null;
    }

    public void appletResize(final int width, final int height) {
    }
}
