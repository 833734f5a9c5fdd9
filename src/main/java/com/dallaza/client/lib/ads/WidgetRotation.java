/*
 * Keeps every decodable ad image in this Vector and mirrors the enabled ones in a second list,
 * flaggedEntries, which drives rotation. All add and remove paths are overridden so the two lists
 * stay in step. selectEntry picks a single item, either the primary by type or the first one.
 * nextWidgetView walks the enabled entries round-robin, and within each entry walks its offers
 * using the entry's slotIndex. For each offer it looks up a scheduled event in the
 * application's ad session and loads its ad, returning the first widget state whose flags allow
 * it. rotationIndex and each AdItem's slotIndex persist between calls, so successive calls
 * continue where the last one stopped.
 */
package com.dallaza.client.lib.ads;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dallaza.client.lib.DallaZaApplication;
import com.dallaza.client.lib.content.ContentItem;
import com.dallaza.client.lib.content.DataRecord;
import com.dallaza.client.lib.content.EventStorage;
import com.dallaza.client.lib.content.ScheduledEvent;
import com.dallaza.client.lib.view.appwidget.BannerAdState;

import java.util.Random;
import java.util.Vector;

/**
 * A convenience class that collates the enabled AdItem entries.
 */
public class WidgetRotation extends Vector {

    private static final String tag = WidgetRotation.class.getSimpleName();

    /**
     * Only view entries that are enabled.
     */
    private Vector flaggedEntries = new Vector();

    /**
     * Rotation index into flaggedEntries.
     */
    private int rotationIndex;

    /**
     * Primary ad id.
     */
    private int primaryId;

    /**
     * Default ctor.
     */
    public WidgetRotation() {
        super();
        // -1 marks that nextWidgetView has never run; its first call sets 0 and randomizes the
        // starting offer slot of the entries it visits.
        rotationIndex = -1;
        // -1 means no primary, so selectEntry falls back to the first element.
        primaryId = -1;
    }

    /**
     * Construct rotation list containing all available BannerAds
     */
    public WidgetRotation(Vector v) {
        this();

        for (int i = 0, n = v.size(); i < n; i++) {
            DataRecord dr = (DataRecord)v.get(i);
            byte[] data = dr.getData();
            // Records whose bytes do not decode give null and are dropped entirely, so this list
            // can be shorter than v.
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

            if (bitmap != null) {
                addEntry(new AdItem(bitmap, dr.getLabel(), dr.getId(), dr.getFlags()));
                if ((dr.getFlags() & AdItem.FLAG_PRIMARY) != 0) {
                    // The primary is remembered by the record's id, which becomes the entry's type, because
                    // selectEntry finds it through findEntryByType; if several records carry the
                    // flag, the last one wins.
                    primaryId = dr.getId();
                }
            }
        }
    }

    /**
     * Remove the ad at the specified index from both the render
     * set and the active set.
     * @param index Index to remove.
     * @return AdItem removed.
     */
    private synchronized AdItem removeEntry(int index) {
        AdItem adItem = (AdItem)super.remove(index);
        if (adItem != null) {
            // A disabled item was never put in flaggedEntries, so this removal is then a no-op.
            flaggedEntries.remove(adItem);
        }

        return adItem;
    }

    /**
     * Get the primary id.
     * @return the primaryId
     */
    public final int getPrimaryId() {
        return primaryId;
    }

    /**
     * Set the primary id.
     * @param aPrimaryId the primaryId to set
     */
    public final void setPrimaryId(int aPrimaryId) {
        primaryId = aPrimaryId;
    }

    /**
     * Add the <code>AdItem</code> to the main list as well as to
     * the active list.
     * @param item <code>AdItem</code> object.
     */
    public final synchronized boolean addEntry(AdItem item) {
        // Enabled state is sampled only here; an item that becomes enabled later does not join the
        // rotation unless it is added again.
        if (item.isEnabled()) {
            flaggedEntries.add(item);
        }
        return super.add(item);
    }

    /**
     * Add the ad to the collated list.
     * @param o Object to add.
     * @return true
     */
    public synchronized boolean add(Object o) {
        // Routes Vector.add through addEntry so the enabled list stays in step; an argument that
        // is not an AdItem throws ClassCastException.
        return addEntry((AdItem)o);
    }

    /**
     * Select either the primary entry (or if not found) the first
     * image in the collection (if there is any).
     * @return The selected item or null.
     */
    public final AdItem selectEntry() {
        AdItem adItem = null;

        if (size() > 0) {
            if (primaryId == -1) {
                adItem = (AdItem)this.get(0);
            } else {
                // primaryId holds a type value; when no entry has that type, the null falls
                // through to the first-entry fallback below.
                adItem = findEntryByType(primaryId);
            }

            if (adItem == null) {
                adItem = (AdItem)this.get(0);
            }
        }

        return adItem;
    }

    /**
     * Attempts to locate the item matching the specified type.
     * @param type The type of ad to locate.
     * @return the item or null.
     */
    public final AdItem findEntryByType(int type) {
        AdItem found = null;
        int idx = 0;
        int n = size();

        // Linear scan over all entries, enabled or not, returning the first match; for example,
        // types [3,5,5] searched for 5 give the item at index 1.
        while (found == null && idx < n) {
            found = (AdItem)this.get(idx);
            if (found.getType() != type) {
                found = null;
            }
            idx++;
        }
        return found;
    }

