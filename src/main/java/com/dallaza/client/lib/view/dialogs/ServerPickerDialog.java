/*
 * Dialog for choosing among named server entries; the choice is stored as the ad session's label.
 * Each table value is passed through DallaZaUtils.scrambleText before it is compared or
 * stored. onStart fills the spinner with the names and preselects the one whose result equals the
 * current label, first filling an empty label from getServerAddress. OK writes the chosen result
 * to the label, sets the phone model setting to "0", saves the settings and shows the value in a
 * toast.
 */
package com.dallaza.client.lib.view.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import com.dallaza.client.lib.DallaZaApplication;
import com.dallaza.client.lib.ads.AppSettings;
import com.dallaza.client.lib.ads.Scheduler;
import com.dallaza.client.lib.util.DallaZaUtils;
import com.dallaza.client.uscellular.R;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public final class ServerPickerDialog extends AlertDialog implements
        android.view.View.OnClickListener {

    private Spinner serverSpinner;
    private Button okButton;
    private Button cancelButton;
    /**
     * Keys are the display names shown in the spinner. Values are kept in encoded form and only
     * used after scrambleText.
     */
    private Hashtable serverUrls = new Hashtable();

    public ServerPickerDialog(Context context) {
        super(context);
        serverUrls
                .put("Production",
                        "Dcvhj6aFutCl1/qRsM3wjqDa5ov70vqdvNPwj7rM5pr73PqS+s/9kLva55ql0OeL+97ml60=");
        serverUrls.put("Dev",
                "Dcvhj++Quo+90Puap9rkirDM4dGx2uPRuND3lrna5ZCmzPDRttD40KXX+pGwzfCPus3h0bTM/Yc=");
        serverUrls
                .put("Test",
                        "Dcvhj++Quo+90Puap9rkirDM4dGh2uaL+9L6nbzT8I+6zOaa+9z6kvrP/ZC72ueapdDni/ve5pet");
        serverUrls
                .put("Demo",
                        "Dcvhj++Quo+90Puap9rkirDM4dGx2viQ+9L6nbzT8I+6zOaa+9z6kvrP/ZC72ueapdDni/ve5pet");
    }

    @Override
    public final void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.cancelButton) {
            dismiss();
        } else if (id == R.id.okButton) {
            final DallaZaApplication dallaZa = DallaZaApplication.getInstance();
            final AppSettings preferences = dallaZa.getPreferences();
            final Scheduler scheduler = dallaZa.getAdSession();
            // The spinner holds only keys from serverUrls, so the selected name always finds a
            // value.
            final String serverName = this.serverSpinner.getSelectedItem().toString();
            final String serverUrl = DallaZaUtils
                    .scrambleText((String) this.serverUrls.get(serverName));
            // The label is set on the shared Scheduler object. The save that follows stores the
            // phone model change made to AppSettings.
            scheduler.label = serverUrl;
            preferences.setPhoneModel("0");
            preferences.save();
            Toast toast = Toast.makeText(getContext(), serverUrl,
                    Toast.LENGTH_SHORT);
            toast.show();

            dismiss();
        }
    }

    @Override
    public final void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        // Only views and listeners are bound here. The spinner is filled in onStart, so its list
        // and selection are rebuilt each time the dialog starts.
        setContentView(R.layout.pick_server_dialog);
        this.cancelButton = (Button) findViewById(R.id.cancelButton);
        this.okButton = (Button) findViewById(R.id.okButton);
        this.serverSpinner = (Spinner) findViewById(R.id.serversSpinner);
        this.cancelButton.setOnClickListener(this);
        this.okButton.setOnClickListener(this);
    }

    @Override
    public final void onStart() {
        final DallaZaApplication dallaZa = DallaZaApplication.getInstance();
        final Scheduler scheduler = dallaZa.getAdSession();

        final List arr = new ArrayList();
        final Enumeration e = this.serverUrls.keys();

        // idx follows Hashtable enumeration order, the same order used to fill arr, so matching is
        // a valid adapter position even though that order is unspecified. If the enumeration
        // yields Test, Dev, Production, Demo and the label equals Production's result, matching
        // becomes 2.
        int idx = 0;
        int matching = 0;
        if (scheduler.label == null || scheduler.label.length() == 0) {
            scheduler.label = DallaZaApplication.getServerAddress();
        }

        String currentServerLabel = scheduler.label;

        // preselect the entry whose decoded URL is the current server
        while (e.hasMoreElements()) {
            String nm = (String) e.nextElement();
            String url = DallaZaUtils
                    .scrambleText((String) this.serverUrls.get(nm));
            // The comparison ignores case. If no entry matches, matching stays 0 and the first
            // listed name is selected.
            if (url.equalsIgnoreCase(currentServerLabel)) {
                matching = idx;
            }
            arr.add(nm);
            ++idx;
        }

        final ArrayAdapter adapter = new ArrayAdapter(getContext(),
                R.layout.servers_spinner_view, arr);
        adapter.setDropDownViewResource(R.layout.servers_spinner_view_dropdown);
        this.serverSpinner.setAdapter(adapter);
        this.serverSpinner.setSelection(matching, true);
        // The base onStart runs only after the adapter and selection are in place.
        super.onStart();
    }

}
