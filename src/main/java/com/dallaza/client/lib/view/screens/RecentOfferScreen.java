/*
 * Activity that lists recent offers grouped into categories chosen with a cover flow, shows a
 * bottom banner ad, and offers menu actions and downloads. refreshOffers spreads the session's
 * sorted reports over the categories' offer lists, and refreshScreen builds the list adapter
 * from the current category's offers. Category changes and fling state arrive as application
 * messages that handleMessage turns into fade animations and refreshes. Two timing records,
 * pendingRequest and pendingAd, are flushed to statistics on pause, before a download and before
 * each banner refresh. onResume registers a broadcast receiver and first tries to run a queued
 * pending ad, showing the list only when none runs.
 */
package com.dallaza.client.lib.view.screens;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dallaza.client.lib.DallaZaApplication;
import com.dallaza.client.lib.ads.AdItem;
import com.dallaza.client.lib.ads.AdSequence;
import com.dallaza.client.lib.ads.AppSettings;
import com.dallaza.client.lib.ads.RecordBundle;
import com.dallaza.client.lib.ads.Scheduler;
import com.dallaza.client.lib.ads.StatEvent;
import com.dallaza.client.lib.ads.TextRecord;
import com.dallaza.client.lib.ads.TypedMessage;
import com.dallaza.client.lib.ads.WidgetRotation;
import com.dallaza.client.lib.content.ContentItem;
import com.dallaza.client.lib.content.EventStorage;
import com.dallaza.client.lib.content.ScheduledEvent;
import com.dallaza.client.lib.util.IntListener;
import com.dallaza.client.lib.util.KeypadDialog;
import com.dallaza.client.lib.util.PendingAd;
import com.dallaza.client.lib.util.ReportService;
import com.dallaza.client.lib.util.ResourceConfig;
import com.dallaza.client.lib.view.appwidget.BannerAdState;
import com.dallaza.client.lib.view.coverflow.CoverFlow;
import com.dallaza.client.lib.view.coverflow.CoverFlowAdapter;
import com.dallaza.client.lib.view.dialogs.ProcessingDialog;
import com.dallaza.client.lib.view.dialogs.ServerPickerDialog;
import com.dallaza.client.uscellular.R;

import java.util.Arrays;
import java.util.Collections;
import java.util.Vector;

/**
 * Serves as the click listener for the next button and banner container, the cover flow's item
 * listeners, and the keypad dialog's value listener.
 */
