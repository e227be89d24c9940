/*
 * Checks that Device2CmdResult is one-shot. The first result is kept even if it arrives before
 * anyone waits, and later ones are ignored. A wait ends when another thread delivers a result, and
 * a wait with no result times out.
 */
package com.peltatro.camera.session.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The one-shot command result that CamSession.start/stop and the Camera2 device wait on.
 */
public class Device2CmdResultTest {

	@Test
	public void resultDeliveredBeforeTheWaitIsKept() {
		Device2CmdResult result = new Device2CmdResult();
		result.notifyResult(330003);
		result.notifyResult(0);
		// The wait returns 1 when a result is present and 0 on timeout; since the result is
		// already set, a zero timeout still gives 1.
		assertEquals(1, result.waitForResult(0));
		assertEquals(330003, result.getResult());
		// The first value, 330003, is the one kept, and it does not count as success.
		assertFalse(result.isSuccess());
	}

	@Test
	public void waitEndsOnALaterResultOrTimesOut() throws Exception {
		final Device2CmdResult result = new Device2CmdResult();
		Thread notifier = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The 50 ms delay means the result will usually arrive after the main thread
					// has started waiting.
					Thread.sleep(50);
				} catch (InterruptedException e) {
					return;
				}
				result.notifySuccess();
			}
		});
		notifier.start();
		assertEquals(1, result.waitForResult(5000));
		assertTrue(result.isSuccess());
		notifier.join();

		Device2CmdResult unanswered = new Device2CmdResult();
		// With nobody notifying, a 50 ms wait returns 0 and the result stays unsuccessful.
		assertEquals(0, unanswered.waitForResult(50));
		assertFalse(unanswered.isSuccess());
	}
}
