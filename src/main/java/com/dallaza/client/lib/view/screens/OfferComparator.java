/*
 * Gives RecentOfferScreen an ordering of PendingAd entries, passed in as plain Objects, by their
 * sortKey field.
 */
package com.dallaza.client.lib.view.screens;

import com.dallaza.client.lib.util.PendingAd;

import java.util.Comparator;

final class OfferComparator
  implements Comparator
{
  private RecentOfferScreen screen;
  
  OfferComparator(RecentOfferScreen paramRecentOfferScreen)
  {
    screen = paramRecentOfferScreen;
  }
  
  // Orders records by ascending sort key
  @Override
  public final int compare(Object paramObject1, Object paramObject2)
  {
    PendingAd localOfferRecord1 = (PendingAd)paramObject1;
    PendingAd localOfferRecord2 = (PendingAd)paramObject2;
    // Example: a first key of 3 and a second key of 7 give -1, so 3 is placed before 7; equal keys
    // give 0.
    return localOfferRecord2.sortKey > localOfferRecord1.sortKey ? -1 : (localOfferRecord2.sortKey < localOfferRecord1.sortKey ? 1 : 0);
  }
}
