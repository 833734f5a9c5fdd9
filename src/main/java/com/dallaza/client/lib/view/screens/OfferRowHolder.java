/*
 * Holds the container, icon and text views of one recent offer row so getView can reach them
 * without searching the layout again.
 */
package com.dallaza.client.lib.view.screens;

import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

final class OfferRowHolder
{
  ViewGroup container;
  ImageView icon;
  TextView text;
  private RecentOfferAdapter adapter;
  
  OfferRowHolder(RecentOfferAdapter adapter)
  {
    this.adapter = adapter;
  }
}
