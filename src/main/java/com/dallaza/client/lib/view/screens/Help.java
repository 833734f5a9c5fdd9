/*
 * Shows one help page chosen by the application's helpPage field: 0 info, 1 privacy, 2 support and
 * 3 about; any other value leaves the title and text empty. The about page fills a format string
 * with the app version, a build label and an id read from the settings.
 */
package com.dallaza.client.lib.view.screens;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dallaza.client.lib.DallaZaApplication;
import com.dallaza.client.lib.ads.AppSettings;
import com.dallaza.client.uscellular.R;

public class Help extends DallaZaScreen implements View.OnClickListener {
	private Button leftButton;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
		leftButton = (Button)findViewById(R.id.helpitemLeftButton);
		leftButton.setOnClickListener(this);
		String helpTitle = "";
		String helpText = "";
		// The page is chosen from the application instance, not from this activity's Intent.
		int page = DallaZaApplication.getInstance().helpPage;
		boolean centerText = false;
		switch (page) {
		case 0:
			helpTitle = getResources().getString(R.string.helpmenuitem_info).toUpperCase();
			helpText = getResources().getString(R.string.helpinfo_text);
			break;
		case 1:
			helpTitle = getResources().getString(R.string.helpmenuitem_privacy).toUpperCase();
			helpText = getResources().getString(R.string.helpprivacy_text);
			break;
		case 2:
			helpTitle = getResources().getString(R.string.helpmenuitem_support).toUpperCase();
			helpText = getResources().getString(R.string.helpsupport_text);
			break;
		case 3:
			String version = DallaZaApplication.getInstance().getAppVersion();
	        String build = "4554";
	        // The preload setting appends " P" to the build label, giving "4554 P".
	        boolean isPreload = DallaZaApplication.getBooleanSetting("isPreLoad");
	        if (isPreload) {
	            build = build + " P";
	        }
			AppSettings settings = ((DallaZaApplication) getApplication()).getPreferences();
			String ticketId = new String(settings.getTicketId());
			helpTitle = getResources().getString(R.string.helpmenuitem_about).toUpperCase();
			helpText = getResources().getString(R.string.helpabout_text, version, build, ticketId);
			centerText = true;
			break;
		default:
			break;
		}
		TextView tv;
		tv = (TextView)findViewById(R.id.helpitemTitleText);
		tv.setText(helpTitle);
		tv.setGravity(Gravity.CENTER_HORIZONTAL);
		tv = (TextView)findViewById(R.id.helpitemText);
		tv.setText(helpText);
		// The title is always centered; the body text is centered only on the about page.
		if (centerText)
			tv.setGravity(Gravity.CENTER_HORIZONTAL);
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		
		if (id == R.id.helpitemLeftButton) {
			finish();
		}
	}
}
