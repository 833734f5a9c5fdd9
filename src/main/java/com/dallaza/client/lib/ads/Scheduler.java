/*
 * Keeps the persisted schedule for ad reports. This is a binary record of timing settings and
 * time-of-day slots, plus an in-memory list of scheduled ad events. read and write must stay
 * field-for-field in step, and formatVersion decides which optional sections read expects. Slot
 * lookups build candidate times as start-of-day plus a rule offset and push them one day ahead
 * when already past. The chosen time is stored as nextReportTime in the application preferences
 * through setNextTime, which also saves them. Entry methods keep events sorted by startTime and ask
 * the data manager so that hidden or missing ads are skipped.
 */
package com.dallaza.client.lib.ads;

import com.dallaza.client.lib.DallaZaApplication;
import com.dallaza.client.lib.content.ContentItem;
import com.dallaza.client.lib.content.EventStorage;
import com.dallaza.client.lib.content.ScheduledEvent;
import com.dallaza.client.lib.util.DallaZaUtils;
import com.dallaza.client.lib.util.UpdateListener;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

/**
 * Schedules an Ad when to show to users based on the given rules
 */
public final class Scheduler extends StreamRecord {
    /**
     * The version number read from the stream.
     */
    private int version = 0;
 
    /**
     * Stays -1 until read runs. It gates optional stream sections: masks need 15 or more, and
     * totals and slots need 11 or more.
     */
    private int formatVersion = -1;

    /**
     * Read and written as a single byte, so only values from -128 to 127 survive a round trip.
     */
    public int startOffset = 0;

    /**
     * Hour, minute and second stay -1 until read fills them; timeOfDay is derived from them only
     * in read.
     */
    public byte hour        = -1;
    public byte minute      = -1;
    public byte second      = -1;

    /**
     * Seconds since start of day, computed in read. For example, 2:30:15 gives 7200 + 1800 + 15 =
     * 9015.
     */
    public long timeOfDay = 0;

    /**
     * nextAlarmTime compares reportAttempts against maxAttempts, and adds delay to
     * lastAttemptedReportTime as a number of seconds.
     */
    public int maxAttempts = -1;
    public int delay       = -1;

    /**
     * addEntry keeps this list in ascending startTime order with at most one entry per
     * adId; nextEntry and advanceSelection rely on that.
     */
    public Vector entries = new Vector();

    /**
     * Number of time slots, refreshed from the slots vector on write
     */
    private short slotCount = 0;

    /**
     * Like total, this is stored, returned and reset to 0 when the format has no slot section or
     * when a default slot is created.
     */
    private short counter = 0;

    private int total = 0;

    /**
     * Holds TimeRule objects in ascending startSeconds order, which insertSlot maintains.
     */
    private Vector slots = new Vector();

    /**
     * The array sizes fix how many raw bytes read and write move, 16 and 10, so resizing them
     * changes the stream layout.
     */
    public byte[] clientId = new byte[16];
    public byte[] ticketId = new byte[10];

    /**
     * The current listener of the Scheduler
     * @see #setListener(AdSequence)
     */
    private AdSequence listener;

    /**
     * Read with an unsigned one-byte length prefix, so at most 255 bytes come back.
     */
    public String label;
    public int adCount;

    /**
     * Finds the earliest matching slot after the current time, optionally restricted to the given type.
     */
    private TimeRule findSlot(byte preference) {
        return findSlot(DallaZaApplication.currentTimeSeconds(), preference);
    }

