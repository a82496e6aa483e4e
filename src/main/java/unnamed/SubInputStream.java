/*
 * Base for streams that read part of a wrapped stream, holding it and a starting count. markEnd
 * passes an end state to the wrapped stream when it is an IndefiniteLengthInputStream.
 */
package unnamed;

import java.io.InputStream;

abstract class SubInputStream extends InputStream {

    protected final InputStream wrapped;
    private int remaining;

    SubInputStream(InputStream wrapped, int remaining) {
        this.wrapped = wrapped;
        this.remaining = remaining;
    }

    int getRemaining() {
        return this.remaining;
    }

    protected void markEnd(boolean state) {
        if (this.wrapped instanceof IndefiniteLengthInputStream) {
            IndefiniteLengthInputStream stream = (IndefiniteLengthInputStream) this.wrapped;
            stream.setEnabled(state);
        }
    }

}
