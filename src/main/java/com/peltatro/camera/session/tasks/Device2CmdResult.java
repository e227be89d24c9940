package com.peltatro.camera.session.tasks;

/**
 * One-shot result of a device command: a code, a success flag and a message. The first notify
 * wins and is kept, so a result delivered before waitForResult is not lost.
 */
public class Device2CmdResult {
	private boolean delivered = false;
	private boolean success = false;
	private int result = 0;
	private String message;

	public Device2CmdResult() {
	}

	public synchronized void notifyResult(int result) {
		if (delivered) {
			return;
		}
		this.result = result;
		// A code of 0 counts as success and any other code as failure.
		this.success = result == 0;
		delivered = true;
		notifyAll();
	}

	public synchronized void notifySuccess() {
		if (delivered) {
			return;
		}
		success = true;
		delivered = true;
		notifyAll();
	}

	public synchronized void notifyFailure(String message) {
		if (delivered) {
			return;
		}
		this.message = message;
		success = false;
		delivered = true;
		notifyAll();
	}

	/**
	 * Waits for the result; a timeout of 0 or less waits without limit. Returns 1 once the result
	 * is there, 0 when the time ran out.
	 */
	public synchronized int waitForResult(int timeoutMs) {
		long deadline = System.currentTimeMillis() + timeoutMs;
		while (!delivered) {
			try {
				if (timeoutMs <= 0) {
					wait();
				} else {
					// Time left is recomputed on every pass, because wait can return early without
					// a notify.
					long left = deadline - System.currentTimeMillis();
					if (left <= 0) {
						return 0;
					}
					wait(left);
				}
			} catch (InterruptedException e) {
				// The interrupt flag is restored, and an interrupt is reported as 0, the same as a
				// timeout.
				Thread.currentThread().interrupt();
				return 0;
			}
		}
		return 1;
	}

	public synchronized int getResult() {
		return result;
	}

	public synchronized boolean isSuccess() {
		return success;
	}

	public synchronized String getMessage() {
		return message;
	}
}
