package com.dordadex.pbmain;

import android.content.Context;

import com.dordadex.irmc.R;

import java.util.Date;

import unnamed.PreferenceStore;
import unnamed.StoredBoolean;
import unnamed.StoredDate;
import unnamed.StoredString;
import unnamed.StoredValue;

/** Base for a service's logged state, kept in preferences. */
public abstract class ServiceState extends PreferenceStore {

	private static final String stateKey;

	static {
		char[] chars = "u8Gokh5".toCharArray();
		int i = 0;
		do {
			chars[i] = (char) ((i % 7 == 0 ? 107 : i % 7 == 1 ? 46 : i % 7 == 2 ? 71 : i % 7 == 3 ? 111 : i % 7 == 4 ? 121 : i % 7 == 5 ? 124 : 35) ^ 0x73 ^ chars[i]);
			i++;
		} while (chars.length > i);
		stateKey = new String(chars).intern();
	}

	private final StoredBoolean enabledState;
	private final StoredDate dateState;
	private final StoredString valueState;
	private final StoredValue<String> messageState;

	protected ServiceState(final Context context, final String enabledKey,
			final String dateKey, final String valueKey) {
		super(context);
		enabledState = new StoredBoolean(this, null, context, enabledKey);
		dateState = new StoredDate(this, null, context, dateKey);
		valueState = new StoredString(this, null, context, valueKey);
		messageState = new StoredValue<String>(preferences, ServiceState.stateKey);
	}

	/**
	 * Reset the logged state to its initial values
	 * 
	 * @param context
	 *            the application's context
	 */
	public void reset(final Context context) {
		enabledState.init(true);
		dateState.init(null);
		valueState.init(null);
		messageState.init(context.getString(R.string.state_none));
	}

	/**
	 * Set the service's last logged value
	 * 
	 * @param val
	 *            the service's value
	 */
	public void setValue(final String val) {
		valueState.set(val);
	}

	/**
	 * Set the service's last logged time
	 * 
	 * @param dateTime
	 *            the service's last logged time
	 */
	public void setDate(final Date dateTime) {
		dateState.set(dateTime);
	}

	/**
	 * Get the state of the service enable/disable
	 * 
	 * @return true if the service is enabled else false
	 */
	public boolean isEnabled() {
		return enabledState.get();
	}

	/**
	 * Get the last message logged by the service
	 * 
	 * @param context
	 *            the application's context
	 * @return the last message logged
	 */
	public String getMessage(final Context context) {
		return messageState.get();
	}

	/**
	 * Get the last time logged by service
	 * 
	 * @return the last time
	 */
	public Date getDate() {
		return dateState.get();
	}

	/**
	 * Update the message for a given service
	 * 
	 * @param message
	 *            the message to be logged
	 */
	public void updateMessage(final String message) {
		messageState.set(message);
		touch();
	}

	/**
	 * Retrieve the last logged value for a given service
	 * 
	 * @return the value
	 */
	public String getValue() {
		return valueState.get();
	}
}
