/*
 * The application's data manager. It keeps the ad plan (plan.dat: the Scheduler record followed by
 * its entries), one file per ad (ad_<id>.dat, the AdSequence record) and three lists of stat
 * events (appended events, and the widget and sponsor events that grow while ads are on screen),
 * all in the records' own binary layout in the application's private storage. Loaded ads are kept
 * in memory until refresh. The static methods store any AbstractStorable's payload with Java
 * serialization under its getFileName().
 */
package com.dallaza.client.lib.content;

import android.content.Context;
import android.util.Log;

import com.dallaza.client.lib.DallaZaApplication;
import com.dallaza.client.lib.ads.AdSequence;
import com.dallaza.client.lib.ads.Scheduler;
import com.dallaza.client.lib.ads.StatEvent;
import com.dallaza.client.lib.ads.StreamRecord;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

public class EventStorage {
	private static final String TAG = EventStorage.class.getSimpleName();

	private static final String PLAN_FILE = "plan.dat";
	private static final String EVENTS_FILE = "events.dat";
	private static final String WIDGET_EVENTS_FILE = "widget_events.dat";
	private static final String SPONSOR_EVENTS_FILE = "sponsor_events.dat";

	private final DallaZaApplication app;

	/** Ads read from storage, by id. */
	private final Hashtable ads = new Hashtable();

	public EventStorage(DallaZaApplication app) {
		this.app = app;
	}

	private static String adFile(int id) {
		return "ad_" + id + ".dat";
	}

	private DataInputStream open(String name) {
		try {
			return new DataInputStream(new BufferedInputStream(app.openFileInput(name)));
		} catch (IOException e) {
			return null;
		}
	}

	private DataOutputStream create(String name) throws IOException {
		return new DataOutputStream(new BufferedOutputStream(app.openFileOutput(name, Context.MODE_PRIVATE)));
	}

	/**
	 * The stored plan with its entries, or a new plan when none is stored or it can't be read.
	 */
	public synchronized Scheduler loadPlan() {
		DataInputStream in = open(PLAN_FILE);
		if (in != null) {
			try {
				Scheduler plan = new Scheduler();
				plan.read(in, null);
				for (int n = in.readShort(); n > 0; n--) {
					ScheduledEvent e = new ScheduledEvent();
					e.adId = in.readInt();
					e.startTime = in.readLong();
					e.expiresAt = in.readLong();
					e.enabled = in.readBoolean();
					e.slot = in.readShort();
					plan.entries.addElement(e);
				}
				return plan;
			} catch (IOException e) {
				Log.e(TAG, "plan unreadable: " + e);
			} finally {
				close(in);
			}
		}
		return new Scheduler();
	}

	/**
	 * Scheduler.write leaves the entries out, so they follow the record.
	 */
	public synchronized void savePlan(Scheduler plan) {
		try {
			DataOutputStream out = create(PLAN_FILE);
			plan.write(out);
			out.writeShort(plan.entries.size());
			for (int i = 0; i < plan.entries.size(); i++) {
				ScheduledEvent e = (ScheduledEvent) plan.entries.elementAt(i);
				out.writeInt(e.adId);
				out.writeLong(e.startTime);
				out.writeLong(e.expiresAt);
				out.writeBoolean(e.enabled);
				out.writeShort(e.slot);
			}
			out.close();
		} catch (IOException e) {
			Log.e(TAG, "plan not saved: " + e);
		}
	}

	public synchronized AdSequence loadAd(int id) {
		AdSequence ad = (AdSequence) ads.get(Integer.valueOf(id));
		if (ad == null) {
			DataInputStream in = open(adFile(id));
			if (in != null) {
				try {
					ad = new AdSequence();
					ad.read(in, null);
					ads.put(Integer.valueOf(id), ad);
				} catch (IOException e) {
					ad = null;
				} finally {
					close(in);
				}
			}
		}
		return ad;
	}

	/**
	 * Stores the ad and adds its entry to the application's plan, replacing an older one.
	 */
	public synchronized void scheduleAd(AdSequence ad) throws IOException {
		DataOutputStream out = create(adFile(ad.adId));
		ad.write(out);
		out.close();
		ads.put(Integer.valueOf(ad.adId), ad);

		ScheduledEvent e = new ScheduledEvent();
		e.adId = ad.adId;
		e.startTime = ad.startTime;
		e.expiresAt = ad.endTime;
		e.slot = ad.variant;
		app.getAdSession().addEntry(e);
	}

	public synchronized void removeAd(int id) {
		ads.remove(Integer.valueOf(id));
		app.deleteFile(adFile(id));
		app.getAdSession().removeEntry(id);
	}

	/**
	 * Removes the entries, and their ads, whose end has passed.
	 */
	public synchronized void cancelExpired() {
		Vector entries = app.getAdSession().entries;
		long now = DallaZaApplication.currentTimeSeconds();
		for (int i = entries.size() - 1; i >= 0; i--) {
			ScheduledEvent e = (ScheduledEvent) entries.elementAt(i);
			if (e.expiresAt <= now) {
				removeAd(e.adId);
			}
		}
	}

