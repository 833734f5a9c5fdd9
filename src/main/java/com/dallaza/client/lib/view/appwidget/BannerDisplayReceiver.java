/*
 * Handles the ad events a banner click registers for, and unregisters itself on the first one, so
 * each registration fires once. Only the display-node event acts, passing its ad, node and parent
 * node ids (each 0 if absent) to tryShowAd; dismiss and timeout just end the registration.
 */
package com.dallaza.client.lib.view.appwidget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dallaza.client.lib.DallaZaApplication;

final class BannerDisplayReceiver extends BroadcastReceiver {

    private BannerWidget widget;

    BannerDisplayReceiver(BannerWidget widget) {
        this.widget = widget;
    }

    /* ************************************************************************
     * BroadcastReceiver methods
     */
    @Override
    public final void onReceive(Context context, Intent intent) {
        DallaZaApplication app = DallaZaApplication.getInstance();
        String action = intent.getAction();
        // Unregisters from the same application context handleBannerClick registered it with,
        // before checking the action.
        app.unregisterReceiver(this);
        if (action.equals("EVT_EXECUTE_DISPLAY_NODE")) {
            int adId = intent.getIntExtra("KEY_AD_ID", 0);
            int targetNodeId = intent.getIntExtra("KEY_NODE_ID", 0);
            int parentNodeId = intent.getIntExtra("KEY_PARENT_NODE_ID", 0);
            app.tryShowAd(adId, targetNodeId, parentNodeId);
        }
    }

}
