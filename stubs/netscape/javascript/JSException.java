// Stand-in for the browser's JavaScript bridge: the error of a script.
package netscape.javascript;

public class JSException extends RuntimeException {
    public JSException(final String message) {
        super(message);
    }
}
