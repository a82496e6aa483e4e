/*
 * Holds the process-wide licence state and does phone number formatting. getInstance creates the
 * single instance on the application context and starts a DeviceIdThread. check binds to the
 * licensing service and starts a daemon DelayedMessageThread, and ServiceRefs calls ask once the
 * bind succeeds. ask posts the answer to a main-looper handler, where onMessage settles the status
 * once, unbinds and broadcasts the result.
 */
package com.dordadex.pbmain;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.dordadex.irmc.R;
import com.dordadex.pbap.PbapInterface;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat;

import java.util.UUID;

import unnamed.LocalBroadcastManager;

/**
 * The app's licence: asks the licensing service once per process and broadcasts its answer
 * locally; also formats phone numbers as the settings ask.
 */
public class PbapConfig {

	/** Status code while no answer has come. */
	static final int WAITING = 8757;

	static final String ACTION = "com.dordadex.irmc.LICENSE";
	static final String EXTRA = "licensed";
	static final String SERVICE_ACTION = "com.dordadex.pbap.PbapInterface";
	static final String SERVICE_PACKAGE = "com.dordadex.licensing";

	/**
	 * The shared instance; formatNumber returns numbers unchanged while it is null.
	 */
	static PbapConfig instance;

	private Context context;
	private String key;
	private final Status status = new Status();
	private final ServiceRefs refs = new ServiceRefs(this);
	/**
	 * Bound to the main looper, so onMessage and every change of the status run on the main
	 * thread, whatever thread posts.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			onMessage(msg);
		}
	};

	/** The status of the check: {@link #WAITING} or the service's answer. */
	static final class Status {
		/**
		 * Volatile, so reads on other threads see the main thread's write.
		 */
		volatile int code = WAITING;

		public int getCode() {
			return code;
		}
	}

	private PbapConfig(Context context) {
		this.context = context;
	}

	public static PbapConfig get(Context context) {
		return getInstance(context);
	}

	public static synchronized PbapConfig getInstance(Context context) {
		if (instance == null) {
			instance = new PbapConfig(context.getApplicationContext());
			new DeviceIdThread(context.getApplicationContext()).start();
		}
		return instance;
	}

	/**
	 * ask sends whatever key holds at that moment, which is null until this has run.
	 */
	static void initialize(PbapConfig config, Context context, String key) {
		config.context = context;
		config.key = key;
	}

	static String buildKey(String deviceId, String packageName) {
		// Name-based UUID of "deviceId/packageName", so the same device and package always give
		// the same key. getBytes uses the platform default charset.
		return UUID.nameUUIDFromBytes((deviceId + '/' + packageName).getBytes()).toString();
	}

	static Handler getHandler(PbapConfig config) {
		return config.handler;
	}

	static Status getStatus(PbapConfig config) {
		return config.status;
	}

	/** Binds to the licensing service; its answer or the end of the wait decides. */
	void check() {
		Intent intent = new Intent(SERVICE_ACTION).setPackage(SERVICE_PACKAGE);
		try {
			// A SecurityException from the bind is only logged, and the waiting thread is started
			// either way.
			context.bindService(intent, refs, Context.BIND_AUTO_CREATE);
		} catch (SecurityException e) {
			Log.w("PbapConfig", "bind failed", e);
		}
		DelayedMessageThread waiting = new DelayedMessageThread(refs);
		waiting.setDaemon(true);
		waiting.start();
	}

	/** Asks the bound service; the answer is handled on the main thread. */
	void ask(PbapInterface licensing) {
		int answer;
		try {
			// Any exception from the remote call becomes NOT_LICENSED, so a failed call still
			// settles the status.
			answer = licensing.check(key);
		} catch (Exception e) {
			Log.w("PbapConfig", "no answer", e);
			answer = PbapInterface.NOT_LICENSED;
		}
		// what 1 marks a service answer carried in arg1; the handler moves its handling to the
		// main thread.
		handler.obtainMessage(1, answer, 0).sendToTarget();
	}

	/** 0: the first wait is over; 1: the service answered; 3: no answer came in time. */
	private void onMessage(Message msg) {
		// Only the first deciding message counts: once the code has left WAITING, later answers
		// and timeouts are dropped.
		if (status.code != WAITING)
			return;
		// what 0 only broadcasts the current, still unlicensed state and leaves the status
		// waiting.
		if (msg.what == 0) {
			send();
			return;
		}
		// Only what 1 with arg1 equal to LICENSED grants the licence; what 3, or what 1 with any
		// other arg1, sets NOT_LICENSED.
		status.code = msg.what == 1 && msg.arg1 == PbapInterface.LICENSED
				? PbapInterface.LICENSED : PbapInterface.NOT_LICENSED;
		try {
			context.unbindService(refs);
		} catch (IllegalArgumentException e) {
			// was not bound
		}
		send();
	}

	private void send() {
		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION).putExtra(EXTRA, isLicensed()));
	}

	public boolean isLicensed() {
		return status.code == PbapInterface.LICENSED;
	}

	/** Whether sessions may be served. */
	public boolean isEnabled() {
		return isLicensed();
	}

	/**
	 * Formats a number by the "country" and "number_format" preferences; the first format entry
	 * (and a number libphonenumber cannot read) leaves it as it is.
	 */
	public static String formatNumber(String number) {
		// Without an instance there is no context for the preferences, so the number is returned
		// as is.
		PbapConfig config = instance;
		if (config == null || TextUtils.isEmpty(number))
			return number;
		Context context = config.context;
		// The first value of the format array means no formatting, and it is also the default when
		// nothing is stored.
		String none = context.getResources().getStringArray(R.array.values_number_format)[0];
		String format = PreferenceManager.getDefaultSharedPreferences(context)
				.getString("number_format", none);
		if (none.equals(format))
			return number;
		try {
			PhoneNumberUtil util = PhoneNumberUtil.getInstance();
			// The stored value must name a PhoneNumberFormat constant such as INTERNATIONAL;
			// otherwise valueOf throws IllegalArgumentException, which is caught, and the number
			// is kept.
			return util.format(util.parse(number, MainActivity.getCountryCode(context)),
					PhoneNumberFormat.valueOf(format));
		} catch (NumberParseException | IllegalArgumentException e) {
			return number;
		}
	}
}
