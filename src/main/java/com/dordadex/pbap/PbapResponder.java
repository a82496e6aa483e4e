/*
 * Answers a connection's authentication challenge by posting message 5003 to the handler and then
 * blocking the calling thread until another thread calls setStopped(true) or setInterrupted(true).
 * After that it returns credentials built from password when it is non-blank, or null otherwise.
 * Both setters notify all waiters under the same monitor that awaitResponse waits on.
 */
package com.dordadex.pbap;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import unnamed.ConnectionCallback;
import unnamed.PasswordAuthentication;

public class PbapResponder implements ConnectionCallback {

	private String password;
	private boolean stopped;
	private boolean interrupted;
	private Handler handler;

	public PbapResponder(Handler handler) {
		this.handler = handler;
		this.stopped = false;
		this.interrupted = false;
		this.password = null;
	}

	/**
	 * Notifies the handler and blocks until stopped or interrupted.
	 */
	private void awaitResponse() {
		int[] arr =  BluetoothPbapService.getCachedState();
		Message msg = Message.obtain(this.handler);
		msg.what = 5003;
		msg.sendToTarget();
		synchronized (this) {
			// The loop re-checks both flags after every wake-up, so spurious wake-ups do not end
			// the wait.
			while (!stopped && !interrupted) {
				try {
					wait();
					} catch (InterruptedException e) {
		            Log.e(strings[1], strings[0]);
		             // On interruption, the method returns only when cachedState is non-null;
		             // otherwise it logs and keeps waiting.
		             if (arr != null) {
		                 return;
		             }
				}
			}
		}
	}

	public final synchronized void setStopped(boolean stopped) {
		this.stopped = stopped;
		notifyAll();
	}

	public final synchronized void setInterrupted(boolean interrupted) {
		this.interrupted = interrupted;
		notifyAll();
	}

	@Override
	public PasswordAuthentication onAuthenticationChallenge(String description, boolean userIdRequired,
			boolean fullAccess) {
		this.awaitResponse();

		// A whitespace-only password counts as none; getBytes uses the platform default charset.
		if (password != null && password.trim().length() != 0) {
			return new PasswordAuthentication(null, password.getBytes());
		} else {
			return null;
		}
	}

	@Override
	public byte[] onAuthenticationResponse(byte[] userName) {
		// Returns null for every response, whatever the user name.
		return null;
	}
	/**
	 * Filled by the static initializer below when the class initializes, before any instance can
	 * log with it.
	 */
	private static final String[] strings;

	 static {
		String[] items = new String[2];

		String b = "aG/A2C\031X]>@`F\004AE>\0047P\005\\@5C`W\003Z\t+E3B\033G[?\004xk\032t";

		int count = 0;
		int start = 0;
		int chunkLength = 38;

		while (true)
		{
			char[] iChar = b.substring(start, start + chunkLength).toCharArray();

			int pos = 0;
			do {
				int key;
				switch (pos % 7)
				{
					case 0: key = 87; break;
					case 1: key = 86; break;
					case 2: key = 36; break;
					case 3: key = 91; break;
					case 4: key = 63; break;
					case 5: key = 78; break;
					default: key = 19; break;
				}
				iChar[pos] = (char) (key ^ 0x7f ^ iChar[pos]);
				pos++;
			} while (pos < iChar.length);

			items[count++] = (new String(iChar)).intern();

			start += chunkLength;
			if (start >= b.length())
			{
				break;
			}
			// every further chunk is preceded by its length
			chunkLength = b.charAt(start);
			start++;
		}

		strings = items;
	}
}
