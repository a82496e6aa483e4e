/*
 * A PbapBackend that always counts one entry, so it is always available.
 */
package com.dordadex.pbap;

/** Where no phone data can be read: serves the owner's card alone. */
class FallbackPbapBackend extends PbapBackend {

    FallbackPbapBackend(BluetoothPbapService service) {
        super(service);
    }

    @Override
    int count() {
        return 1;
    }
}
