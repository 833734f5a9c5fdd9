/*
 * Carries one content entry for display: the constructor decodes the raw image bytes into a Bitmap
 * and subtracts the time zone offset from the start and expiry times before storing them with the
 * text, layout and weight values.
 */
package com.dallaza.client.lib.content;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Spanned;
import com.dallaza.client.lib.util.DallaZaUtils;

public final class ContentItem {
    public long expiresAt;
    public int position;

    public int height;
    public int width;

    public Bitmap image;
    public String title;
    public Spanned text;

    public int weight;
    private long startsAt;
    private short style;

    public int timeOffset;

    public ContentItem(byte[] imageData, String title, Spanned text, int position, short style, int timeOffset,
                       long expiresAt, long startsAt, int weight, int width, int height) {
        // The offset is divided by 1000 before it is subtracted, so expiresAt and startsAt must
        // arrive in the unit that this division yields.
        int timeZoneOffset = DallaZaUtils.getTimeZoneOffset() / 1000;
        image = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
        this.title = title;
        this.text = text;
        this.position = position;
        this.style = style;
        this.timeOffset = timeOffset;
        this.expiresAt = expiresAt - timeZoneOffset;
        this.startsAt = startsAt - timeZoneOffset;
        this.weight = weight;
        this.width = width;
        this.height = height;
    }
}
