/*
 * Holds a scheduling rule stored as a 14-byte record: eleven bytes for type, time-zone mode and
 * three h/m/s triples, then a kind byte and a short value. read() fills the fields and then
 * computeWindows turns the triples into seconds since midnight. isActive first asks matchesDate
 * whether the day qualifies, then checks the time of day against the start/end window. Depending
 * on kind, the day test uses days since AppSettings.lastSuccessfulReportTime, the weekday, or the
 * day of the month. With time-zone mode 2, the window is shifted by the device offset, and the
 * local time being tested is compared with it across midnight.
 */
package com.dallaza.client.lib.ads;

import com.dallaza.client.lib.DallaZaApplication;
import com.dallaza.client.lib.util.DallaZaUtils;
import com.dallaza.client.lib.util.UpdateListener;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

/**
 * <p>
 * A rule matching dates and times of day, read from and written to a data stream.
 * </p>
 */

public final class TimeRule extends StreamRecord {
    /**
     * <p/>
     * The type code of the rule
     * </p>
     */
    private byte type;
    /**
     * <p/>
     * The time zone mode used by the rule
     * </p>
     */
    private byte timeZoneMode;
    /**
     * <p/>
     * The kind of rule
     * </p>
     */
    private byte kind;
    /**
     * <p/>
     * The value used by the rule
     * </p>
     */
    private short value;
    /**
     * <p/>
     * The hour component for the rule start time
     * </p>
     */
    private byte startHour;
    /**
     * <p/>
     * The minute component for the rule start time
     * </p>
     */
    private byte startMinute;
    /**
     * <p/>
     * The second component for the rule start time
     * </p>
     */
    private byte startSecond;
    /**
     * <p/>
     * The hour component for the rule end time
     * </p>
     */
    private byte endHour;
    /**
     * <p/>
     * The minute component for the rule end time
     * </p>
     */
    private byte endMinute;
    /**
     * <p/>
     * The second component for the rule end time
     * </p>
     */
    private byte endSecond;
    /**
     * <p/>
     * The hour component for the rule alternate time
     * </p>
     */
    private byte altHour;
    /**
     * <p/>
     * The minute component for the rule alternate time
     * </p>
     */
    private byte altMinute;
    /**
     * <p/>
     * The second component for the rule alternate time
     * </p>
     */
    private byte altSecond;
    /** Seconds since midnight of startHour, startMinute, and startSecond */
    int startSeconds;
    /** Seconds since midnight of endHour, endMinute, and endSecond */
    private int endSeconds;
    /** Seconds since midnight of altHour, altMinute, and altSecond */
    int altSeconds;

    /**
     * Constructor
     */
    public TimeRule() {
        // With every field zero the kind is 0, so matchesDate stays false until read() loads a
        // real rule.
        this((byte) 0, (byte) 0, (byte) 0, (short) 0, (byte) 0, (byte) 0, (byte) 0);
    }


    /**
     * <p/>
     * Constructor
     * </p>
     *
     * @param type         The type code of the rule
     * @param timeZoneMode The time zone mode used by the rule
     * @param kind         The kind of rule
     * @param value        The value used by the rule
     * @param altHour      The hour component for the rule alternate time
     * @param altMinute    The minute component for the rule alternate time
     * @param altSecond    The second component for the rule alternate time
     */
    public TimeRule(byte type, byte timeZoneMode, byte kind, short value, byte altHour, byte altMinute,
                    byte altSecond) {
        // Start and end are always zero here, so after computeWindows the window is midnight to
        // 86400, the whole day.
        this.type = type;
        this.timeZoneMode = timeZoneMode;

        this.kind = kind;

        this.value = value;

        startHour = 0;
        startMinute = 0;
        startSecond = 0;
        endHour = 0;
        endMinute = 0;
        endSecond = 0;
        this.altHour = altHour;
        this.altMinute = altMinute;
        this.altSecond = altSecond;

        computeWindows();
    }


