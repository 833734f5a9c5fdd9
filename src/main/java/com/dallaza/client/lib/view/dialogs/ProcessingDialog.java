/*
 * A ProgressDialog that acts as an UpdateListener. Messages are posted through a ProgressHandler
 * so they can come from another thread, while onProgress and onError set the bar directly. cancel
 * runs its work once until resetCancelled: it calls the registered ActionCallback's cancel,
 * broadcasts EVT_REFRESH_ROLIST and closes the dialog.
 */
package com.dallaza.client.lib.view.dialogs;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.dallaza.client.lib.DallaZaApplication;
import com.dallaza.client.lib.util.ActionCallback;
import com.dallaza.client.lib.util.UpdateListener;
import com.dallaza.client.uscellular.R;

public final class ProcessingDialog extends ProgressDialog implements UpdateListener {

	private final int MSG_MESSAGE = 1;
	private final int MSG_MAX = 2;
	private final int MSG_PROGRESS = 3;
	private final int MAX_PERCENT = 100;

	private Handler handler = new ProgressHandler(this);

	private ActionCallback cancelCallback;
	private boolean cancelled = false;
	private int total;
	private int progress;

	public ProcessingDialog(Context context) {
		super(context);
	}

	@Override
	public final void onComplete() {
		onMessage(getContext().getText(R.string.processing).toString());
	}

	@Override
	public final void onProgress(int count) {
		// A positive total switches the bar to a 0 to 100 percent scale. Zero or a negative total
		// leaves the raw count as the maximum.
		this.total = count;
		if (this.total > 0) {
			count = MAX_PERCENT;
		}
		setMax(count);
	}
	
	@Override
	public final void onAction(ActionCallback action) {
		this.cancelCallback = action;
	}

	@Override
	public final void onMessage(String txt) {
		Message msg = handler.obtainMessage();
		msg.what = MSG_MESSAGE;
		msg.obj = txt;
		handler.sendMessage(msg);
	}

	@Override
	public final void onCancel() {
		cancel();
	}

	@Override
	public final void onError(int count) {
		if (total > 0) {
			// With total 2000 and count 500, 500/2000*100 gives 25, plus 1 gives 26. Without a
			// total the raw count is used as is.
			this.progress = (int) ((float) count / this.total * 100.0F) + 1;
		} else {
			this.progress = count;
		}
		setProgress(this.progress);
	}

	/**
	 * This must be called before reusing the dialog; otherwise later cancel calls do nothing.
	 */
	public final void resetCancelled() {
		cancelled = false;
	}

	@Override
	public final synchronized void cancel() {
		// The guard stops the callback and the broadcast from repeating when cancel is reached more than
		// once, such as through the repeated onCancel calls from ServerRequestTask.
		if (!cancelled) {
			cancelled = true;
			if (cancelCallback != null) {
				this.cancelCallback.cancel();
			}
   			final Intent intent = new Intent ("EVT_REFRESH_ROLIST");
   			DallaZaApplication.getInstance().broadcastIntent(intent);
			super.cancel();
		}
	}
}
