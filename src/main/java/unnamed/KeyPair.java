package unnamed;

/**
 * A user name (may be null) and its password.
 */
public final class KeyPair {
    final String user;
    final byte[] secret;

    public KeyPair(String user, byte[] secret) {
        this.user = user;
        this.secret = secret;
    }
}