	/**
	 * Deletes stored ads that no entry of the plan refers to any more.
	 */
	public synchronized void purgeStaleAds() {
		Scheduler plan = app.getAdSession();
		String[] files = app.fileList();
		for (int i = 0; i < files.length; i++) {
			if (files[i].startsWith("ad_") && files[i].endsWith(".dat")) {
				try {
					int id = Integer.parseInt(files[i].substring(3, files[i].length() - 4));
					if (plan.findEntryById(id) == null) {
						ads.remove(Integer.valueOf(id));
						app.deleteFile(files[i]);
					}
				} catch (NumberFormatException ignored) {
				}
			}
		}
	}

	/**
	 * Forgets every stored ad and plan entry; the stat events stay to be sent.
	 */
	public synchronized void reset() {
		Scheduler plan = app.getAdSession();
		plan.clearEntries();
		plan.setListener(null);
		purgeStaleAds();
		savePlan(plan);
	}

	/**
	 * Drops the ads held in memory, so the next loadAd reads them from storage again.
	 */
	public synchronized void refresh() {
		ads.clear();
	}

	private Vector readEvents(String name) {
		Vector events = new Vector();
		DataInputStream in = open(name);
		if (in != null) {
			try {
				for (int n = in.readShort(); n > 0; n--) {
					StatEvent e = new StatEvent();
					e.read(in, null);
					events.addElement(e);
				}
			} catch (IOException e) {
				Log.e(TAG, name + " unreadable: " + e);
			} finally {
				close(in);
			}
		}
		return events;
	}

	private void writeEvents(String name, Vector events) {
		try {
			DataOutputStream out = create(name);
			out.writeShort(events.size());
			for (int i = 0; i < events.size(); i++) {
				((StreamRecord) events.elementAt(i)).write(out);
			}
			out.close();
		} catch (IOException e) {
			Log.e(TAG, name + " not saved: " + e);
		}
	}

	public synchronized void appendEvent(StatEvent event) {
		Vector events = readEvents(EVENTS_FILE);
		events.addElement(event);
		writeEvents(EVENTS_FILE, events);
	}

	/**
	 * Every event to send: the appended ones, then the widget and sponsor events.
	 */
	public synchronized Vector loadEvents() {
		Vector events = readEvents(EVENTS_FILE);
		events.addAll(readEvents(WIDGET_EVENTS_FILE));
		events.addAll(readEvents(SPONSOR_EVENTS_FILE));
		return events;
	}

	public synchronized void clearEvents() {
		app.deleteFile(EVENTS_FILE);
		app.deleteFile(WIDGET_EVENTS_FILE);
		app.deleteFile(SPONSOR_EVENTS_FILE);
	}

	private StatEvent findEvent(String name, int id) {
		Vector events = readEvents(name);
		for (int i = 0; i < events.size(); i++) {
			StatEvent e = (StatEvent) events.elementAt(i);
			if (e.adId == id) {
				return e;
			}
		}
		return null;
	}

	/**
	 * Keeps one event per ad id in the list: the given one replaces a stored one of the same ad.
	 */
	private void storeEvent(String name, StatEvent event) {
		Vector events = readEvents(name);
		for (int i = events.size() - 1; i >= 0; i--) {
			if (((StatEvent) events.elementAt(i)).adId == event.adId) {
				events.removeElementAt(i);
			}
		}
		events.addElement(event);
		writeEvents(name, events);
	}

	public synchronized StatEvent loadWidgetEvent(int id) {
		return findEvent(WIDGET_EVENTS_FILE, id);
	}

	public synchronized StatEvent loadSponsorEvent(int id) {
		return findEvent(SPONSOR_EVENTS_FILE, id);
	}

	public synchronized void storeWidgetEvent(StatEvent event) {
		storeEvent(WIDGET_EVENTS_FILE, event);
	}

	public synchronized void storeSponsorEvent(StatEvent event) {
		storeEvent(SPONSOR_EVENTS_FILE, event);
	}

	private static void close(java.io.Closeable c) {
		try {
			c.close();
		} catch (IOException ignored) {
		}
	}

	/**
	 * Restores the storable's payload from its file; a missing or unreadable file changes nothing.
	 */
	public static void loadItem(AbstractStorable item) {
		try {
			ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(
					DallaZaApplication.getInstance().openFileInput(item.getFileName())));
			try {
				item.setPayload((Serializable) in.readObject());
			} finally {
				close(in);
			}
		} catch (Exception e) {
			// nothing stored
		}
	}

	public static void storeItem(AbstractStorable item) {
		try {
			ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(
					DallaZaApplication.getInstance().openFileOutput(item.getFileName(), Context.MODE_PRIVATE)));
			out.writeObject(item.getPayload());
			out.close();
		} catch (IOException e) {
			Log.e(TAG, item.getFileName() + " not saved: " + e);
		}
	}

	public static void deleteItem(AbstractStorable item) {
		DallaZaApplication.getInstance().deleteFile(item.getFileName());
	}
}
