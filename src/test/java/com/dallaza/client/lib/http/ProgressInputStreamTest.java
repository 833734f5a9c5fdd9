/*
 * Checks that ProgressInputStream reports to its UpdateListener how many bytes have been handed
 * over, through both bulk read overloads.
 */
package com.dallaza.client.lib.http;

import static org.junit.Assert.assertEquals;

import com.dallaza.client.lib.util.ActionCallback;
import com.dallaza.client.lib.util.UpdateListener;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class ProgressInputStreamTest {
	/**
	 * Last value passed to onProgress; each report overwrites the one before.
	 */
	private int reported;

	@Test
	public void bulkReadsReportTheBytesHandedOver() throws Exception {
		ProgressInputStream in = new ProgressInputStream(null, new ByteArrayInputStream(new byte[10]), new UpdateListener() {
			public void onMessage(String message) {
			}

			public void onComplete() {
			}

			public void onProgress(int value) {
				reported = value;
			}

			public void onAction(ActionCallback action) {
			}

			public void onCancel() {
			}

			public void onError(int errorType) {
			}
		});
		// The first read takes 6 of the 10 bytes and the second only the remaining 4, so the last
		// report must be 10.
		in.read(new byte[6]);
		in.read(new byte[6], 0, 6);
		assertEquals(10, reported);
	}
}