    /**
     * Makes two passes. The first takes rules whose startSeconds today lies more than 60 seconds
     * after now, and ranks them by altSeconds today. If nothing qualifies, the second pass ranks
     * every rule by altSeconds tomorrow. Only rules whose matchesDate accepts the candidate time
     * count, and the one with the smallest time wins.
     */
    private TimeRule findSlot(long now, byte preference) {
        TimeRule min = null;
        long nowDayStart = DallaZaUtils.startOfDay(DallaZaApplication.currentTimeSeconds());

        long minTime = -1;
        long curTime = -1;

        // look for a slot starting today or later
        for (Enumeration en = slots.elements(); en.hasMoreElements(); ) {
            TimeRule rule = (TimeRule)en.nextElement();

            // A preference of -1 accepts every type; any other value keeps only rules of that
            // type.
            if (preference != -1 && rule.getType() != preference) continue;

            curTime = nowDayStart + rule.startSeconds;
            // Example: if now is start-of-day + 3600, a rule with startSeconds 7200 passes because
            // 7200 > 3660, and its candidate becomes altSeconds today.
            if (curTime > (now + 60)) {
                curTime = nowDayStart + rule.altSeconds;
                if (rule.matchesDate(curTime)) {
                    // Strict less-than keeps the earlier rule in slot order when two candidate
                    // times are equal.
                    if (min != null) {
                        if (curTime < minTime) {
                            min = rule;
                            minTime = curTime;
                        }
                    }
                    else {
                        min = rule;
                        minTime = curTime;
                    }
                }
            }
        }

        if (min == null) {
            // look for a slot starting in the next day
            for (Enumeration en = slots.elements(); en.hasMoreElements(); ) {
                TimeRule rule = (TimeRule)en.nextElement();

                if (preference != -1 && rule.getType() != preference) continue;

                // Adding 86400 moves the candidate to the same offset on the next day.
                curTime = nowDayStart + rule.altSeconds + 86400;

                if (rule.matchesDate(curTime)) {
                    if (min != null) {
                        if (curTime < minTime) {
                            min = rule;
                            minTime = curTime;
                        }
                    }
                    else {
                        min = rule;
                        minTime = curTime;
                    }
                }
            }
        }

        return min;
    }

	/**
	 * Writes now + 60 seconds as the next report time and saves the preferences.
	 */
	public static void scheduleInOneMinute() {
		long time = DallaZaApplication.currentTimeSeconds() + 60;
		setNextTime(time);
	}

    /**
     * Stores the selected demo ad id in the preferences and saves them at once, unlike
     * advanceSelection, which only changes the field.
     */
    public static void setSelectedId(int id) 
    {
    	DallaZaApplication app = DallaZaApplication.getInstance();

        app.getPreferences().nextDemoAdId = id;
        app.savePreferences();
    }

    private static void setNextTime(long time)
    {
    	DallaZaApplication app = DallaZaApplication.getInstance();

        app.getPreferences().nextReportTime = time;
        app.savePreferences();
    }

    /**
     * Inserts the rule before the first existing rule whose startSeconds is equal or greater, so
     * equal starts go ahead of older ones. Example: with starts 100 and 300, inserting 200 lands
     * at index 1.
     */
    private void insertSlot(TimeRule rule)
    {
        int pos = 0;

        for (Enumeration en = slots.elements(); en.hasMoreElements(); ) {
            TimeRule r = (TimeRule)en.nextElement();
            if (r.startSeconds >= rule.startSeconds) {
                break;
            }

            pos++;
        }

        slots.insertElementAt(rule, pos);
    }

    /**
     * Once more than 3600 seconds have passed since startTime, the event is flagged by setting
     * enabled. nextEntry then skips it, because it only takes events whose enabled is false.
     */
    public static void expireIfStale(ScheduledEvent event)
    {
    	long now = DallaZaApplication.currentTimeSeconds();
    	
    	if (now > event.startTime + 3600L) {
    		event.enabled = true;
    	}
    }

    /**
     * The count is read first, and each rule goes through insertSlot, so slots end up sorted
     * whatever order the stream used.
     */
    private void readSlots(DataInputStream dis, UpdateListener listener) throws IOException {
        slotCount = dis.readShort();

        for (int i = 0; i < slotCount; i++) {
            TimeRule rule = new TimeRule();
            rule.read(dis, listener);
            insertSlot(rule);
        }
    }

    public static int getSelectedId()
    {
        DallaZaApplication app = DallaZaApplication.getInstance();
        AppSettings settings = app.getPreferences();
        return settings.nextDemoAdId;
    }

