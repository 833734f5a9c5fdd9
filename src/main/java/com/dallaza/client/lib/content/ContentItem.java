/*
 * Carries one content entry for display: the constructor decodes the raw image bytes into a Bitmap
 * and subtracts the time zone offset from the start and end times before storing them with the
 * text, the ad and node ids, the action, category and repeat count.
 */
package com.dallaza.client.lib.content;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Spanned;
import com.dallaza.client.lib.util.DallaZaUtils;

public final class ContentItem {
    public long startTime;
    public int adId;

    public int repeatCount;
    public int category;

    public Bitmap image;
    public String title;
    public Spanned text;

    public int action;
    private long endTime;
    private short variant;

    public int nodeId;

    public ContentItem(byte[] imageData, String title, Spanned text, int adId, short variant, int nodeId,
                       long startTime, long endTime, int action, int category, int repeatCount) {
        // The offset is divided by 1000 before it is subtracted, so startTime and endTime must
        // arrive in the unit that this division yields.
        int timeZoneOffset = DallaZaUtils.getTimeZoneOffset() / 1000;
        image = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
        this.title = title;
        this.text = text;
        this.adId = adId;
        this.variant = variant;
        this.nodeId = nodeId;
        this.startTime = startTime - timeZoneOffset;
        this.endTime = endTime - timeZoneOffset;
        this.action = action;
        this.category = category;
        this.repeatCount = repeatCount;
    }
}
