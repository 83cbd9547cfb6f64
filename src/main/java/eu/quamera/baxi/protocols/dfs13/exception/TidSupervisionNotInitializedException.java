/*
 * Checked exception built from either a message text or a wrapped cause; it adds no state beyond
 * what Exception already holds.
 */
package eu.quamera.baxi.protocols.dfs13.exception;

public class TidSupervisionNotInitializedException extends Exception {
	private static final long serialVersionUID = 1L;

    public TidSupervisionNotInitializedException(String msg) {
        super(msg);
    }
	
    public TidSupervisionNotInitializedException(Throwable e) {
        super(e);
    }
}
