/*
 * Signals a startup failure; an optional cause is kept in its own field for getRootCause rather
 * than passed to Exception.
 */
package tmax.jtmax.engine;

public class StartingException extends Exception {
    private Throwable rootCause;

    public StartingException() {
    }

    public StartingException(String msg) {
        super(msg);
    }

    public StartingException(Throwable t) {
        super("WebContainer start error");
        this.rootCause = t;
    }

    public StartingException(String msg, Throwable t) {
        super(msg);
        this.rootCause = t;
    }

    public Throwable getRootCause() {
        return this.rootCause;
    }
}
