/*
 * Holds one ad entry: an image, a label, a type code and flag bits, plus a list of ContentItem
 * offers that is created lazily. isEnabled tests the FLAG_ENABLED bit in the flags passed to
 * the constructor. The list is null until the first addOffer and becomes null again after
 * clearOffers, so callers of getOffers must handle null.
 */
package com.dallaza.client.lib.ads;

import android.graphics.Bitmap;

import com.dallaza.client.lib.content.ContentItem;

import java.io.Serializable;
import java.util.Vector;

public final class AdItem implements Serializable{
    private transient Bitmap image;
    private String label;
    private int type;
    private long flags;

    public static long FLAG_PRIMARY = 0x01;
    public static long FLAG_ENABLED = 0x02;
    public int slotIndex;
    private transient Vector offers;

    public AdItem(Bitmap image, String label, int type, long flags) {
        this.image=image;
        this.label=label;
        this.type=type;
        this.flags=flags;
    }

    public final Bitmap getImage() {
        return image;
    }

    public final void addOffer(ContentItem ci) {
        if (offers == null) offers = new Vector();
        offers.add(ci);
    }

    public final String getLabel() {
        return label;
    }

    public final int getType() {
        return type;
    }

    public final boolean isEnabled() {
        return (flags & FLAG_ENABLED) != 0;
    }

	public final void clearOffers() {
		offers = null;
	}

    public final Vector getOffers() {
        return offers;
    }
}
