// Stand-in for the browser's JavaScript bridge: the page's window. It runs
// no script; it prints on standard output each script that the applet runs
// in the page and each page function that it calls, with its arguments.
package netscape.javascript;

import java.applet.Applet;
import java.util.Arrays;

public class JSObject {
    public static JSObject getWindow(final Applet applet) {
        return new JSObject();
    }

    public Object eval(final String script) {
        System.out.println("eval: " + script);
        return null;
    }

    public Object call(final String function, final Object[] args) {
        System.out.println("call: " + function + Arrays.toString(args));
        return null;
    }
}
