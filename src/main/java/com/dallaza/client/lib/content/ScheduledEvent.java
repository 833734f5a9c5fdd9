/*
 * One entry of the ad plan: the ad (adId) and its window in seconds since the epoch.
 * enabled marks an entry that was shown or went stale; slot is the ad variant the client holds,
 * reported back to the server.
 */
package com.dallaza.client.lib.content;

public final class ScheduledEvent {
	public int adId;
	public long startTime;
	public long expiresAt;
	public boolean enabled;
	public short slot;
}