    /**
     * Computes seconds since midnight values from the hour, minute, and second components
     * for the start, end, and alt times
     */
    private void computeWindows() {
        // Example: 13:30:15 gives 13*3600 + 30*60 + 15 = 48615. This method must run again after
        // any component changes, which is why both the constructor and read() call it.
        startSeconds = (startHour * 60 * 60) + (startMinute * 60) + startSecond;
        endSeconds = (endHour * 60 * 60) + (endMinute * 60) + endSecond;

        // An end of zero seconds since midnight means the end of the day
        if (endSeconds == 0) {
            // With end set to 86400 the exclusive end is the next midnight. A rule whose start and
            // end are both zero therefore covers the entire day.
            endSeconds = 86400;
        }

        altSeconds = (altHour * 60 * 60) + (altMinute * 60) + altSecond;


        // Compute the time zone offsets
        if (timeZoneMode == 2) {
            // The offset is divided by 1000, so it is treated as milliseconds. The shifted values
            // are not wrapped, and can fall below 0 or above 86400.
            int timeZoneOffset = DallaZaUtils.getTimeZoneOffset() / 1000;
            startSeconds += timeZoneOffset;
            endSeconds += timeZoneOffset;
            altSeconds += timeZoneOffset;
        }
    }

    public final byte getType() {
        return type;
    }

    /**
     * <p/>
     * Reads this instance from the given stream
     * </p>
     *
     * @param i        The stream to read from
     * @param listener The object listening for load completion
     * @return The stream that was read from
     */
    @Override
    public final DataInputStream read(final DataInputStream i, final UpdateListener listener)
            throws IOException {
        // Read the header
        type = i.readByte();
        // The bytes must be read in exactly the order that write() emits them, or every field
        // after a mismatch is misread.
        timeZoneMode = i.readByte();
        startHour = i.readByte();
        startMinute = i.readByte();
        startSecond = i.readByte();
        endHour = i.readByte();
        endMinute = i.readByte();
        endSecond = i.readByte();

        altHour = i.readByte();
        altMinute = i.readByte();
        altSecond = i.readByte();

        // Read the trailer
        kind = i.readByte();
        value = i.readShort();

        // The derived seconds are not part of the stream, so they are recomputed here. For mode 2
        // this uses the time-zone offset in effect at read time.
        computeWindows();

        return i;
    }


    /**
     * <p/>
     * Writes this instance to the given output stream
     * </p>
     *
     * @param o The output stream to write to
     * @return The given output stream
     */
    @Override
    public final DataOutputStream write(final DataOutputStream o) throws IOException {
        // Write the header
        o.writeByte(type);
        // Follows read()'s order byte for byte. The derived seconds fields are not written.
        o.writeByte(timeZoneMode);
        o.writeByte(startHour);
        o.writeByte(startMinute);
        o.writeByte(startSecond);
        o.writeByte(endHour);
        o.writeByte(endMinute);
        o.writeByte(endSecond);
        o.writeByte(altHour);
        o.writeByte(altMinute);
        o.writeByte(altSecond);

        // Write the trailer
        o.writeByte(kind);
        o.writeShort(value);

        return o;
    }

    /**
     * <p/>
     * Determines if the TimeRule is active at the given time.
     * </p>
     */
    public final boolean isActive(final long secondsSinceEpoch) {
        // A rule whose day does not match returns false without any time-of-day check.
        boolean matches = false;

        // See if the TimeRule qualifies for the given date
        if (matchesDate(secondsSinceEpoch)) {
            if ((startSeconds == 0) && (endSeconds == 0)) {
                // If the window includes the whole day, then we know it is active
                matches = true;
            } else {
                // Get the seconds since the start of the day to see if the time window matches
                // Calendar.getInstance() splits the time using the default time zone, the zone
                // that computeWindows moved a mode 2 window into.
                Calendar c = Calendar.getInstance();
                // The input is in seconds and Date takes milliseconds, hence the multiplication by
                // 1000.
                c.setTime(new Date(secondsSinceEpoch * 1000));
                // Example: 08:05:30 gives 29130. The window is half-open: for start 32400 and end
                // 61200, 09:00:00 is active and 17:00:00 is not.
                int secondsSinceStartOfDay = (c.get(Calendar.HOUR_OF_DAY) * 60 * 60) + (c.get(Calendar.MINUTE) * 60)
                        + c.get(Calendar.SECOND);

                if (timeZoneMode == 2) {
                    // A shifted window can start before midnight or end after it, so the time of
                    // day is taken within the 24 hours from the window's start.
                    secondsSinceStartOfDay = startSeconds + ((secondsSinceStartOfDay - startSeconds) % 86400 + 86400) % 86400;
                }

                // See if the time of day matches the time window
                matches = ((secondsSinceStartOfDay >= startSeconds)
                        && ((endSeconds == 0) || (secondsSinceStartOfDay < endSeconds)));
            }
        }

        return matches;
    }