    /**
     * Default time is start of day + 7200 seconds plus an offset taken from the phone number. The
     * digits after the first character are parsed and reduced modulo 3600. Example: "x12345" gives
     * 12345 % 3600 = 1545, so the time is start-of-day + 8745. If parsing fails, no offset is
     * added. A time already past moves to the next day.
     */
    private static long defaultNextTime()
    {
        DallaZaApplication app = DallaZaApplication.getInstance();
        String phoneNumber = app.getPhoneNumber();

        long now = DallaZaApplication.currentTimeSeconds();
        long startSeconds = DallaZaUtils.startOfDay(now);

        long i = startSeconds + 7200;

        if (phoneNumber != null) {
            try {
                long i2 = Long.parseLong(phoneNumber.substring(1));
                i2 %= 3600;
                i = i + i2;
            }
            catch (Throwable e) {
                // this could fail if there's no caller id or the phone number is too short.
            }
        }

        if (i < now) {
            i = i + 86400;
        }

        return i;
    }

    /**
     * Reads the scheduler from the stream.
     *
     * @return The stream that was read from
     */
    @Override
    public final DataInputStream read(DataInputStream dis, UpdateListener listener) throws IOException {
        // The version is passed to the listener's onProgress before anything else is read.
        version = dis.readInt();
        if (listener != null) {
            listener.onProgress(version);
        }
        formatVersion = dis.readShort();

        startOffset = dis.readByte();

        hour        = dis.readByte();
        minute      = dis.readByte();
        second      = dis.readByte();

        // The multiplications promote the byte fields to int before they are added, so the sum
        // cannot wrap at byte range.
        timeOfDay = (hour * 3600) + (minute * 60) + second;

        maxAttempts = dis.readShort();
        delay       = dis.readShort();

        if (formatVersion >= 15) {
            dis.readFully(clientId);
            dis.readFully(ticketId);            
        }

        // The length byte is masked with 0xff, so lengths from 128 to 255 are not read as
        // negative.
        int bytesToRead = dis.readByte() & 0xff;
        byte[] bytes = new byte[bytesToRead];
        dis.readFully(bytes);
        label = new String(bytes);

        // Formats older than 11 carry no totals or slots, so total, counter and slotCount are
        // reset. The slots list itself is left as it was.
        if (formatVersion >= 11) {
            total = dis.readInt();
            counter = dis.readShort();
            readSlots(dis, listener);
        }
        else {
            total = 0;
            counter = 0;
            slotCount = 0;
        }

        adCount = dis.readShort();

        return dis;
    }

    @Override
    public final DataOutputStream write(DataOutputStream dos) throws IOException {
        dos.writeInt(version);

        // write always emits the masks and slot section. A formatVersion below 15, including -1
        // for a record never read, is therefore raised to 20 so that read expects those sections.
        if (formatVersion < 15) {
            formatVersion = 20;
        }
        dos.writeShort(formatVersion);

        dos.writeByte(startOffset);
        dos.writeByte(hour);
        dos.writeByte(minute);
        dos.writeByte(second);
        
        dos.writeShort(maxAttempts);
        dos.writeShort(delay);

        dos.write(clientId, 0, clientId.length);
        dos.write(ticketId, 0, ticketId.length);

        // A null label is written as a zero length, which read turns back into an empty string.
        if (label != null) {
            byte[] bytes = label.getBytes();
            dos.writeByte(bytes.length);
            dos.write(bytes, 0, bytes.length);
        }
        else {
            dos.writeByte(0);
        }

        dos.writeInt(total);
        dos.writeShort(counter);

        // slotCount is refreshed from the list so the written count always matches the rules that
        // follow it.
        slotCount = (short) slots.size();
        dos.writeShort(slotCount);
        if (slotCount > 0) {
            for (Enumeration en = slots.elements(); en.hasMoreElements(); ) {
                TimeRule rule = (TimeRule)en.nextElement();
                rule.write(dos);
            }
        }

        dos.writeShort(adCount);

        return dos;
    }

