/*
 * Holds resource settings as a lazily created singleton: defaults parsed from a bundled raw XML
 * resource stay in a DOM document, while a name-keyed map is persisted through EventStorage as
 * this record's payload in resources.dat. getSetting answers from the map first and falls back to
 * the document. applyUpdate reads a server reply, may delete the stored map, and runs a
 * ServerRequestTask on the calling thread when the offered version differs from resourceVersion.
 * loadFromXml turns downloaded XML into a new map through loadSettings, stores it and sends
 * message 19 to the application. getRecentOffers builds the category rotation from stored records
 * or from the bundled document.
 */
package com.dallaza.client.lib.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.dallaza.client.lib.DallaZaApplication;
import com.dallaza.client.lib.ads.AdItem;
import com.dallaza.client.lib.ads.AppSettings;
import com.dallaza.client.lib.ads.WidgetRotation;
import com.dallaza.client.lib.content.AbstractStorable;
import com.dallaza.client.lib.content.DataRecord;
import com.dallaza.client.lib.content.EventStorage;
import com.dallaza.client.uscellular.R;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ResourceConfig extends AbstractStorable {
	private static final String TAG = ResourceConfig.class.getSimpleName();

	/**
	 * Shared instance, set by getInstance and also by the constructor as its first step;
	 * clearInstance resets it so the next getInstance builds a new one.
	 */
	private static ResourceConfig instance = null;

	/**
	 * Name-keyed map holding String values for settings, ArrayLists for arrays and a Vector of
	 * category records; it is the persisted payload, null until setPayload or loadFromXml supplies
	 * one, and reset to null by a delete update.
	 */
	private Hashtable settings = null;

	/**
	 * Defaults parsed from the bundled raw resource; null if that parse failed, and never replaced
	 * by downloaded XML.
	 */
	private Document document = null;

	/**
	 * Constructor
	 *
	 * Reads in default settings from resources.xml
	 */
	private ResourceConfig() {
		// Assigned before anything else, so a getInstance call made while this constructor is
		// still running returns this object instead of building another.
		instance = this;

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DallaZaApplication application = DallaZaApplication.getInstance();

		try {
			DocumentBuilder builder = factory.newDocumentBuilder();
			document = builder.parse(application.getResources().openRawResource(R.raw.resources));
			document.getDocumentElement().normalize();
		} catch (Throwable e) {
			// no default resources available
		}

		// now set the DallaZaApplication controlled stored settings
		loadStoredSettings();
	}

	/**
	 * Clear out the internal instance of ResourceConfig, so next call to getInstance will re-create it from
	 * saved persistent data.
	 */
	public static void clearInstance() {
		instance = null;
	}

	/**
	 * Loads the settings from the given Document object into the given settings hashtable
	 *
	 * @param document The Document to parse
	 * @param settings The settings hashtable to put settings into
	 */
	private static void loadSettings(Document document, Hashtable settings) {
		/*
		 * Grab all of the settings and scribe them into the hashtable.
		 */
		if(document != null) {
			// Each setting element maps its name to the value of its first child node; a later
			// element with the same name overwrites an earlier one, and elements with no child
			// node are skipped.
			NodeList nodes = document.getElementsByTagName("setting");

			int length = nodes.getLength();
			for(int index = 0; index < length; index++) {
				Node node = nodes.item(index);

				if(node.getNodeType() == Node.ELEMENT_NODE) {
					String name = ((Element)node).getAttribute("name");

					if(name != null) {
						Node vnode = node.getFirstChild();
						if(vnode != null) {
							String value = vnode.getNodeValue();

							if(value != null) {
								settings.put(name, value);
							}
						}
					}
				}
			}
		}

		if(document != null) {
			// Array elements become an ArrayList of the first-child values of their element
			// children in document order, e.g. an array named x with children holding a and b maps
			// x to [a, b]; an array yielding no values is not stored, so any earlier entry of that
			// name stays.
			NodeList nodes = document.getElementsByTagName("array");

			int length = nodes.getLength();
			for(int index = 0; index < length; index++) {
				Node node = nodes.item(index);

				if(node.getNodeType() == Node.ELEMENT_NODE && node.hasChildNodes()) {
					String name = ((Element)node).getAttribute("name");

					if(name != null) {
						NodeList cnodes = node.getChildNodes();

						int clength = cnodes.getLength();

						if(clength > 0) {
							ArrayList cnodelist = new ArrayList();

							for(int cindex = 0; cindex < clength; cindex++) {
								Node cnode = cnodes.item(cindex);

								if(cnode.getNodeType() == Node.ELEMENT_NODE) {
									Node vnode = cnode.getFirstChild();

									if(vnode != null) {
										String value = vnode.getNodeValue();

										if(value != null) {
											cnodelist.add(value);
										}
									}
								}
							}

							if(cnodelist.size() > 0) {
								settings.put(name, cnodelist);
							}
						}
					}
				}
			}
		}

		//Load any recent offer categories if present
		loadRecentOffers(document, settings);
	}

	/*
	 * Parses the recent offer categories of the document. When a settings hashtable is given, the category data is
	 * also stored in it, provided every category could be read.
	 */
	private static WidgetRotation loadRecentOffers(Document document, Hashtable settings) {
		// Returned even when empty, as when the document is null or has no categories, so this
		// method never returns null.
		WidgetRotation categories = new WidgetRotation();

		if(document != null) {
			NodeList nodes = document.getElementsByTagName("recentoffercategory");

			if(nodes != null) {
				int length = nodes.getLength();
				Vector cats = null;

				// A null settings map means parse-only use, as in getRecentOffers, so no record
				// list is built.
				if(settings != null) {
					cats = new Vector(length);
				}

				for(int index = 0; index < length; index++) {
					Node node = nodes.item(index);

					if(node.getNodeType() == Node.ELEMENT_NODE) {
						try {
							Element e = (Element)node;
							String label = e.getAttribute("label");

							if(label != null) {
								final String idValue = e.getAttribute("id");
								if(idValue != null) {
									// A non-numeric id throws here, and the catch below skips just
									// this category.
									final int id = Integer.parseInt(idValue);

									Node vnode = node.getFirstChild();

									if(vnode != null) {
										String value = vnode.getNodeValue();

										if(value != null) {
											// The element text is Base64 image data; a category
											// whose bytes do not decode to a bitmap is dropped.
											byte[] bytes = Base64.decode(value, Base64.DEFAULT);
											Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

											if(bitmap != null) {
												// find out if it's a default, and set the primaryId
												String defaultCatStatus = e.getAttribute("defaultCategory");
												if((null != defaultCatStatus) && Boolean.valueOf(defaultCatStatus)) {
													categories.setPrimaryId(id);
												}

												// find out if it's a sponsored offer
												String sponsoredFlagVal = e.getAttribute("sponsored");
												boolean sponsored = false;
												if(sponsoredFlagVal != null) {
													sponsored = Boolean.valueOf(sponsoredFlagVal).booleanValue();
												}

												// Primary is judged against the primary id as it
												// stands at this point, so the default category
												// itself gets FLAG_PRIMARY, e.g. defaultCategory
												// true with sponsored true gives FLAG_PRIMARY |
												// FLAG_ENABLED, while an earlier entry with another
												// id keeps no primary flag.
												long flags = (categories.getPrimaryId() == id) ? AdItem.FLAG_PRIMARY : 0;
												flags |= sponsored ? AdItem.FLAG_ENABLED : 0;

												AdItem entry = new AdItem(bitmap, label, id, flags);
												categories.addEntry(entry);

												if((cats != null)) {
													// The record keeps the raw bytes and the document
													// position, so getRecentOffers can rebuild the
													// rotation from stored settings without the
													// document.
													DataRecord cat = new DataRecord(id, label, bytes, index, flags);
													cats.add(cat);
												}
											}
										}
									}
								}
							}
						} catch (Throwable t) {
							// skip categories that can't be read
						}
					}
				}

				// If building a record threw after its entry was added, the two counts differ and
				// no record list is stored.
				if(settings != null && cats != null && cats.size() == categories.size()) {
					settings.put(RECENTOFFERS_CATEGORYDATA_KEY, cats);
				}
			}
		}

        return categories;
	}

	/**
	 * Constructs and returns a new ResourceConfig object and associates it with this static accessor.
	 *
	 * @return ResourceConfig instance
	 */
	public static synchronized ResourceConfig getInstance() {
		// Creation runs under the class lock; the constructor parses the bundled XML and loads
		// stored data, so the first call does that work on the caller's thread.
		if(instance == null) {
			instance = new ResourceConfig();
		}

		return instance;
	}

	/**
	 * Builds the resource update URL
	 *
	 * @return Resource update URL
	 */
	public static String getUpdateUrl() {
		DallaZaApplication application = DallaZaApplication.getInstance();
		AppSettings preferences = application.getPreferences();
		String phoneNumber = application.getPhoneNumber();

		// Path segments in order: secondary address, carrierID setting, 20, phone model, 4554,
		// phone number, then up_update.xml; string concatenation writes any null part as the text
		// null.
		return DallaZaApplication.getSecondServerAddress() + "/" + DallaZaApplication.getStringSetting("carrierID") + "/" + 20 + "/" + preferences.phoneModel + "/" + 4554 + "/" + phoneNumber + "/up_update.xml";
	}

	/**
	 * Gets a single setting object
	 *
	 * @param name Name to lookup
	 * @return Setting's value
	 */
	public final String getSetting(final String name) {
		String result = null;

		// read in defaults and cell configured custom settings
		if(settings != null) {
			// Stored settings win over bundled defaults; this lookup matches case exactly, and the
			// cast needs a String, while array names hold ArrayLists.
			result = (String)settings.get(name);
		}

		// get the setting from XML defaults
		if(result == null && document != null) {
			// The fallback scans setting elements with a case-insensitive name match, e.g. a
			// request for resourceVersion matches an element named ResourceVersion; a matching
			// element with no child node lets the scan go on.
			NodeList nodes = document.getElementsByTagName("setting");
			int length = nodes.getLength();

			for(int index = 0; result == null && index < length; index++) {
				Node node = nodes.item(index);

				if(node.getNodeType() == Node.ELEMENT_NODE) {
					String sname = ((Element)node).getAttribute("name");

					if(sname != null && sname.equalsIgnoreCase(name)) {
						Node vnode = node.getFirstChild();
						if(vnode != null) {
							result = vnode.getNodeValue();
						}
					}
				}
			}
		}

		return result;
	}

	/**
	 * Set the values of this object with loaded data
	 *
	 * @param payload The payload to decode and set values for this object
	 */
	@Override
	public final void setPayload(final Serializable payload) {
		// Replaces the whole map, including any recent-offer records stored in it.
		settings = (Hashtable)payload;
	}

	/**
	 * Determines if the resources have been updated
	 *
	 * @param response The response buffer from the resource update server
	 * @param listener The UI status listener
	 */
	public final void applyUpdate(final String response, final UpdateListener listener) {
		// parse and determine version, if it's a newer version, download it
		if(response != null) {
			// parse the reply
			Map map = DallaZaUtils.parseQuery(response);
			// Keys and values are trimmed and compared ignoring case; entries with a null value
			// are ignored, and a version that is not an integer stays -1.
			Set set = map.keySet();

			boolean isResource = false;
			boolean delete = false;
			int version = -1;
			String source = null;

			// walk the keys of the reply
			Iterator i = set.iterator();
			while(i.hasNext()) {
				String key = (String)i.next();
				String value = (String)map.get(key);

				if(value != null) {
					key = key.trim();
					value = value.trim();

					if(key.equalsIgnoreCase("type")) {
						isResource = value.equalsIgnoreCase("resource");
					} else if(key.equalsIgnoreCase("delete")) {
						delete = value.equalsIgnoreCase("true");
					} else if(key.equalsIgnoreCase("version")) {
						version = -1;
						try {
							version = Integer.parseInt(value);
						} catch(NumberFormatException nfe) {
							// do nothing, version remains at -1
						}
					} else if(key.equalsIgnoreCase("url")) {
						source = URLDecoder.decode(value);
					}
				}
			}

			// we got a valid update, apply the delete command first
			if(isResource) {
				// do we delete stored resource information as well?
				if(delete) {
					// The delete runs before the validity check below, so a resource reply with
					// delete true clears stored settings even when it carries no version or url.
					EventStorage.deleteItem(this);
					settings = null;
					DallaZaApplication.getInstance().sendEmptyMessage(19);
				}

				// not a valid update, so don't do anything
				if(version < 0 || source == null) {
					return;
				}

				// get configured resource config's version
				String currentVersion = getSetting("resourceVersion");
				// The current version comes from stored settings first, then bundled defaults; a
				// missing, blank or non-numeric value leaves -1. The test is inequality, so a
				// reply version of 7 against a current 5, or against a missing current version,
				// triggers a fetch from the url, while an equal number fetches nothing.
				int currentVersionNumber = -1;
				if(currentVersion != null) {
					currentVersion = currentVersion.trim();
					if(currentVersion.length() > 0) {
						try {
							currentVersionNumber = Integer.parseInt(currentVersion);
						} catch (NumberFormatException nfe) {
							nfe.printStackTrace();
							System.err.println(nfe.getMessage());
						}
					}
				}

				// well if there's no version in the resource settings, we always overwrite
				if(version != currentVersionNumber) {
					// get the latest version and store it into the position
					// of the current save file
					ServerRequestTask request = new ServerRequestTask();

					// set the listener for this controller
					request.setListener(listener);

					// set the server to request resources from
					request.setServer(source);

					// perform the task within this thread
					request.run();
				}
			}
		}
	}

	/**
	 * Load the stored settings and the location on/off toggles
	 */
	public final void loadStoredSettings() {
		// Restores the stored record for this object through EventStorage, then reads the two
		// location toggles and hands them to the application.
		EventStorage.loadItem(this);

		// set the default location publishing setting
		boolean doLocation = DallaZaApplication.getBooleanSetting("doLocationEvents");
		boolean useByte = DallaZaApplication.getBooleanSetting("useBitInStatusByteForLocationToggle");
		DallaZaApplication.getInstance().setEnabledFlags(doLocation, useByte);
	}

	/**
	 * Loads the resources from a buffer
	 *
	 * @param response Buffer containing candidates for XML resources document
	 */
	public final void loadFromXml(String response) {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

		try {
			// refuse DOCTYPE declarations in downloaded XML
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException pce) {
			// feature not supported by this parser
		}

		try {
			DocumentBuilder builder = factory.newDocumentBuilder();
			// This local document shadows the field, so downloaded XML feeds only the settings
			// map; a null response or an unparsable buffer throws before settings is touched,
			// which keeps the current map.
			Document document = builder.parse(new ByteArrayInputStream(response.getBytes()));
			document.getDocumentElement().normalize();

			// A fresh map replaces the old one, so settings missing from the download are dropped
			// and getSetting falls back to the bundled defaults for them.
			settings = new Hashtable();
			loadSettings(document, settings);

			// store the resource config
			EventStorage.storeItem(this);

			// take in the new config
			DallaZaApplication.getInstance().sendEmptyMessage(19);
		} catch (Throwable t) {
			// keep the current settings
		}
	}

	/**
	 * Data stored for this record
	 *
	 * @return The settings hashtable
	 */
	@Override
	public final Serializable getPayload() {
		return settings;
	}

	/**
	 * File name (Not absolute path!) used to store this record in the phone
	 *
	 * @return Storage filename as a String
	 */
	@Override
	public final String getFileName() {
		return "resources.dat";
	}


	/**
	 * Prefers the category records stored in settings; if none are stored or rebuilding them
	 * throws, the bundled document is parsed without writing back, and the result is never null.
	 */
	public final WidgetRotation getRecentOffers() {

		// Load default cats from settings
		WidgetRotation defaultCategories = null;
		if(settings != null) {
			try {
				Vector cats = (Vector)settings.get(RECENTOFFERS_CATEGORYDATA_KEY);
				if(cats != null) {
					defaultCategories =  new WidgetRotation(cats);
				}

			} catch (Throwable t) {
				t.printStackTrace();
				System.err.println(t.getMessage());
			}
		}
		// Parse xml document
		if(defaultCategories == null) {
			defaultCategories = loadRecentOffers(document, null);
		}

		return defaultCategories;
	}


	private final static String RECENTOFFERS_CATEGORYDATA_KEY = "recentOffersCategoryDataKey";

}
