/*
 * Shows one display node of an ad: its image, title, detail text (shown by a tap or long press on
 * the image) and caption, and one ActionButton per text record. A button runs its node through
 * the application; a button that leads to a menu node opens a context menu of that node's entries;
 * the keypad button and the phone's digit keys run the record whose code answers the key, or open
 * its menu. A text record of code 23 without text names the node a timeout leads to. A node with
 * a delay times out after that many seconds with EVT_BANNER_TIMEOUT. Moving to another display
 * node of the same ad swaps the image with a fade and slide; node 0 fades the ad out and closes the
 * screen. Opened by the notification's action it shows the scheduler's current ad.
 */
package com.dallaza.client.lib.view.screens;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallaza.client.lib.ads.AdSequence;
import com.dallaza.client.lib.ads.RecordBundle;
import com.dallaza.client.lib.ads.TextRecord;
import com.dallaza.client.lib.ads.TypedMessage;
import com.dallaza.client.lib.util.IntListener;
import com.dallaza.client.lib.util.KeypadDialog;
import com.dallaza.client.lib.view.ActionButton;
import com.dallaza.client.uscellular.R;

public class AdScreen extends DallaZaScreen implements IntListener {
	ImageView adView;
	AdSequence adSequence;
	boolean dismissed;
	boolean resultOnClose;
	boolean fromStatus;
	int pendingNodeId;
	KeypadDialog keypadDialog;
	Animation slideIn;
	Animation slideOut;
	Animation fadeIn;
	Animation fadeOut;