    /**
     * Adds the given event to the entries vector, ordered by start time,
     * replacing any entry with the same adId.
     */
    public final void addEntry(ScheduledEvent event)
    {
        // if we've got an entry with this id already, get rid of it
        removeEntry(event.adId);
        expireIfStale(event);

        int i = 0;
        int len = entries.size();

        // The search stops at the first entry that starts strictly later, so ties keep insertion
        // order. Example: with starts 10, 20, 20, 30, a new event at 20 goes to index 3.
        for ( ; i < len; i++) {
            ScheduledEvent r = (ScheduledEvent)entries.elementAt(i);
            if (r != null && r.startTime > event.startTime) {
                break;
            }
        }

        entries.insertElementAt(event, i);
    }

    /**
     * Set the current listener of the Scheduler
     * @param listener The new listener of the Scheduler
     */
    public final void setListener(AdSequence listener) {
        this.listener = listener;
    }

    /**
     * Recomputes the next report time only while report attempts are pending, then returns the
     * stored nextReportTime. A stored value of zero or less, or one more than a day ahead, is
     * replaced by defaultNextTime in the return value only; that fallback is not saved.
     */
    public final long nextAlarmTime()
    {
        long theTime;

        AppSettings settings = DallaZaApplication.getInstance().getPreferences();

        if (settings.reportAttempts > 0) {
            AppSettings current = DallaZaApplication.getInstance().getPreferences();

            long now = DallaZaApplication.currentTimeSeconds();
            long anchor = DallaZaUtils.startOfDay(now);

            TimeRule rule = findSlot(now, (byte)-1);

            if (rule != null) {
                theTime = anchor + rule.altSeconds;

                // The slot time moves one day ahead when now is past the slot's startSeconds or
                // its altSeconds time has already gone by.
                if (now > (anchor + rule.startSeconds) || theTime < now) {
                    theTime += 86400;
                }

                // Once maxAttempts is reached, the attempt count is cleared and the plain slot
                // time is used instead of a retry.
                if (current.reportAttempts >= maxAttempts) {
                    current.reportAttempts = 0;
                }
                else {
                    // The retry is due delay seconds after the last attempt, and is clamped so it
                    // is never in the past. Example: now 1000, last attempt 900 and delay 300 give
                    // a wait of 200. With the slot at 5000, the advance is 4000, so the time
                    // becomes 1200.
                    long waitTime = (current.lastAttemptedReportTime + delay) - now;
					waitTime = Math.max(waitTime, 0L);

                    long advanceTime = theTime - now;

					if (waitTime < advanceTime) {
                        theTime = now + waitTime;
                    }
                }

                setNextTime(theTime);
            }
            else {
                // no slot found: reset the attempts and fall back to the default time
                current.reportAttempts = 0;
                setNextTime(defaultNextTime());
            }
        }

        // The return value comes from the settings object fetched at the start, not from the value
        // computed above.
        long now = DallaZaApplication.currentTimeSeconds();
        long r = settings.nextReportTime;
        if (r <= 0 || r - now > 86400) {
            r = defaultNextTime();
        }

        return r;
    }
    
    /**
     * Removes from the entries vector a scheduled event as indicated by the ad id 
     *
     * @param id the ad id
     */
    public final void removeEntry(int id)
    {
        ScheduledEvent event = findEntryById(id);
        if (event != null) {
            entries.removeElement(event);
        }
    }

    /** 
     * Returns a ScheduledEvent for the given notification id
     *
     *@param id The ad id
     *@see #entries
     **/
    public final ScheduledEvent findEntryById(int id)
    {
        ScheduledEvent event = null;

        // look for the entry in the list
        int i;
        int n = entries.size();

        for (i = 0; i < n; i++) {
            event = (ScheduledEvent)entries.elementAt(i);
            if (event.adId == id) {
                // break with the event
                break;
            }
            event = null;
        }

        return event;
    }

