/*
 * Comparator that orders ContentItems for the Scheduler against a fixed reference time. When both
 * items start on the same calendar day as the reference, the one with more repeats comes first.
 * Otherwise, or when the repeat counts are equal, the later startTime comes first, and equal times
 * give 0.
 */
package com.dallaza.client.lib.ads;

import com.dallaza.client.lib.content.ContentItem;
import com.dallaza.client.lib.util.DallaZaUtils;

import java.util.Comparator;

final class TimeComparator implements Comparator {

    private Scheduler owner;
    private final long referenceTime;

    TimeComparator(Scheduler owner, final long referenceTime) {
        this.owner = owner;
        this.referenceTime = referenceTime;
    }

    @Override
    public final int compare(final Object o1, final Object o2) {
        ContentItem m1 = (ContentItem) o1;
        ContentItem m2 = (ContentItem) o2;

        long d1 = DallaZaUtils.startOfDay(m1.startTime);
        long d2 = DallaZaUtils.startOfDay(m2.startTime);
        // Days are compared through startOfDay, so any two times within the reference date count
        // as the same day.
        long refDate = DallaZaUtils.startOfDay(referenceTime);

        int result = 0;

        if ((d1 == refDate) && (d2 == refDate)) {
            // Repeat counts 50 and 80 give 80 - 50 = 30, which is positive, so the item with 80
            // sorts first.
            result = m2.repeatCount - m1.repeatCount;
        }

        // If both start times fall on the date of the reference time, then sort by repeat count,
        // largest first. Otherwise, use the start time to sort so that the latest starting is
        // first.
        if (result == 0) {
            // Example: startTime 200 against 100 returns -1, so the 200 item sorts first.
            if (m1.startTime > m2.startTime) {
                result = -1;
            } else if (m1.startTime < m2.startTime) {
                result = 1;
            }
        }

        return result;
    }
}
