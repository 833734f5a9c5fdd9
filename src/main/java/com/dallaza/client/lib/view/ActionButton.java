/*
 * A Button that carries a bound TextRecord with its list position and menu group id, plus an
 * optional list of TextRecord entries for a context menu. populateMenu looks up each entry's value
 * in the given AdSequence. A node of type 9 becomes a submenu of that node's text records, and
 * anything else becomes a plain item. Entries are added one at a time with addEntry and dropped
 * together by clearEntries.
 */
package com.dallaza.client.lib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.SubMenu;
import android.widget.Button;

import com.dallaza.client.lib.ads.AdSequence;
import com.dallaza.client.lib.ads.RecordBundle;
import com.dallaza.client.lib.ads.TextRecord;

import java.util.Enumeration;
import java.util.Vector;

public class ActionButton extends Button {

	private int groupId;
	private int position;
	private TextRecord item;
    private Vector entries;

	public ActionButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ActionButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

    public final TextRecord getItem() {
        return item;
    }

    /**
     * Plain items and submenu items take their record's value as id and the groupId set by bind.
     * Submenu headers themselves use group 0 and id 0.
     */
    public final void populateMenu(ContextMenu menu, AdSequence ad) {
        if (entries != null) {
            Enumeration eList = entries.elements();
            while (eList.hasMoreElements()) {
                TextRecord rec = (TextRecord) eList.nextElement();
                RecordBundle node = ad.findNode(rec.value);
                // A failed lookup (null) falls through to a plain item, the same as a node whose
                // type is not 9.
                if ((node != null) && (node.type == 9)) {
                    SubMenu subMenu = menu.addSubMenu(0, 0, 0, rec.text);
                    final Enumeration enu = node.textRecords
                            .elements();
                    while (enu.hasMoreElements()) {
                        final TextRecord subrec = (TextRecord) enu
                                .nextElement();

                        // skip entries of type 23 that have no text
                        if ((subrec.code == 23)
                                && ((subrec.text == null) || (subrec.text
                                        .length() == 0))) {
                            continue;
                        }
                        subMenu.add(groupId, subrec.value, 0, subrec.text);
                    }
                } else {
                    String text = rec.text;
                    menu.add(groupId, rec.value, 0, text);
                }
            }
        }
    }

	public final void addEntry(TextRecord entry) {
		// The list is created on first use. Null and an empty list both make hasEntries return
		// false.
		if (entries == null) {
			entries = new Vector();
		}
		entries.add(entry);
	}

	/**
	 * These stored values are returned by getItem, getPosition and getGroupId. groupId also
	 * becomes the group of every menu item built later.
	 */
	public final void bind(TextRecord item, int position, int groupId) {
		this.item = item;
        this.position = position;
        this.groupId = groupId;
	}

	public final int getPosition() {
		return position;
	}

    public final int getGroupId() {
        return groupId;
    }

    public final boolean hasEntries() {
        return (entries != null) && (entries.size() > 0);
    }

    public final void clearEntries() {
        entries = null;
    }

}
