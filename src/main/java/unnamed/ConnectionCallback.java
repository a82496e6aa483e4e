package unnamed;

/**
 * Answers OBEX authentication for a session.
 */
public interface ConnectionCallback {
    /**
     * A challenge came from the client: gives the user and password to answer it, or null.
     */
    PasswordAuthentication onAuthenticationChallenge(String description, boolean userIdRequired, boolean fullAccess);

    /**
     * The client answered our challenge: gives the password expected of this user, or null.
     */
    byte[] onAuthenticationResponse(byte[] userName);
}
