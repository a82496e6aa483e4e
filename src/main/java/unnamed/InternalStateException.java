/*
 * Unchecked state exception that keeps its cause in a field, which getCause returns.
 */
package unnamed;

public class InternalStateException extends IllegalStateException {

	private Throwable cause;

	InternalStateException(String message, Throwable cause) {
		super(message);
		this.cause = cause;
	}

	@Override
	public Throwable getCause() {
		return cause;
	}
}
