/*
 * Checked exception carrying an optional message, with no cause or extra state.
 */
package unnamed;

public class ResourceException extends Exception {

	private static final long serialVersionUID = 1L;

	public ResourceException() {
		super();
	}

	public ResourceException(String s) {
		super(s);
	}

}