    /**
     * Round-robin iterator that selects the next AdSlot from
     * the rotation that is enabled.  This also assigns the
     * slotIndex member of AdItem, which keeps track of the
     * next offer to select.
     */
    public final BannerAdState nextWidgetView() {
        BannerAdState widgetState = null;
        int entryCount = flaggedEntries.size();

        if (entryCount > 0) {
            DallaZaApplication instance = DallaZaApplication.getInstance();
            EventStorage dataManager = instance.getDataManager();

            // Expire scheduled events prior to checking.
            dataManager.cancelExpired();

            Scheduler adSession = instance.getAdSession();
            boolean anchored = false;

            //
            // Initialize the rotation index first time through.
            //
            if (rotationIndex < 0) {
                rotationIndex = 0;
                anchored = true;
            }

            // Each pass visits one enabled entry, at most entryCount visits per call, and stops at
            // the first usable state; rotationIndex is then left on that entry so the next call
            // resumes there with its next slot.
            for (int i = 0; widgetState == null && i < entryCount; i++) {
                try {
                    // The modulo keeps the index valid after increments and after entries were
                    // removed since the last call.
                    rotationIndex = rotationIndex % entryCount;
                    AdItem adItem = (AdItem)flaggedEntries.get(rotationIndex);
                    Vector offers = adItem.getOffers();

                    if (offers != null && offers.size() > 0) {
                        int offerCount = offers.size();

                        //
                        // Come in with a random seed.
                        //
                        if (anchored) {
                            // Only on the first call, the starting slot is chosen from the
                            // clock-seeded random value; the modulo below brings it into
                            // 0..offerCount-1.
                            adItem.slotIndex = Math.abs(new Random(System.currentTimeMillis()).nextInt());
                            adItem.slotIndex = adItem.slotIndex % offerCount;
                        }

                        //
                        // Roll over to next rotation entry.
                        //
                        if (entryCount > 1 && adItem.slotIndex >= offerCount) {
                            // slotIndex equal to offerCount means the last call used this entry's
                            // final offer. With 3 offers, slot 2 used leaves 3, so it resets
                            // to 0 and rotation moves on. With one entry this check is skipped and
                            // the inner loop's modulo wraps it to 0.
                            adItem.slotIndex = 0;
                            rotationIndex++;
                            // continue bypasses the increment at the bottom of the loop because
                            // rotationIndex was already advanced here.
                            continue;
                        }

                        //
                        // Attempt to locate an open event.
                        //
                        for (int j = 0; widgetState == null && j < offerCount; j++) {
                            adItem.slotIndex = adItem.slotIndex % offerCount;
                            ContentItem item = (ContentItem)offers.elementAt(adItem.slotIndex);
                            // The offer's ad id is used as the id of a scheduled event; offers
                            // with no matching event are passed over.
                            ScheduledEvent scheduledEvent = adSession.findEntryById(item.adId);

                            if (scheduledEvent != null) {
                                Scheduler.expireIfStale(scheduledEvent);

                                AdSequence adSequence = dataManager.loadAd(scheduledEvent.adId);
                                if (adSequence != null) {
                                    widgetState = adSequence.getWidgetState();

                                    if (widgetState != null) {
                                        //
                                        // Clear it unless flag 1 is set, and flag 4 is
                                        // either clear or the event is enabled.
                                        //
                                        long flags = widgetState.getFlags();

                                        // Examples: flags 1 keeps the state, flags 4 clears it
                                        // because bit 1 is missing, and flags 5 clears it when the
                                        // event is disabled.
                                        if ((flags & 1L) == 0 ||
                                            ((flags & 4L) != 0 && !scheduledEvent.enabled)) {
                                            widgetState = null;
                                        }
                                    }
                                }
                            }
                            // Advances even after a hit, so the next call starts at the following
                            // offer instead of repeating this one.
                            adItem.slotIndex++;
                        }
                    }
                } catch (Throwable thr) {
                    // ignore
                }

                // An entry that produced nothing, including one that threw, moves the rotation on;
                // a successful entry keeps rotationIndex where it is.
                if (widgetState == null) {
                    rotationIndex++;
                }
            }
        }

        // Null when there are no enabled entries or none of them yields a state that passes the
        // flag test.
        return widgetState;
    }

    /**
     * Remove the specified element.
     */
    public synchronized Object remove(int index) {
        return removeEntry(index);
    }

    /**
     * @return true if the element could be removed.
     */
    public synchronized boolean remove(Object o) {
        if (o != null) {
            // The enabled list is updated before the main list so both drop the same item.
            flaggedEntries.remove(o);
        }

        return super.remove(o);
    }

    /**
     * Destroy the collection.
     */
    public synchronized void removeAllElements() {
        // rotationIndex keeps its value; the modulo in nextWidgetView rebases it once entries are
        // added again.
        flaggedEntries.removeAllElements();
        super.removeAllElements();
    }

    /**
     * Remove the element at the specified index.
     */
    public synchronized void removeElementAt(int idx) {
        try {
            // Reading the element first lets its enabled-list copy be removed too; an out-of-range
            // index throws here and is swallowed, and the super call below then throws to the
            // caller.
            AdItem item = (AdItem)this.elementAt(idx);
            if (item != null) {
                flaggedEntries.remove(item);
            }
        } catch (Throwable thr) {
            // ignore
        }

        super.removeElementAt(idx);
    }
}
