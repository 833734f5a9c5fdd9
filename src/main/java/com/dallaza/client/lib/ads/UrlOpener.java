/*
 * Runnable that opens a URL, either in the application's embedded browser when the owning
 * AdSequence has embeddedBrowser set, or through an ACTION_VIEW intent. In both cases it then
 * posts message 9 to the application.
 */
package com.dallaza.client.lib.ads;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.dallaza.client.lib.DallaZaApplication;

final class UrlOpener implements Runnable {
    private final String url;
    private AdSequence owner;
    private final DallaZaApplication app;

    UrlOpener(AdSequence owner, DallaZaApplication app, String url) {
        this.owner=owner;
        this.app=app;
        this.url=url;
    }

    @Override
    public final void run() {
        if (owner.embeddedBrowser) {
            app.showBrowser(url, false, owner);
        } else {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The application context is not an Activity, so Android requires
                // FLAG_ACTIVITY_NEW_TASK when starting an activity from it.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(Uri.parse(url));
                // When no installed app can handle the URI, ActivityNotFoundException is caught
                // and nothing opens.
                app.startActivity(intent);
            } catch (ActivityNotFoundException e) {
            }
        }
        // This message is sent on every path, including when no activity was found.
        app.sendEmptyMessage(9);
    }
}