    /**
     * Get the current listener
     */
    public final AdSequence getListener() {
        return listener;
    }

    /**
     * Get the earliest valid entry from the list of ScheduledEvent objects, skipping expired entries and hidden ads.
     * Stale entries are marked along the way.
     *
     *@return the next valid event or null if no next valid event is available
     */
    public final ScheduledEvent nextEntry()
    {
    	DallaZaApplication app = DallaZaApplication.getInstance();
        EventStorage store = app.getDataManager();
        ScheduledEvent entry = null;
        
        long now = DallaZaApplication.currentTimeSeconds();

        for (int i = 0; i < entries.size(); i++) {
            ScheduledEvent ev = (ScheduledEvent)entries.elementAt(i);
            expireIfStale(ev);
            
            if (!ev.enabled && ev.expiresAt > now && (entry == null || ev.startTime < entry.startTime)) {
                AdSequence ad = store.loadAd(ev.adId);
                if (ad != null && !ad.isHidden()) {
                    entry = ev;
                }
            }
        }

        return entry;
    }

    /**
     * Round-robin selection. The search starts just after the entry holding the current
     * nextDemoAdId, or at index 0 if there is none. It wraps with modulo n and checks each entry
     * once for a visible ad. The preference field is changed here but not saved.
     */
    public final void advanceSelection()
    {
    	DallaZaApplication app = DallaZaApplication.getInstance(); 
    	AppSettings settings = app.getPreferences();
    	
        int id = settings.nextDemoAdId;

        EventStorage eventStorage = app.getDataManager();
        
        int n = entries.size();
        ScheduledEvent last = null;
        int i = 0;

        if (id != -1) {
            // find the last selected ad entry
            for (i = 0; i < n; i++) {
                last = (ScheduledEvent)entries.elementAt(i);
                if (last.adId == id) {
                    break;
                }
                last = null;
            }
        }

        if (last == null) {
            i = 0;
        }
        else {
            // Example: with n = 3 and the current id at index 2, i becomes 3, and the loop wraps
            // it to 0.
            i++;
        }

        // The loop bound is the list size, so an empty list never reaches i %= n with n = 0.
        for (int j = 0; j < entries.size(); j++) {
            i %= n;
            ScheduledEvent ev = (ScheduledEvent)entries.elementAt(i);
            AdSequence ad = eventStorage.loadAd(ev.adId);
            if (ad != null && !ad.isHidden()) {
                settings.nextDemoAdId = ev.adId;
                break;
            }
            i++;
        }

        // If no visible ad was found, the old id survives the loop, so it is checked again and
        // cleared to -1 when its ad is missing or hidden.
        if (settings.nextDemoAdId != -1) {
            AdSequence ad = eventStorage.loadAd(settings.nextDemoAdId);
            if (ad == null || ad.isHidden()) {
                settings.nextDemoAdId = -1;
            }
        }
    }

    /**
     * Returns 0 when nextEntry finds nothing eligible.
     */
    public final long getNextEntryTime()
    {
        ScheduledEvent event = nextEntry();

        long time = 0;
        if (event != null) {
            time = event.startTime;
        }

        return time;
    }

    /**
     * Empties out the entries vector of Ads in the list
     */
    public final void clearEntries() {
        entries = new Vector();
    }

    /**
     * Returns true if the entries vector is not empty
     * @return True if the entries vector is not empty, false if it is empty.
     */
    public final boolean hasEntries() {
        return entries.size() > 0;
    }

    /**
     * Collects the ContentItem built for each entry whose ad loads. Entries with no loadable ad or
     * no built data are dropped. The rest are ordered by TimeComparator with the current time.
     */
    public final Vector getSortedReports()
    {
        Vector reports = new Vector();

        for (int i = 0; i < entries.size(); i++) {
            ScheduledEvent event = (ScheduledEvent)entries.elementAt(i);

            expireIfStale(event);

            DallaZaApplication app = DallaZaApplication.getInstance();
            EventStorage store = app.getDataManager();

            AdSequence ad = store.loadAd(event.adId);

            if (ad != null) {
                ContentItem adData = ad.buildAdData();

                if (adData != null) {
                    reports.add(adData);
                }
            }
        }

        if (reports.size() > 0) {
            long now = DallaZaApplication.currentTimeSeconds();

            Collections.sort(reports, new TimeComparator(this, now));
        }

        return reports;
    }

