/*
 * Binder interface for the licensing check, with the answer codes that check returns.
 */
package com.dordadex.pbap;

import android.os.IInterface;
import android.os.RemoteException;

/** The licensing service's interface: answers a licence request for a key. */
public interface PbapInterface extends IInterface {

	/** Answer of a service that grants the licence; every other answer refuses it. */
	int LICENSED = 1;
	/**
	 * The answer PbapProxy also returns when the transaction is not delivered.
	 */
	int NOT_LICENSED = 2;

	/**
	 * Returns a licence answer code for the key; a failed remote call throws RemoteException.
	 */
	int check(String key) throws RemoteException;
}
