/*
 * One entry of the ad plan: the ad (notificationId) and its window in seconds since the epoch.
 * enabled marks an entry that was shown or went stale; slot is the ad variant the client holds,
 * reported back to the server.
 */
package com.dallaza.client.lib.content;

public final class ScheduledEvent {
	public int notificationId;
	public long startsIn;
	public long expiresAt;
	public boolean enabled;
	public short slot;
}
