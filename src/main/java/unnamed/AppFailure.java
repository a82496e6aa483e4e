/*
 * Checked failure type that inherits AppException's getCause and static flag unchanged.
 */
package unnamed;

/**
 * A failure exception.
 *
 */
public class AppFailure extends AppException {

	public AppFailure() {
		super();
	}

	public AppFailure(String s) {
		super(s);
	}

}
