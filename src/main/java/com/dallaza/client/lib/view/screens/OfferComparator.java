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
  
  OfferComparator(RecentOfferScreen screen)
  {
    this.screen = screen;
  }
  
  // Orders records by ascending sort key
  @Override
  public final int compare(Object first, Object second)
  {
    PendingAd firstAd = (PendingAd)first;
    PendingAd secondAd = (PendingAd)second;
    // Example: a first key of 3 and a second key of 7 give -1, so 3 is placed before 7; equal keys
    // give 0.
    return secondAd.sortKey > firstAd.sortKey ? -1 : (secondAd.sortKey < firstAd.sortKey ? 1 : 0);
  }
}
