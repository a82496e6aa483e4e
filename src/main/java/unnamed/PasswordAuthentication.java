/*
 * Pairs an optional user name with password bytes, which ConnectionHandler.handleChallenge hashes
 * after the nonce and a ':'.
 */
package unnamed;

/**
 * A user name (may be null) and its password.
 */
public final class PasswordAuthentication {
    final String user;
    final byte[] password;

    public PasswordAuthentication(String user, byte[] password) {
        this.user = user;
        this.password = password;
    }
}
