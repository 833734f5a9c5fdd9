/*
 * Lists the help pages, info, privacy, support and about; a tap stores the page in the
 * application's helpPage and opens Help, which shows it.
 */
package com.dallaza.client.lib.view.screens;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dallaza.client.uscellular.R;

public class HelpMenu extends DallaZaScreen implements AdapterView.OnItemClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter(this, android.R.layout.simple_list_item_1, new String[] {
				getString(R.string.helpmenuitem_info), getString(R.string.helpmenuitem_privacy),
				getString(R.string.helpmenuitem_support), getString(R.string.helpmenuitem_about) }));
		list.setOnItemClickListener(this);
		setContentView(list);
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		application.helpPage = position;
		startActivity(new Intent(this, Help.class));
	}
}