    /**
     * Resets the time and date to the next time in the schedule
     */
    public final void resetSchedule()
    {
    	long now = DallaZaApplication.currentTimeSeconds();
    	
    	// prefer slots of type 1, then type 2
    	TimeRule rule = findSlot((byte)1);
        if (rule == null) {
            rule = findSlot((byte)2);
        }

        if (rule != null) {
            long anchor = DallaZaUtils.startOfDay(now);
            
            long minTime = anchor + rule.startSeconds;
            long curTime = anchor + rule.altSeconds;

            // Example: a rule with startSeconds 3600 checked at start-of-day + 5000 is already
            // past, so the time moves to the next day.
            if (now > minTime || curTime < now) {
                curTime += 86400;
            }

            setNextTime(curTime);
        }
        else {
            // no slot found: fall back to the default time
            setNextTime(defaultNextTime());
        }
    }

    /**
     * Reschedules based on the current time
     */
    public final void rescheduleNow()
    {
    	DallaZaApplication app = DallaZaApplication.getInstance();
        AppSettings settings = app.getPreferences();

        long now = DallaZaApplication.currentTimeSeconds();
        long anchor = DallaZaUtils.startOfDay(now);

        settings.reportAttempts = 0;

        TimeRule rule = findSlot(now, (byte)-1);

        if (rule != null) {
            long curTime = anchor + rule.altSeconds;

            if (now > (anchor + rule.startSeconds) || curTime < now) {
                curTime += 86400;
            }

            setNextTime(curTime);
        }
        else {
            // no slot found: fall back to the default time
            setNextTime(defaultNextTime());
        }
    }

    public final int getTotal()
    {
        return total;
    }

    public final short getCounter()
    {
        return counter;
    }

    /**
     * Creates a time rule (slot) and adds it to the slots vector, if the vector is still empty
     * See {@link #slots}
     *
     */
    public final void ensureDefaultSlot()
    {
        if (slots.size() == 0) {
            slots.clear();
            slotCount = 0;

            Random rand = new Random(System.currentTimeMillis());
            byte hour = (byte)(Math.abs(rand.nextInt()) % 3);
            hour += 1;
            byte minute = (byte)(Math.abs(rand.nextInt()) % 60);
            byte second = (byte)(Math.abs(rand.nextInt()) % 60);

            TimeRule r = new TimeRule((byte)1, (byte)1, (byte)1, (short)1, hour, minute, second);
            insertSlot(r);
            slotCount++;

            total = 0;
            counter = 0;
        }
    }

    /**
     * Returns the first rule that is active at the current time, checking types 1, 3 and 2 in that order
     */
    public final TimeRule findActiveSlot()
    {
        long now = DallaZaApplication.currentTimeSeconds();

        TimeRule rule = null;

        ensureDefaultSlot();

        Enumeration en = slots.elements();

        while (rule == null && en.hasMoreElements()) {
            TimeRule r = (TimeRule)en.nextElement();

            if (r.getType() == 1 && r.isActive(now)) {
                rule = r;
            }
        }

        if (rule == null) {
            en = slots.elements();
            while (rule == null && en.hasMoreElements()) {
                TimeRule r = (TimeRule)en.nextElement();

                if (r.getType() == 3 && r.isActive(now)) {
                    rule = r;
                }
            }
        }

        if (rule == null) {
            en = slots.elements();
            while (rule == null && en.hasMoreElements()) {
                TimeRule r = (TimeRule)en.nextElement();

                if (r.getType() == 2 && r.isActive(now)) {
                    rule = r;
                }
            }
        }

        return rule;
    }
}