    /**
     * <p/>
     * Identifies if the given time matches the day, week, or month that corresponds to the rule kind.
     * </p>
     *
     * @param secondsSinceEpoch The time to compare
     * @return True if the given time falls in the right day, week, or month relative to the rule
     * kind, false otherwise
     */
    public final boolean matchesDate(final long secondsSinceEpoch) {
        boolean matches = false;

        // Settings are fetched from the application on every call, so the kind 1 and 4 checks
        // always use the latest successful report time.
        final AppSettings appSettings = DallaZaApplication.getInstance().getPreferences();

        Calendar c = Calendar.getInstance();
        // The Calendar is used only by kinds 2 and 3.
        c.setTimeInMillis(secondsSinceEpoch * 1000);

        // Kind 4 runs the same check as kind 1.
        switch (kind) {
            case 4:
                // Falls through to the check relative to the last successful report
            case 1:
                // Kind 1 with value 1 matches on any day. Otherwise the rule matches only when the
                // tested time is later than the last successful report by exactly value calendar
                // days. When no report has ever been made (time 0), the rule matches on any day.
                if (value == 1) {
                    // A value of 1 always matches
                    matches = true;
                } else if (appSettings.lastSuccessfulReportTime != 0 && secondsSinceEpoch > appSettings.lastSuccessfulReportTime) {
                    // Figure out the number of days between the last report time and the given time.
                    long daysBetweenReports = (DallaZaUtils.startOfDay(secondsSinceEpoch)
                            - DallaZaUtils.startOfDay(appSettings.lastSuccessfulReportTime))
                            / 86400L;

                    // Days are counted between start-of-day boundaries, not in elapsed time. A
                    // report at 23:00 Monday tested at 01:00 Wednesday gives 2, so value 2
                    // matches.
                    matches = (daysBetweenReports == value);
                } else if (appSettings.lastSuccessfulReportTime == 0) {
                    // Run the rule if no report has ever been made
                    matches = true;
                }

                break;

            case 2:
                // If the day of the week matches the rule, then return true

                // Minus one stuff to compensate for the weird Calendar constants:
                // SUNDAY is 1 etc.
                matches = ((c.get(Calendar.DAY_OF_WEEK) - 1) == value);

                break;

            case 3:
                // If the day of the month matches the rule, then return true

                // If the rule is to run on the 31st day of a month, run the rule during the
                // last day of the month
                int day = c.get(Calendar.DAY_OF_MONTH);

                // Plain equality with the day of the month. Value 31 already matches on the 31st
                // of the long months.
                matches = (day == value);

                // Check for the special case of end of month
                if (!matches && (value == 31)) {
                    // If the day is one day before the first day of the next month, then run
                    switch (c.get(Calendar.MONTH)) {
                        // Value 31 also matches on the last day of a shorter month. For February
                        // that is 29 when the year is divisible by 4 and 28 otherwise; for April,
                        // June, September and November it is 30.
                        case Calendar.FEBRUARY:
                            matches = (day == ((c.get(Calendar.YEAR) % 4 == 0) ? 29 : 28));
                            break;
                        case Calendar.APRIL:
                        case Calendar.JUNE:
                        case Calendar.SEPTEMBER:
                        case Calendar.NOVEMBER:
                            matches = (day == 30);
                            break;
                    }
                }

                break;

            // Kinds other than 1 to 4 never match, so such a rule is never active.
            default:
                break;
        }

        return matches;
    }
}
