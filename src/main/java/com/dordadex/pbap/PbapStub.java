/*
 * Binder base class for the single-method PbapInterface. A static initializer decodes the
 * interface descriptor. asInterface returns the local object when the binder lives in the same
 * process and wraps remote binders in PbapProxy. onTransact unpacks the check transaction and
 * writes its int result.
 */
package com.dordadex.pbap;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class PbapStub extends Binder implements PbapInterface {

	static {

		char[] v = "I77\005a(pN9>N}irH9*\005U%cZ\0214_`5dK;?".toCharArray();

		int i = 0;
		do {
			int key;
			switch (i % 7) {
			case 0: key = 66; break;
			case 1: key = 48; break;
			case 2: key = 50; break;
			case 3: key = 67; break;
			case 4: key = 109; break;
			case 5: key = 47; break;
			default: key = 106; break;
			}
			v[i] = (char) (key ^ 0x68 ^ v[i]);
			i++;
		} while (i < v.length);

		descriptor = new String(v).intern();
	}

	static final String descriptor;

	static final int TRANSACTION_check = IBinder.FIRST_CALL_TRANSACTION;

	public static PbapInterface asInterface(IBinder obj) {
		if ((obj == null)) {
			return null;
		}
		IInterface iin = obj.queryLocalInterface(descriptor);
		// A local interface is returned only if it implements PbapInterface; otherwise a proxy is
		// built.
		if (((iin != null) && (iin instanceof PbapInterface))) {
			return ((PbapInterface) iin);
		}
		return new PbapProxy(obj);
	}

	@Override
	public IBinder asBinder() {
		return this;
	}

	@Override
	protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
			throws RemoteException {
		if (code == TRANSACTION_check) {
			// enforceInterface throws SecurityException when the caller wrote a different
			// descriptor.
			data.enforceInterface(descriptor);
			int result = check(data.readString());
			reply.writeNoException();
			// The reply holds the no-exception marker followed by the int, and the reader must
			// read them in that order.
			reply.writeInt(result);
			return true;
		}
		// Other transaction codes fall back to Binder's default handling.
		return super.onTransact(code, data, reply, flags);
	}
}
