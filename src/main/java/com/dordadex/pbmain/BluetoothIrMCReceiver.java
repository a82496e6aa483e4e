/*
 * Responds to broadcasts by stopping both phonebook services on one action and starting the pbap
 * service on another. A static block builds the two action strings once, when the class loads.
 * onReceive compares the incoming action against them, and the value from MainActivity.getState
 * decides whether handling goes on after a stop.
 */
package com.dordadex.pbmain;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dordadex.irmc.BluetoothIrMCService;
import com.dordadex.pbap.BluetoothPbapService;

public class BluetoothIrMCReceiver extends BroadcastReceiver {

	/**
	 * Holds two entries filled by the static block; onReceive reads index 1 for stopping the
	 * services and index 0 for starting one.
	 */
	private static final String[] actions;

	static {
		// decodes the packed strings; each one after the first is prefixed by its length
		final String[] strings = new String[2];
		final String packed = "zP>]<\020d5W4[6\027t5_9[:\026n5|\025`\007&CTs\nc\026-E_%zP>]<\020d5W4[6\027t5_9[:\026n5\u007f\031{\0326NDm\022z\007=OLp";
		int start = 0;
		int count = 36;
		int index = 0;
		while (true) {
			// Each pass takes the next segment: the first has a fixed length, and each later
			// length is read from the character just before its segment.
			final char[] chars = packed.substring(start, start + count).toCharArray();
			int i = 0;
			do {
				// Each character is XORed with a constant and with a key of seven entries that
				// repeats along the segment.
				chars[i] = (char) ((i % 7 == 0 ? 16 : i % 7 == 1 ? 53 : i % 7 == 2 ? 81 : i % 7 == 3 ? 36 : i % 7 == 4 ? 88 : i % 7 == 5 ? 114 : 11) ^ 0xb ^ chars[i]);
				i++;
			} while (chars.length > i);
			strings[index++] = new String(chars).intern();
			start += count;
			if (start >= packed.length())
				break;
			count = packed.charAt(start);
			start++;
		}
		actions = strings;
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		final int state = MainActivity.getState();
		final String action = intent.getAction();
		if (action.equals(BluetoothIrMCReceiver.actions[1])) {
			BluetoothPbapService.stopServiceIfRunning(context, BluetoothPbapService.class);
			BluetoothIrMCService.stopServiceIfRunning(context, BluetoothIrMCService.class);
			// A nonzero state ends handling after the stop; otherwise control falls through, but
			// the start only runs if the action also matches index 0.
			if (state != 0) {
				return;
			}
		}
		if (action.equals(BluetoothIrMCReceiver.actions[0])) {
			BluetoothPbapService.startServiceIfSupported(context, BluetoothPbapService.class);
		}
	}
}
