/*
 * Client-side binder proxy that marshals a check call into a Parcel transaction to the remote
 * object.
 */
package com.dordadex.pbap;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/** Calls the licensing service living in another process. */
class PbapProxy implements PbapInterface {

	private final IBinder remote;

	PbapProxy(IBinder remote) {
		this.remote = remote;
	}

	@Override
	public IBinder asBinder() {
		return remote;
	}

	@Override
	public int check(String key) throws RemoteException {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			// The token and key must be written in the order the stub reads them.
			data.writeInterfaceToken(PbapStub.descriptor);
			data.writeString(key);
			// When transact returns false the call counts as refused, not as an error.
			if (!remote.transact(PbapStub.TRANSACTION_check, data, reply, 0))
				return NOT_LICENSED;
			// Rethrows an exception the remote side wrote before the result is read.
			reply.readException();
			return reply.readInt();
		} finally {
			// Both parcels go back to the pool on every path, including exceptions.
			reply.recycle();
			data.recycle();
		}
	}
}
