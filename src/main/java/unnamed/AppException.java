/*
 * Checked exception base with a static integer flag shared across all instances, which flagCode
 * turns into a code.
 */
package unnamed;

public class AppException extends Exception {

	private Throwable cause;

	private static int flag = 0;

	static {
		if(getFlag()!=0) setFlag(43);
	}

	public AppException() {
		super();
	}

	public AppException(String s) {
		super(s);
	}

	public static int getFlag() {
		return flag;
	}

	public static void setFlag(int flag) {
		AppException.flag = flag;
	}

	public static int flagCode() {
		// Yields 71 while the flag is 0, and 0 for any other value.
		return (getFlag() == 0) ? 71 : 0;
	}

	@Override
	public Throwable getCause() {
		return cause;
	}

}
