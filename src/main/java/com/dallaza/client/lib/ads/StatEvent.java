/*
 * Holds one statistics record: ad and node ids, a timestamp, a duration and a payload of key=value
 * pairs joined by "&". It is saved in a fixed binary layout through read and write. Static
 * factories build particular events, which are marked by adId values such as -1, -2, -3, -4 and
 * -5. recordEvent appends those events to the application's event storage. The two accumulate
 * methods instead load one stored event per instance, add to its duration under a lock on the
 * application object, and hand it back to the storage.
 */
package com.dallaza.client.lib.ads;

import android.os.Build;

import com.dallaza.client.lib.DallaZaApplication;
import com.dallaza.client.lib.content.EventStorage;
import com.dallaza.client.lib.util.UpdateListener;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Locale;

public class StatEvent extends StreamRecord
{
    public int adId;
    public short adVersion;
    public int nodeId;
    public int parentNodeId;
    public int timestamp;
    /**
     * Written as a short, which is why the accumulate methods cap it at 32767.
     */
    public int duration;
    /**
     * May be null after read or empty from a constructor; appendPayload treats both as having no
     * content yet.
     */
    private String payload;
    /**
     * Per-instance guard so appendLocation adds its fields at most once.
     */
    private boolean locationAdded = false;

    private static final String tag = StatEvent.class.getSimpleName();

    public StatEvent() {}

    /**
     * Delegates with an empty payload, which appendPayload later replaces instead of prefixing
     * with "&".
     */
    public StatEvent(int adId, short adVersion, int nodeId, int parentNodeId, int timestamp) {
        this(adId, adVersion, nodeId, parentNodeId, timestamp, "");
    }

    public StatEvent(int adId, short adVersion, int nodeId, int parentNodeId, int timestamp, String payload) {
        this.adId = adId;
        this.adVersion = adVersion;
        this.nodeId = nodeId;
        this.parentNodeId = parentNodeId;
        this.timestamp = timestamp;
        duration = 0;
        this.payload = payload;
    }

    /**
     * The bn value comes from flag bits 0x1 and 0x10. With bit 0x1 clear the value is 2, or 4 when
     * 0x10 is also set. With bit 0x1 set it is 1, or 3 when 0x10 is set. Example: flags 0x11 gives
     * "bn=3".
     */
    public static StatEvent createBearerEvent(int adId, short adVersion, int nodeId, int parentNodeId, int timestamp)
    {
        DallaZaApplication app = DallaZaApplication.getInstance();

        AppSettings   settings = app.getPreferences();
        long flags = settings.flags;

        int bn;
        if ((flags & 1) == 0) {
            bn = ((flags & 0x10L) != 0) ? 4 : 2;
        }
        else {
            bn = ((flags & 0x10L) != 0) ? 3 : 1;
        }

        String bs = "bn="+bn;

        StatEvent e = new StatEvent(adId, adVersion, nodeId, parentNodeId, timestamp, bs);
        return e;
    }

    /**
     * Builds the query string for a link followed in the browser.
     *
     * @param sessionId
     *            The browser session's id.
     * @param sequence
     *            The link's place in the session.
     * @param url
     *            The link, URL-encoded into the query.
     * @return The query string
     ***/
    public static String buildQuery(String sessionId, String sequence, String url) {
        // Only the link is URL-encoded, through the one-argument encode that uses the platform
        // default charset; the session id and sequence go in as given. Example: "a b" becomes
        // "a+b".
        String eventParameters = "sid=" + sessionId + "&seq=" + sequence + "&url=" + URLEncoder.encode(url);
        return eventParameters;
    }

    public static void accumulateDuration(int adId, short adVersion, int nodeId, int delta)
    {
    	DallaZaApplication app = DallaZaApplication.getInstance();
    	// Locking on the application instance keeps two increments for the same stored event from
    	// interleaving. Any failure is swallowed, so the update is simply lost.
    	synchronized (app)
        {
            try {
                EventStorage store = app.getDataManager();
                StatEvent event = store.loadWidgetEvent(adId);
                // A missing widget event starts with payload "wdr=<delta>&bn=5" and parentNodeId
                // -1. The same delta is then also added to its duration below.
                if (event == null) {
                    String payload = "wdr=" + delta + "&bn=5";
                    int timestamp = (int)DallaZaApplication.getServerTimeSeconds();
                    event = new StatEvent(adId, adVersion, nodeId, -1, timestamp, payload);
                }
                int d = event.duration;
                d += delta;
                // Clamped so the value fits the short written by write. Example: 32000 + 1000
                // gives 32767.
                event.duration = d > Short.MAX_VALUE ? Short.MAX_VALUE : d;
                store.storeWidgetEvent(event);
            }
            catch (Throwable ignored) {}
        }
    }

