/*
 * ServiceConnection for the licensing bind. It turns the binder into a PbapInterface and calls
 * PbapConfig.ask with it; a null interface means nothing is asked.
 */
package com.dordadex.pbmain;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.dordadex.pbap.PbapInterface;
import com.dordadex.pbap.PbapStub;

/** The connection to the licensing service; asks it as soon as it is bound. */
final class ServiceRefs implements ServiceConnection {

	final PbapConfig config;

	ServiceRefs(PbapConfig config) {
		this.config = config;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		PbapInterface licensing = PbapStub.asInterface(service);
		if (licensing != null)
			config.ask(licensing);
	}

	/**
	 * A disconnect changes nothing, and the status stays as it was.
	 */
	@Override
	public void onServiceDisconnected(ComponentName name) {
	}
}
