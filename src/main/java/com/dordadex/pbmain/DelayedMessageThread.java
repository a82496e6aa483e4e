/*
 * Waits a few seconds and then posts message 0 to the config's handler. If the status code is then
 * 8757, it waits about a minute more and posts message 3.
 */
package com.dordadex.pbmain;

class DelayedMessageThread extends Thread {

	final ServiceRefs holder;

	DelayedMessageThread(final ServiceRefs holder) {
		this.holder = holder;
	}

	@Override
	public void run() {
		try {
			// An interruption only cuts the wait short; the messages are still sent.
			Thread.sleep(5120L);
		} catch (InterruptedException e) {
		}
		PbapConfig.getHandler(holder.config).obtainMessage(0).sendToTarget();
		if (PbapConfig.getStatus(holder.config).getCode() == 8757) {
			try {
				Thread.sleep(61440L);
			} catch (InterruptedException e) {
			}

			PbapConfig.getHandler(holder.config).obtainMessage(3).sendToTarget();

		}
	}
}