public class RecentOfferScreen extends DallaZaListScreen implements View.OnClickListener,
	AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener, IntListener {

	private final static String TAG = RecentOfferScreen.class.getSimpleName(); 
	private Animation slideInAnimation;
	private Animation slideOutAnimation;
	private ViewGroup offerListContainer;
	private ListView listView;
	Animation fadeInAnimation;
	private TextView emptyView;
	private Button nextButton;
	ProcessingDialog progressDialog;
	private int selectedPosition;
	private StatEvent pendingRequest;
	private StatEvent pendingAd;
	private int adId;
	private int parentNodeId;
	private ImageView adImage;
	private ViewGroup adContainer;
	private WidgetRotation categories;
	private CoverFlow coverFlow;
	private Vector history;
	private TextView titleView;
	/**
	 * Index into categories, kept within 0..size-1 by the modulo in setupCoverFlow and
	 * onItemSelected.
	 */
	private int currentIndex = 3;
	private int retryCount = 0;
	private KeypadDialog keypadDialog;
	/**
	 * The last four key codes, oldest first, seeded with KEYCODE_POUND in onCreate.
	 */
	private int[] keyHistory;

	private final boolean enabled = true;
	private final int historyLength = 4;
	private Vector listHistory = new Vector();

	/**
	 * One Animation object runs on all three views, so they fade in step and the caller's listener
	 * fires once per run; the 300 ms duration overrides whatever the resource set.
	 */
	final void animateViews(Animation animation, Animation.AnimationListener al) {
		
		animation.setAnimationListener(al);
		animation.setDuration(300);
		listView.startAnimation(animation);
		adImage.startAnimation(animation);
		titleView.startAnimation(animation);
	}
	
	/**
	 * Rebuilds the adapter from the configured categories and selects cover flow position 1000,
	 * whose category index is that position modulo the category count.
	 */
	private void setupCoverFlow() {
		
		categories = ResourceConfig.getInstance().getRecentOffers();
		CoverFlowAdapter adapter = new CoverFlowAdapter(categories);
		coverFlow.setAdapter(adapter);
		// With 6 categories, position 1000 maps to category 1000 % 6 = 4.
		currentIndex = 1000;
		coverFlow.setSelection(currentIndex, true);
		// Ensure that the title is correct at startup
		selectCategory(currentIndex % categories.size());
	}
	
	/**
	 * Stores the position so refreshOffers can reselect it later, then asks the application to
	 * show the item's ad at its node.
	 */
	private void openOfferAt(int position) {

		DallaZaApplication app = (DallaZaApplication) this.getApplication();
		selectedPosition = position;
		ContentItem item = (ContentItem)listView.getItemAtPosition(selectedPosition);
		app.tryShowAdDefault(item.adId, item.nodeId, -2);
	}

	/**
	 * Rebuilds the list for the current category and sets the visibility of the button bar, banner
	 * and empty-text view from the session's entry state.
	 */
	private void refreshScreen() {
		
		AdItem currentCategory;
		Scheduler session = ((DallaZaApplication) this.getApplication()).getAdSession();
		if (categories != null) {
			currentCategory = (AdItem) categories.get(currentIndex);
		} 
		else {
			currentCategory = null;
		}

		Vector offers = currentCategory != null ? currentCategory.getOffers() : null;
		setListAdapter(new RecentOfferAdapter(this, this, offers));
		boolean hasEntries = session.hasEntries();
		View buttonBar = this.findViewById(R.id.buttonBar);
		// The button bar, with its next button for downloading, appears only while the session has
		// no entries.
		buttonBar.setVisibility(hasEntries ? View.GONE : View.VISIBLE);
		if (hasEntries && getScreenSizeClass() != 2) {

			boolean isVisible = updateBottomAd();
			adContainer.setVisibility(isVisible ? View.VISIBLE : View.GONE);
		}
		else {

			// updateBottomAd still runs while the banner is hidden, so expired ads are cancelled
			// and any earlier banner is reported.
			adContainer.setVisibility(View.GONE);
			updateBottomAd();
		}
		if (listView.getCount() == 0) {

			// With session entries present, an empty list means this category is empty; otherwise
			// no offers exist at all.
			emptyView.setText(hasEntries ? R.string.no_offers_in_category : R.string.no_recent_offers_available);
			emptyView.setVisibility(View.VISIBLE);
		}
		else {

			emptyView.setVisibility(View.GONE);
		}
		titleView.setText(currentCategory.getLabel());
	}

	/**
	 * Shifts the four-key window left and appends keyCode. Because onCreate seeds the window with
	 * pound, typing 6, 6, 9 on a fresh screen gives [#,6,6,9], which already matches.
	 */
	private boolean checkKeySequence(int keyCode) {

		EventStorage dm = application.getDataManager();
		application.getPreferences();

		for (int i = 0; i < 3; ++i) {
			keyHistory[i] = keyHistory[i + 1];
		}
		keyHistory[3] = keyCode;
		// check for the "#669", "3669" or "D669" key sequence
		if ((keyHistory[0] == KeyEvent.KEYCODE_POUND || keyHistory[0] == KeyEvent.KEYCODE_3 || keyHistory[0] == KeyEvent.KEYCODE_D)
			&& keyHistory[1] == KeyEvent.KEYCODE_6 && keyHistory[2] == KeyEvent.KEYCODE_6 && keyHistory[3] == KeyEvent.KEYCODE_9) {
			// On a match: reset stored data, rebuild the list, hide the soft keyboard, switch to
			// user mode 4, then download.
			dm.reset();
			this.refreshOffers();
			// Hide the keyboard if it has been opened.
			((InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(this.listView.getWindowToken(), 0);
			application.setUserMode(4);
			downloadOffers();
			// Zeroing the window means the next key cannot complete the sequence again straight
			// away.
			keyHistory[2] = 0;
			keyHistory[3] = 0;
			keyHistory[1] = 0;
			keyHistory[0] = 0;
			return true;
		}
		return false;
	}

	/**
	 * Back is forwarded to the application as message 4 rather than finishing here.
	 */
	private void handleBack() {

		application.sendEmptyMessage(4);
	}

	/**
	 * Cancelling before sending leaves at most one message 8 queued; handleMessage answers it by
	 * calling refreshScreen.
	 */
	final void selectCategory(int val) {

		currentIndex = val;
		application.cancelMessage(8);
		application.sendEmptyMessage(8);
	}
	
	/**
	 * Clears every category's offer list before redistributing, so repeat calls do not add
	 * reports twice.
	 */
	@SuppressWarnings("unchecked")
	final void refreshOffers() {

		Scheduler session = ((DallaZaApplication) this.getApplication()).getAdSession();
		AdItem defaultCategory = null;
		if (categories != null) {

			int ctCount = categories.size();
			if (ctCount > 0) {

				defaultCategory = categories.selectEntry();
				AdItem category;
				for (int i = 0; i < ctCount; ++i) {

					category = (AdItem) categories.get(i);

					// Important: Clear these lists now before adding in the latest article data
					category.clearOffers();
				}

				// Each report goes to the category matching its type, or to the entry from
				// selectEntry when no category matches.
				history = session.getSortedReports();
				int count = 0;
				category = null;
				if (history != null) {
					
					count = history.size();
					ContentItem offer = null;
					for (int i = 0; i < count; ++i) {
						
						offer = (ContentItem)history.get(i);
						category = categories.findEntryByType(offer.category);
						if (category == null) {
							
							category = defaultCategory;
						}

						category.addOffer(offer);
					}
				}
			}
		}
		
		refreshScreen();
		// Restores the previous selection; downloadOffers resets selectedPosition to 0 first.
		listView.setSelection(selectedPosition);
		View item = listView.getSelectedView();
		if (item != null) {
			item.setSelected(true);
		}
		listView.invalidate();
	}	

	/**
	 * Reports the banner's time on screen once, then clears it. Seconds are capped at
	 * Short.MAX_VALUE, so 40000 s elapsed is sent as 32767.
	 */
	private void reportPendingAd() {

		if (pendingAd != null) {

			int timeOnScreen = (int) (DallaZaApplication.getServerTimeSeconds() - pendingAd.timestamp);
			if (timeOnScreen > Short.MAX_VALUE)
				timeOnScreen = Short.MAX_VALUE;
			StatEvent.accumulateEvent(pendingAd.adId, pendingAd.adVersion, pendingAd.nodeId, pendingAd.parentNodeId, timeOnScreen);
			pendingAd = null;
		}
	}

	/**
	 * Sets the request's capped duration, completes it and appends it to event storage; then
	 * flushes the banner record too.
	 */
	private synchronized void reportPendingRequest() {

		EventStorage dm = application.getDataManager();
		long serverTime = DallaZaApplication.getServerTimeSeconds();
		if (pendingRequest != null) {

			int timeOnScreen = (int) (serverTime - pendingRequest.timestamp);
			if (timeOnScreen > Short.MAX_VALUE)
				timeOnScreen = Short.MAX_VALUE;
			pendingRequest.duration = timeOnScreen;
			pendingRequest.appendLocation();
			dm.appendEvent(pendingRequest);
			pendingRequest = null;
		}
		reportPendingAd();
	}

	/**
	 * Bound in downloadOffers with BIND_AUTO_CREATE to start the report service.
	 */
	ServiceConnection reportConnection = new RecentOfferServiceConnection(this);

	/**
	 * Flushes pending records before downloading. The network check is skipped in user mode 11;
	 * otherwise no network posts message 6 with a notice and stops.
	 */
	private void downloadOffers() {

		reportPendingRequest();
		if (application.getUserMode() != 11 && !application.isNetworkAvailable()) {

			application.sendMessageWhat(6, application.getText(R.string.no_network));
			return;
		}
		selectedPosition = 0; // we are going to redownload ALL data
		// Dialog 1 is the download progress dialog built in onCreateDialog.
		showDialog(1);
		application.recordAppOpen(true);
		bindService(new Intent(RecentOfferScreen.this, ReportService.class), reportConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void finish() {
		
		// Runs the slide-out animation on the list before the activity finishes.
		offerListContainer.startAnimation(slideOutAnimation);
		offerListContainer.setVisibility(View.GONE);
		super.finish();
	}

	/**
	 * Returns true when a queued pending ad was started. State bit 4 acts as a one-shot skip: if
	 * set, it is cleared and nothing loads, leaving the list's visibility unchanged.
	 */
	final boolean loadNextOffer() {

		boolean isAd = false;
		if ((application.getStateFlags() & 4L) != 0L) {
			
			application.setStateFlags(application.getStateFlags() & ~4L);
		}  
		else {

			offerListContainer.setVisibility(View.GONE);
			Vector ads = application.getPendingAds();
			if (ads != null && ads.size() > 0) {

				PendingAd entry;
				// Sorts with OfferComparator and takes the first entry, which is removed from the
				// queue whether or not its ad loads.
				Collections.sort(ads, new OfferComparator(this));
				entry = (PendingAd) ads.elementAt(0);
				//noinspection ConstantConditions
				if (entry != null) {

					EventStorage dm = application.getDataManager();
					Scheduler session = application.getAdSession();
					AdSequence ad = dm.loadAd(entry.adId);
					ads.removeElement(entry);
					// set session listener
					if (session != null)
						session.setListener(ad);
					if (ad != null) {
						// ad loaded, now we need to display 1st node
						Boolean flag = (Boolean) application.getValue("KEY_RO_SCREEN_OPENED_ONCE");
						// Back id is -2 once the screen has been opened before (set in onResume),
						// else -1.
						int backId = flag != null && flag ? -2 : -1;
						if (ad.executeNode(entry.nodeId, backId) == false) {
							// remove listener if something is wrong
							session.setListener(null);
						}
						else
							isAd = true;
					}
				}
			}
			// The list, hidden while an ad is tried, comes back only when no ad started.
			if (!isAd)
				offerListContainer.setVisibility(View.VISIBLE);
		}
		return isAd;
	}

	/**
	 * Shows the next widget banner only when the first item record of its entry node has type 2
	 * (an image). It then tags the container for onClick and starts a pendingAd timing record with
	 * parent -2. Returns false in every other case.
	 */
	private boolean updateBottomAd() {
		
		reportPendingAd();

		DallaZaApplication app = DallaZaApplication.getInstance();
		// cancel expired ads
		app.getDataManager().cancelExpired();
		Scheduler session = app.getAdSession();
		BannerAdState banner;
		if (categories != null) {

			banner = categories.nextWidgetView();
		}
		else {

			banner = null;
		}
		if (banner != null) {

			AdSequence ad = banner.getAd();
			RecordBundle node = ad.findNode(ad.entryNodeId);
			if (node != null) {

				TypedMessage rb = (TypedMessage) node.itemRecords.elementAt(0);
				if (rb != null) {
					switch (rb.type) {
						case 2:
							// image record
							Bitmap b = BitmapFactory.decodeByteArray(rb.payload, 0, rb.length);
							adImage.setImageBitmap(b);
							adContainer.setTag(banner);
							pendingAd = StatEvent.createDefaultEvent(ad.adId, ad.variant, ad.entryNodeId, -2);
							return true;
					}
				}
			}
		}
		return false;
	}

	@Override
	public void onNothingSelected(AdapterView parent) {

		if (titleView != null) {

			titleView.setText("");
		}
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {

	}

	/**
	 * During a fling only currentIndex is tracked; message 17 fades in when the fling ends.
	 * Otherwise the first selection seen applies directly, and later ones post message 15, which
	 * fades out before switching.
	 */
	@Override
	public void onItemSelected(AdapterView parent, View view, int position, long id) {

		// Cover flow positions can exceed the category count, so they are reduced modulo size.
		position = position % categories.size();

		if (flinging) {
			currentIndex = position;
		}
		else {

			suppressAnimation = false;
			if (position != currentIndex) {

				if (selectionSeen) {

					application.cancelMessage(15);
					application.sendMessageWhat(15, (Integer) position);
				}
				else {

					selectionSeen = true;
					// The first SEEN selection shouldn't be animated
					selectCategory(position);
				}
			}
		}
	}

	/**
	 * Back is always consumed; other keys go through the sequence check before default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {

		switch (keyCode) {

			case KeyEvent.KEYCODE_BACK:
				handleBack();
				return true;
			default:

				if (this.checkKeySequence(keyCode))
					return true;

				return super.onKeyDown(keyCode, msg);
		}
	}

	/**
	 * Items that open a screen set it; the intent is launched once at the end with request code 0.
	 * Unknown items return false.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		Intent it = null;
		DallaZaApplication app = (DallaZaApplication) this.getApplication();
		AppSettings preferences = app.getPreferences();
		int itemId = item.getItemId();
		if (itemId == R.id.menu_keypad_id) {
			keypadDialog = new KeypadDialog(this);
			keypadDialog.keyListener = this;
			keypadDialog.show();
		}
		else if (itemId == R.id.menu_help_id) {
			it = new Intent(this, HelpMenu.class);
		}
		else if (itemId == R.id.menu_preferences_id) {
			app.showRegistration(-5, true);
		}
		else if (itemId == R.id.menu_bonuscarriermsg_id) {
			it = new Intent(this, BonusCarrierMessages.class);
		}
		else if (itemId == R.id.menu_bonusmsg_id) {
			it = new Intent(this, BonusMessages.class);
		}
		else if (itemId == R.id.menu_carriermsg_id) {
			it = new Intent(this, CarrierMessages.class);
		}
		else if (itemId == R.id.menu_check_for_new_offers) {
			app.setUserMode(3);
			downloadOffers();
		}
		else if (itemId == R.id.menu_set_server) {
			showDialog(2);
		}
		else if (itemId == R.id.menu_view) {
			openOfferAt((int) listView.getSelectedItemId());
		}
		else if (itemId == R.id.menu_data_usage_messages_options_id) {
			it = new Intent(this, DataUsageMessageOptionsScreen.class);
		}
		else if (itemId == R.id.menu_content_preferences_id) {
			// Appends CG, ST and PID parameters, using ? when the base address has no query and &
			// when it already has one.
			String downloadMessagePrefUrl = DallaZaApplication.getThirdServerAddress();
			if (downloadMessagePrefUrl != null) {

				String clientID = preferences.getClientId();
				// Ticket bytes become a String with the platform default charset.
				String sessionTicket = new String(preferences.getTicketId());
				int modelID = preferences.phoneModel;
				StringBuilder sb = new StringBuilder();
				sb.append(downloadMessagePrefUrl);
				sb.append(downloadMessagePrefUrl.indexOf('?') == -1 ? '?' : '&');
				sb.append("CG=");
				sb.append(clientID);
				sb.append("&ST=");
				sb.append(sessionTicket);
				sb.append("&PID=");
				sb.append(modelID);
				app.showBrowser(sb.toString(), true, null);
			}
		}
		else if (itemId == R.id.menu_sound_id) {
			it = new Intent(this, SoundOptions.class);
		}
		else if (itemId == R.id.menu_toggle_demo_mode) {

			// Bit 0x100 of the preference flags marks demo mode.
			if ((preferences.flags & 0x100L) == 0L) {

				// toggle IS OFF
				int position = selectedPosition;
				// The ad to demo comes from the selected list item, or from
				// session.advanceSelection when there is none.
				ContentItem offer = (ContentItem) listView.getItemAtPosition(position);
				Scheduler session = application.getAdSession();

				if (offer == null) {
					session.advanceSelection();
				}
				else {

					Scheduler.setSelectedId(offer.adId);
				}
				// Demo mode turns on, is saved and leaves the screen only if a positive ad id got
				// selected.
				if (Scheduler.getSelectedId() > 0) {

					application.getPreferences().flags |= 0x100L;
					Toast.makeText(RecentOfferScreen.this, "Demo Mode ON", Toast.LENGTH_SHORT).show();
					application.savePreferences();
					this.handleBack(); // go back
				}

			}
			else {

				// deactivate toggle
				AppSettings prefs = application.getPreferences();
				application.getAdSession();
				// clear selected ad id
				Scheduler.setSelectedId(0);
				prefs.flags &= ~0x100L;
				application.savePreferences();

				Toast.makeText(RecentOfferScreen.this, "Demo Mode OFF", Toast.LENGTH_SHORT).show();
			}
		}
		else {
			return false;
		}

		if (it != null) {
			this.startActivityForResult(it, 0);
		}
		return true;
	}

	/**
	 * Sets state bit 1, finds views before setupCoverFlow needs coverFlow, seeds the key window,
	 * and loads animations. Then refreshOffers runs and the launch intent may create a pending
	 * request.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// set state flags to indicate we are in RolistMode
		application.setStateFlags(application.getStateFlags() | 1L);
		setContentView(R.layout.recent_offer_list);

		topLogo = findViewById(R.id.topLogo);
		topLogo.setVisibility((getScreenSizeClass() == 2) ?  View.GONE : View.VISIBLE);

		offerListContainer = (ViewGroup) findViewById(R.id.recentOfferList);
		listView = (ListView) findViewById(android.R.id.list);
		emptyView = (TextView) findViewById(R.id.noContent);
		nextButton = (Button) findViewById(R.id.nextButton);
		nextButton.setOnClickListener(this);
		coverFlow = (CoverFlow) findViewById(R.id.coverFlow);
		titleView = (TextView) findViewById(R.id.recent_offer_list_title);
		coverFlow.setAnimationDuration(500);
		coverFlow.setOnItemClickListener(this);
		coverFlow.setOnItemSelectedListener(this);

		adImage = (ImageView) findViewById(R.id.bottom_adimage);
		adContainer = (ViewGroup) findViewById(R.id.bottom_adimage_container);
		adContainer.setVisibility((getScreenSizeClass() == 2) ?  View.GONE : View.VISIBLE);
		adContainer.setOnClickListener(this);
		setupCoverFlow();
		keyHistory = new int[4];
		for (int i = 0; i < 4; i++)
			keyHistory[i] = KeyEvent.KEYCODE_POUND;
		slideInAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_left_in);
		slideOutAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_right_out);
		fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out);
		fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
		refreshOffers();

		// check if there was Pending Request and which ad was launched
		Intent intent = getIntent();
		adId = intent.getIntExtra("ad_id", 0);
		parentNodeId = intent.getIntExtra("parent_node_id", 0);

		// A pending request is timed from now only when the intent carries both ad and parent ids,
		// onboarding state is not 3, and the ad loads.
		if (adId != 0 && parentNodeId != 0) {

			int onboardingState = application.getOnboardingState();
			if (onboardingState != 3) {

				EventStorage dm = application.getDataManager();
				AdSequence ad = dm.loadAd(adId);
				// create pending request
				if (ad != null) {
					pendingRequest = new StatEvent(ad.adId, ad.variant, -2, parentNodeId, (int) DallaZaApplication.getServerTimeSeconds());
				}
			}
		}

		// Onboarding state 0 replaces any request with one for ad id 0 and parent -1.
		boolean firstTimeBrowse = application.getOnboardingState() == 0;
		if (firstTimeBrowse) {
			pendingRequest = new StatEvent(0, (short) 0, -2, -1, (int) DallaZaApplication.getServerTimeSeconds());
		}
		selectedPosition = 0;

		AppSettings settings = application.getPreferences();
		settings.flags |= AppSettings.FLAG_WELCOME_DONE;
		application.savePreferences();

		application.setStateFlags(application.getStateFlags() & ~0x10L);
		
		// Turns off selection callbacks during flings; fling start and end come as messages 16 and
		// 17.
		coverFlow.setCallbackDuringFling(false);
		coverFlow.completeSetup();
	}

	/**
	 * Id 1 builds a cancelable 0–100 progress dialog whose cancel button goes to
	 * RecentOfferDialogListener; id 2 builds the server picker; others give null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog rv;
		switch (id) {

			case 1:
				progressDialog = new ProcessingDialog(this); 
				progressDialog.setIcon(R.drawable.icon);
				progressDialog.setTitle(R.string.downloading_offers);
				// Without a first message Android leaves the message view out, and the status
				// texts set later are never seen.
				progressDialog.setMessage(getText(R.string.connecting));
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.setIndeterminate(false);
				progressDialog.setCancelable(true);
				progressDialog.setProgress(0);
				progressDialog.setMax(100);
				progressDialog.setButton(getText(R.string.cancel), new RecentOfferDialogListener(this));
				rv = progressDialog;
				break;
			case 2:
				rv = new ServerPickerDialog(this);
				break;
			default:
				rv = null;
		}
		return rv;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.recentofferscreen, menu);
		return true;
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
	}

	private Animation fadeOutAnimation;
	private boolean suppressAnimation = false;
	private boolean flinging = false;
	private boolean selectionSeen = false;
	private MenuItem checkForNewOffersItem;
	private View topLogo;

	/**
	 * The next button downloads in user mode 3. A banner click walks the entry node's text records
	 * and shows the first whose value names an existing node, passing both node ids and
	 * FLAG_CHALLENGED.
	 */
	@Override
	public void onClick(View view) {

		int id = view.getId();
		if (id == R.id.nextButton) {
			application.setUserMode(3);
			downloadOffers();
		} else if (id == R.id.bottom_adimage_container) {
			Object tag = adContainer.getTag();
			if (tag != null && tag instanceof BannerAdState) {
				BannerAdState banner = ((BannerAdState) tag);
				DallaZaApplication app = (DallaZaApplication) this.getApplication();
				AdSequence ad = banner.getAd();
				RecordBundle node = ad.findNode(ad.entryNodeId);
				if (node != null) {
					int len = node.textRecords.size();
					TextRecord tr;
					RecordBundle nextNode;
					for (int i = 0; i < len; ++i) {
						tr = (TextRecord) node.textRecords.elementAt(i);
						nextNode = ad.findNode(tr.value);
						if (nextNode != null) {
							app.tryShowAdWithFlags(ad.adId, nextNode.nodeId, node.nodeId, AdSequence.FLAG_CHALLENGED);
							return;
						}
					}
				}
			}
		}
	}

	/**
	 * Outside landscape the banner shows only while a banner record is pending; landscape hides
	 * both banner and logo.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation != Configuration.ORIENTATION_LANDSCAPE) {
			Scheduler session = ((DallaZaApplication) this.getApplication()).getAdSession();
			adContainer.setVisibility(pendingAd != null ? View.VISIBLE : View.GONE);
			topLogo.setVisibility(View.VISIBLE);
		} 
		else {

			adContainer.setVisibility(View.GONE);
			topLogo.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		openOfferAt(position);
	}

	/**
	 * Unregisters the receiver ignoring any failure and always drops it, flushes the timing
	 * records, then slides the list out.
	 */
	@Override
	public void onPause() {

		parentNodeId = -2;
		try {
			if (receiver != null)
				unregisterReceiver(receiver);
		}
		catch (Throwable th) {
		}
		finally {
			receiver = null;
		}
		reportPendingRequest();

		offerListContainer.startAnimation(slideOutAnimation);
		offerListContainer.setVisibility(View.GONE);
		super.onPause();
	}

	private RecentOfferReceiver receiver;

	/**
	 * The dialog instance is reused, so its progress is reset to 0 of 100 and restarted each time
	 * it is shown.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		switch (id) {

			case 1:
				((ProcessingDialog) dialog).setProgress(0);
				((ProcessingDialog) dialog).setMax(100);
				((ProcessingDialog) dialog).resetCancelled();
				break;
		}
		return;
	}

	/**
	 * If the combined-messages item is missing, combined mode counts as off, so the bonus and
	 * carrier items follow their own settings.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		super.onPrepareOptionsMenu(menu);
		DallaZaApplication app = (DallaZaApplication) this.getApplication();
		boolean combinedMessages = DallaZaApplication.getBooleanSetting("combineBonusAndCarrierMessages");
		MenuItem menuItem = menu.findItem(R.id.menu_bonuscarriermsg_id);
		if (menuItem != null)
			menuItem.setVisible(combinedMessages);
		else
			combinedMessages = false;
		menuItem = menu.findItem(R.id.menu_bonusmsg_id);
		if (menuItem != null)
			menuItem.setVisible(combinedMessages ? false : DallaZaApplication.getBooleanSetting("enableBonusMessages"));
		menuItem = menu.findItem(R.id.menu_carriermsg_id);
		if (menuItem != null)
			menuItem.setVisible(combinedMessages ? false : DallaZaApplication.getBooleanSetting("enableCarrierMessages"));
		menuItem = menu.findItem(R.id.menu_content_preferences_id);
		if (menuItem != null) {
			byte[] ticketId = app.getPreferences().getTicketId();
			boolean menuItemVisible = false;
			if (ticketId != null) {

				// The content preferences item shows only when the ticket id is present and
				// differs from ten spaces.
				byte[] empty = new byte[10];
				Arrays.fill(empty, (byte) ' ');
				if (!Arrays.equals(empty, ticketId))
					menuItemVisible = true;
			}
			menuItem.setVisible(menuItemVisible);
		}
		menuItem = menu.findItem(R.id.menu_data_usage_messages_options_id);
		if (menuItem != null)
			menuItem.setVisible(DallaZaApplication.getBooleanSetting("promptForBrowserNetworkAccess"));
		boolean noEntries = !app.getAdSession().hasEntries();
		checkForNewOffersItem = menu.findItem(R.id.menu_check_for_new_offers);
		// Checking for new offers is offered only while the session has no entries; the view item
		// is always hidden.
		checkForNewOffersItem.setVisible(noEntries);
		menuItem = menu.findItem(R.id.menu_view);
		menuItem.setVisible(false);
		return true;
	}

	/**
	 * Clears state bit 0x10 and replaces any earlier receiver with a new one for both actions. A
	 * parent id of 0 becomes -2.
	 */
	@Override
	public void onResume() {

		super.onResume();
		application.setStateFlags(application.getStateFlags() & ~0x10L);
		IntentFilter filter = new IntentFilter("EVT_EXECUTE_DISPLAY_NODE");
		filter.addAction("EVT_REFRESH_ROLIST");
		try {
			if (receiver != null)
				this.unregisterReceiver(receiver);
		}
		catch (Throwable th) {
		}
		receiver = new RecentOfferReceiver(this);
		this.registerReceiver(receiver, filter);

		if (parentNodeId == 0)
			parentNodeId = -2;

		// The list slides in and is refreshed only when no pending ad started; the opened-once
		// value then switches loadNextOffer's back id to -2.
		if (!loadNextOffer()) {

			offerListContainer.startAnimation(slideInAnimation);
			offerListContainer.setVisibility(View.VISIBLE);
			application.putValue("KEY_RO_SCREEN_OPENED_ONCE", Boolean.TRUE);
			refreshOffers();
		} 
	}


	@Override
	public final void onValue(int keyValue) {

		// Value 257 closes the keypad; any other value closes it only when it completes the key
		// sequence.
		if (keyValue == 257) {

			keypadDialog.dismiss();
			keypadDialog = null;
		}
		else if (checkKeySequence(keyValue)) {

			keypadDialog.dismiss();
			keypadDialog = null;
		}
	}

	/**
	 * Handles only messages the superclass left unhandled. Messages 16 and 17 bracket a fling; 18
	 * suppresses the fade-in at fling end until onItemSelected clears it.
	 */
	@Override
	public final boolean handleMessage(Message msg) {

		boolean rv = super.handleMessage(msg);
		if (rv == false) {

			switch (msg.what) {

				case 15:

					// Fades out; RecentOfferAnimationListener receives the target category index.
					animateViews(fadeOutAnimation, new RecentOfferAnimationListener(this, ((Integer) msg.obj).intValue()));
					rv = true;
					break;
				case 16:
					flinging = true;
					rv = true;
					break;
				case 17:

					flinging = false;
					if (!suppressAnimation)
						animateViews(fadeInAnimation, new RecentOfferAnimationListener(this, currentIndex));
					return true;
				case 18:

					suppressAnimation = true;
					rv = true;
					break;
				case 8:

					refreshScreen();
					rv = true;
					break;
				case 19:

					setupCoverFlow();
					rv = true;
					break;
				case 20:

					// Shows the session's next entry at the bundle's node and parent ids, or
					// dismisses the ad broadcast when none is left.
					Bundle bundle = msg.getData();
					if (bundle != null) {

						Scheduler session = application.getAdSession();
						int adNodeId = bundle.getInt("KEY_NODE_ID", 0);
						int parentId = bundle.getInt("KEY_PARENT_NODE_ID", 0);
						ScheduledEvent entry = session.nextEntry();
						AdSequence ad = entry != null ? application.getDataManager().loadAd(entry.adId) : null;
						if (ad != null) {
							application.showAdScreen(ad, adNodeId, parentId);
						}
						else {
							application.dismissAdBroadcast();
						}
					}
					rv = true;
					break;
				case 1:
					downloadOffers();
					rv = true;
					break;
				default:
					break;
			}
		}
		return rv;
	}
}