    private static void recordEvent(StatEvent statEvent)
    {
    	DallaZaApplication app = DallaZaApplication.getInstance();
        EventStorage store = app.getDataManager();
        store.appendEvent(statEvent);
    }

    public static void recordCmEvent(boolean isEnabled)
    {
        String payload = "cm=" + (isEnabled ? 1 : 0);

        // Marked with adId -5, with "cm=1" or "cm=0" as the only payload.
        StatEvent statEvent = new StatEvent(-5, (short)0, 0, 0, (int)DallaZaApplication.getServerTimeSeconds(), payload);

        recordEvent(statEvent);
    }

    /**
     * The payload is "bn=6".
     */
    public static StatEvent createDefaultEvent(int adId, short adVersion, int nodeId, int parentNodeId)
    {
        int timestamp = (int)DallaZaApplication.getServerTimeSeconds();
        String payload = "bn=6";
        StatEvent event = new StatEvent(adId, adVersion, nodeId, parentNodeId, timestamp, payload);
        return event;
    }

    public static void accumulateEvent(int adId, short adVersion, int nodeId, int parentNodeId, int delta)
    {
    	DallaZaApplication app = DallaZaApplication.getInstance();
        
        // Follows the same locked load, add and clamp steps as accumulateDuration, but uses the
        // sponsor event and finishes with store.storeSponsorEvent.
        synchronized (app)
        {
            try {
                EventStorage store = app.getDataManager();
                StatEvent event = store.loadSponsorEvent(adId);
                if (event == null) {
                    event = createDefaultEvent(adId, adVersion, nodeId, parentNodeId);
                }

                int d = event.duration;
                d += delta;
                event.duration = d > Short.MAX_VALUE ? Short.MAX_VALUE : d;
                store.storeSponsorEvent(event);
            }
            catch (Throwable ignored) {}
        }
    }

    public static void recordBmEvent(boolean isEnabled)
    {
        String payload = "bm=" + (isEnabled ? 1 : 0);

        StatEvent statEvent = new StatEvent(-5, (short)0, 0, 0, (int)DallaZaApplication.getServerTimeSeconds(), payload);

        recordEvent(statEvent);
    }

    /**
     * Runs only when the isPreLoad setting is true, and at most once: FLAG_PRELOAD_RECORDED is set
     * and saved after the first record, so later calls skip it.
     */
    public static void recordPreLoad()
    {
        if (DallaZaApplication.getBooleanSetting("isPreLoad")) {
        	DallaZaApplication app = DallaZaApplication.getInstance();
            
            AppSettings settings = app.getPreferences();
            long flags = settings.flags;

            if ((flags & AppSettings.FLAG_PRELOAD_RECORDED) == 0) {
                StatEvent event = new StatEvent(-1, (short)0, 0, 0, (int)DallaZaApplication.getServerTimeSeconds());
                event.appendLocation();
                recordEvent(event);
                settings.flags |= AppSettings.FLAG_PRELOAD_RECORDED;
                settings.save();
            }
        }
    }

    public static void recordLoadResult(boolean succeeded)
    {
        // Success is recorded with adId -2 and failure with -3, each carrying location when it is
        // enabled.
        StatEvent event = new StatEvent(succeeded ? -2 : -3, (short)0, 0, 0, (int)DallaZaApplication.getServerTimeSeconds());
        event.appendLocation();
        recordEvent(event);
    }