	private int nodeId;
	private RecordBundle node;
	private TextView titleView;
	private TextView textView;
	private TextView captionView;
	private ViewGroup buttons;
	private AdReceiver receiver;
	private GestureDetector gestures;
	private final Handler handler = new Handler();
	private final Runnable timeout = new Runnable() {
		public void run() {
			sendBroadcast(new Intent("EVT_BANNER_TIMEOUT"));
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ad_screen);
		adView = (ImageView) findViewById(R.id.ad_image);
		titleView = (TextView) findViewById(R.id.ad_title);
		textView = (TextView) findViewById(R.id.ad_text);
		captionView = (TextView) findViewById(R.id.ad_caption);
		buttons = (ViewGroup) findViewById(R.id.ad_buttons);
		findViewById(R.id.ad_keypad).setOnClickListener(new AdScreenToggleListener(this));
		slideIn = AnimationUtils.loadAnimation(this, R.anim.slide_left_in);
		slideOut = AnimationUtils.loadAnimation(this, R.anim.slide_right_out);
		fadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
		fadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
		gestures = new GestureDetector(this, new AdGestureListener(this));
		adView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return gestures.onTouchEvent(event);
			}
		});

		IntentFilter filter = new IntentFilter("EVT_DISMISS_AD");
		filter.addAction("EVT_BANNER_TIMEOUT");
		filter.addAction("EVT_EXECUTE_DISPLAY_NODE");
		receiver = new AdReceiver(this);
		registerReceiver(receiver, filter);

		Intent intent = getIntent();
		int start;
		if ("com.dallaza.client.lib.view.screen.AdScreen".equals(intent.getAction())) {
			fromStatus = true;
			resultOnClose = true;
			adSequence = application.getAdSession().getListener();
			start = adSequence != null ? adSequence.entryNodeId : 0;
		} else {
			int adId = intent.getIntExtra("ad_id", 0);
			adSequence = application.getAdSession().getListener();
			if (adSequence == null || adSequence.adId != adId) {
				adSequence = application.getDataManager().loadAd(adId);
			}
			start = intent.getIntExtra("node_id", 0);
		}
		if (adSequence == null || !showNode(start)) {
			closeScreen();
		}
	}

	/**
	 * Shows the display node, or for node 0 hides the ad and closes the screen. False when the ad
	 * has no display node of that id.
	 */
	final boolean showNode(int id) {
		if (id == 0) {
			stopTimeout();
			fadeOut.setAnimationListener(new AdAnimationEndListener(this, application));
			adView.startAnimation(fadeOut);
			return true;
		}
		RecordBundle next = adSequence != null ? adSequence.findNode(id) : null;
		if (next == null || next.type != 1) {
			return false;
		}
		stopTimeout();
		boolean swap = node != null && node != next;
		node = next;
		nodeId = id;
		Bitmap image = null;
		String title = null;
		String text = null;
		CharSequence caption = null;
		for (int i = 0; i < next.itemRecords.size(); i++) {
			TypedMessage m = (TypedMessage) next.itemRecords.elementAt(i);
			if (m.type == 2 && m.subtype == 1 && m.payload != null) {
				image = BitmapFactory.decodeByteArray(m.payload, 0, m.length);
			} else if (m.type == 6 && m.subtype == 3) {
				title = m.text;
			} else if (m.type == 6) {
				text = m.text;
			} else if (m.type == 9) {
				caption = Html.fromHtml(m.text);
			}
		}
		titleView.setText(title);
		textView.setText(text);
		textView.setVisibility(View.GONE);
		captionView.setText(caption);
		if (swap) {
			adView.post(new AdTransitionRunnable(this, adSequence.stateFlags, image));
		} else {
			setAdBitmap(image);
		}

		buttons.removeAllViews();
		pendingNodeId = 0;
		for (int i = 0; i < next.textRecords.size(); i++) {
			TextRecord r = (TextRecord) next.textRecords.elementAt(i);
			if (r.code == 23 && (r.text == null || r.text.length() == 0)) {
				pendingNodeId = r.value;
				continue;
			}
			ActionButton button = new ActionButton(this, null);
			button.bind(r, adSequence.adId, id);
			button.setText(r.text);
			RecordBundle target = adSequence.findNode(r.value);
			if (target != null && target.type == 9) {
				for (int j = 0; j < target.textRecords.size(); j++) {
					button.addEntry((TextRecord) target.textRecords.elementAt(j));
				}
				registerForContextMenu(button);
			}
			button.setOnClickListener(new AdClickListener(this));
			buttons.addView(button);
		}
		if (next.delay > 0) {
			handler.postDelayed(timeout, next.delay * 1000L);
		}
		return true;
	}

	final void setAdBitmap(Bitmap bitmap) {
		adView.setImageBitmap(bitmap);
	}

	final void stopTimeout() {
		handler.removeCallbacks(timeout);
	}

	final void closeScreen() {
		dismissed = true;
		stopTimeout();
		finish();
	}

	final void toggleDetail() {
		textView.setVisibility(textView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
	}

	/**
	 * Plays the fade on the image shown, then the slide with the new image.
	 */
	final void startTransition(Animation fade, Animation slide, Bitmap bitmap) {
		fade.setAnimationListener(new AdImageAnimationListener(this, bitmap, slide));
		adView.startAnimation(fade);
	}

	/**
	 * Hides the keys that no record of the node answers; cancel stays.
	 */
	final void onKeypadShown(KeypadDialog dialog) {
		int[] hidden = new int[12];
		int n = 0;
		for (int key = 0; key < 12; key++) {
			if (findRecord(key + KeyEvent.KEYCODE_0) == null) {
				hidden[n++] = key;
			}
		}
		int[] keys = new int[n];
		System.arraycopy(hidden, 0, keys, 0, n);
		dialog.hideKeys(keys);
	}

	/**
	 * The record whose code answers the key code; KEYCODE_0 + 10 and + 11 are star and pound.
	 */
	private TextRecord findRecord(int keyCode) {
		for (int i = 0; node != null && i < node.textRecords.size(); i++) {
			TextRecord r = (TextRecord) node.textRecords.elementAt(i);
			if (r.matchesCode(keyCode)) {
				return r;
			}
		}
		return null;
	}

	@Override
	public final void onValue(int keyCode) {
		TextRecord r = keyCode == 257 ? null : findRecord(keyCode);
		if (keyCode == 257 || r != null) {
			if (keypadDialog != null) {
				keypadDialog.dismiss();
				keypadDialog = null;
			}
		}
		if (r != null) {
			// A record that leads to a menu node opens its button's menu, as a tap on it does.
			for (int i = 0; i < buttons.getChildCount(); i++) {
				ActionButton button = (ActionButton) buttons.getChildAt(i);
				if (button.getItem() == r && button.hasEntries()) {
					openContextMenu(button);
					return;
				}
			}
			application.tryShowAdDefault(adSequence.adId, r.value, nodeId);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			adSequence.advance();
			return true;
		}
		if (findRecord(keyCode) != null) {
			onValue(keyCode);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * An ad screen request for this ad moves this screen to the node instead of opening another.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		if (msg.what == 7 && adSequence != null && !dismissed) {
			Intent intent = (Intent) msg.obj;
			if (getClass().getName().equals(intent.getComponent() != null ? intent.getComponent().getClassName() : null)
					&& intent.getIntExtra("ad_id", 0) == adSequence.adId && showNode(intent.getIntExtra("node_id", 0))) {
				return true;
			}
		}
		return super.handleMessage(msg);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		((ActionButton) v).populateMenu(menu, adSequence);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		return application.tryShowAdDefault(adSequence.adId, item.getItemId(), item.getGroupId());
	}

	@Override
	protected void onDestroy() {
		stopTimeout();
		unregisterReceiver(receiver);
		super.onDestroy();
	}
}
