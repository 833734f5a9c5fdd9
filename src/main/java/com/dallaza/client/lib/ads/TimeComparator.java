/*
 * Comparator that orders ContentItems for the Scheduler against a fixed reference time. When both
 * items expire on the same calendar day as the reference, the taller one comes first. Otherwise,
 * or when the heights are equal, the later expiresAt comes first, and equal times give 0.
 */
package com.dallaza.client.lib.ads;

import com.dallaza.client.lib.content.ContentItem;
import com.dallaza.client.lib.util.DallaZaUtils;

import java.util.Comparator;

final class TimeComparator implements Comparator {

    private Scheduler owner;
    private final long referenceTime;

    TimeComparator(Scheduler owner, final long timeOffset) {
        this.owner = owner;
        this.referenceTime = timeOffset;
    }

    @Override
    public final int compare(final Object o1, final Object o2) {
        ContentItem m1 = (ContentItem) o1;
        ContentItem m2 = (ContentItem) o2;

        long d1 = DallaZaUtils.startOfDay(m1.expiresAt);
        long d2 = DallaZaUtils.startOfDay(m2.expiresAt);
        // Days are compared through startOfDay, so any two times within the reference date count
        // as the same day.
        long refDate = DallaZaUtils.startOfDay(referenceTime);

        int result = 0;

        if ((d1 == refDate) && (d2 == refDate)) {
            // Heights 50 and 80 give 80 - 50 = 30, which is positive, so the 80-high item sorts
            // first.
            result = m2.height - m1.height;
        }

        // If both expiration times fall on the date of the reference time, then sort by height,
        // largest first. Otherwise, use expiration time to sort so that the latest expiring is first.
        if (result == 0) {
            // Example: expiresAt 200 against 100 returns -1, so the 200 item sorts first.
            if (m1.expiresAt > m2.expiresAt) {
                result = -1;
            } else if (m1.expiresAt < m2.expiresAt) {
                result = 1;
            }
        }

        return result;
    }
}