	/**
        * Creates an event carrying device information: battery, signal, storage, brand, resource version, locale and location.
        *
        */
	public static StatEvent createDeviceInfoEvent() 
	{
		String resourceVersion = DallaZaApplication.getStringSetting("resourceVersion");

		// Both values keep their defaults, the text "null" and "0", if reading the build
		// properties throws.
		String carrier = "null";
        String managed = "0";

		try {
            carrier = Build.BRAND;

            String [] tokens = Build.FINGERPRINT.split("/");
            // The value becomes "1" when the fingerprint splits into at least three
            // slash-separated tokens.
            if (tokens != null && tokens.length >= 3) {
                managed = "1";
            }
		} 
		catch (Throwable t) {
		}

		DallaZaApplication app = DallaZaApplication.getInstance();
        AppSettings settings = app.getPreferences();

        StringBuilder payload = new StringBuilder();

		payload.append("bl=" + app.batteryLevel)
			.append("&sl=" + app.signalStrength)
			.append("&tf=" + app.totalStorage)
			.append("&ff=" + app.freeStorage)
			.append("&pv=" + managed)
			.append("&cs=" + carrier)
			.append("&rv=" + resourceVersion)
			.append("&rc=" + app.getUserMode())
			.append("&br=4554")
			.append("&lp=" + URLEncoder.encode(Locale.getDefault().getLanguage()))
			.append("&cf=" + settings.cfCount);

		String s = payload.toString();

        StatEvent info = new StatEvent(-4, (short)0, 0, 0, (int)DallaZaApplication.getServerTimeSeconds(), s);
		info.appendLocation();
		return info;
	}

    @Override
    public final DataInputStream read(DataInputStream dis, UpdateListener listener) throws IOException {
        adId = dis.readInt();
        adVersion = dis.readShort();
        nodeId = dis.readInt();
        parentNodeId = dis.readInt();
        timestamp = dis.readInt();
        duration = dis.readShort();

        // The length is read as a signed short, so only lengths from 1 to 32767 produce a payload;
        // zero or less gives null. The bytes are decoded with the platform default charset.
        short payloadLength = dis.readShort();
        if (payloadLength > 0) {
            byte[] b = new byte[payloadLength];
            dis.readFully(b);
            payload = new String(b);
        }
        else {
            payload = null;
        }
        return dis;
    }

    @Override
    public final DataOutputStream write(DataOutputStream dos) throws IOException {
        dos.writeInt(adId);
        dos.writeShort(adVersion);
        dos.writeInt(nodeId);
        dos.writeInt(parentNodeId);
        dos.writeInt(timestamp);
        dos.writeShort(duration);

        // A null or empty payload is written as length 0, and both read back as null.
        if (payload != null) {
            byte[] b = payload.getBytes();
            dos.writeShort(b.length & 0xffff);
            dos.write(b, 0, b.length);
        }
        else {
            dos.writeShort(0);
        }
        return dos;
    }

    /**
     * Appends the last status code as bd, then location once, then signal strength as sl, in that
     * order.
     */
    public final void appendDeviceFields() {
        appendPayload("bd=" + DallaZaApplication.getInstance().getLastStatusCode());

        appendLocation();

    	String signal = "sl=" + DallaZaApplication.getInstance().signalStrength;
    	appendPayload(signal);
    }

    public final void appendPayload(String s) {
        // The trimmed payload is stored back, so trimming persists. Example: "bn=6" plus "sl=3"
        // gives "bn=6&sl=3".
        if (payload == null || (payload = payload.trim()).length() == 0) {
            payload = s;
        }
        else {
            payload += ("&" + s);
        }
    }
    
    public final void appendLocation() {
    	DallaZaApplication app = DallaZaApplication.getInstance();
        if (app.isLocationEnabled() && !locationAdded) {
            // The guard is set before the location is fetched, so a null result still stops later
            // attempts on this instance. Missing keys appear as the text "null" through string
            // concatenation.
            locationAdded = true;
            @SuppressWarnings({ "unchecked" })
			Hashtable location = app.getLocationData();
            if (location != null) {
                appendPayload("pos_lat=" + location.get("latitude") +
                        "&pos_lng=" + location.get("longitude") +
                        "&pos_acu=" + location.get("accuracy") +
                        "&pos_brng=" + location.get("bearing"));
            }
        }
    }

    public final void appendNetworkCode(String status) {
        appendPayload("nc=" + status);
    }

    @Override
    public String toString() {
        return "adId: " + adId + ", adVersion: " + adVersion + ", nodeId: " + nodeId + ", parentNodeId: " + parentNodeId + ", timestamp: " + timestamp + " duration: " + duration + ", payLoad: '" + payload + "'";
    }

}
