/*
 * Unchecked state exception whose getCause returns the cause passed to the two-argument
 * constructor.
 */
package unnamed;

public class WrappedStateException extends IllegalStateException {

	private Throwable cause;

	/**
	 * The cause field stays null here, so getCause returns null.
	 */
	public WrappedStateException(String message) {
		super(message);
	}

	public WrappedStateException(String message, Throwable cause) {
		super(message);
		this.cause = cause;
	}

	@Override
	public Throwable getCause() {
		return cause;
	}

}
