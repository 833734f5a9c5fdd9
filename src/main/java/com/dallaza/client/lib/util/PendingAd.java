/*
 * An ad queued by AdSequence.queuePendingAds through DallaZaApplication.addPendingAd: the ad and
 * node to open, ordered by sortKey, the ad's start time.
 */
package com.dallaza.client.lib.util;

public final class PendingAd {
	public final int adId;
	public final int nodeId;
	public final long sortKey;

	public PendingAd(int adId, int nodeId, long time) {
		this.adId = adId;
		this.nodeId = nodeId;
		this.sortKey = time;
	}
}
