/*
 * Holds a widget banner's ad with its display flags and refresh interval. A new state starts with
 * flags 1, which makes it eligible in selectBanner, and a 5-second interval.
 */
package com.dallaza.client.lib.view.appwidget;

import com.dallaza.client.lib.ads.AdSequence;

public final class BannerAdState {
    private AdSequence ad;
    private long flags;
    private int refreshSeconds;

    private BannerAdState(AdSequence ad) {
        this.ad = ad;
        this.flags = 1L;
        this.refreshSeconds = 5;
    }

    /**
     * The byte argument is ignored.
     */
    public BannerAdState(AdSequence ad, byte b) {
        this(ad);
    }

    public final AdSequence getAd() {
        return ad;
    }

    public final long getFlags() {
        return flags;
    }

    public final int getRefreshSeconds() {
        // Setting 0 or -3 reads back as 5, and the corrected value is stored.
        if (refreshSeconds <= 0) {
            refreshSeconds = 5;
        }
        return refreshSeconds;
    }

    public final void setFlags(long flags) {
        this.flags = flags;
    }

    public final void setRefreshSeconds(int seconds) {
        refreshSeconds = seconds;
    }
}
