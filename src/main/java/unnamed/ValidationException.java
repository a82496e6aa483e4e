/*
 * Checked exception thrown with or without a message; adds no fields of its own.
 */
package unnamed;

public class ValidationException extends Exception {

	private static final long serialVersionUID = 1L;

	public ValidationException() {
		super();
	}

	public ValidationException(String s) {
		super(s);
	}

}
