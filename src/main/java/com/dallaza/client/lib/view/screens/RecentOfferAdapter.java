/*
 * Feeds a Vector of ContentItem offers to a list view. getView inflates recent_offer_row once per
 * row view and stores its child views in an OfferRowHolder kept as the view's tag. It reuses both
 * when the list hands back a recycled view. Each row gets an alternating background, the item's
 * image, and its text or, when text is null, its title.
 */
package com.dallaza.client.lib.view.screens;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallaza.client.lib.content.ContentItem;
import com.dallaza.client.uscellular.R;

import java.util.Vector;

final class RecentOfferAdapter
  extends BaseAdapter
{
  private LayoutInflater inflater;
  private Vector offers;
  private RecentOfferScreen screen;
  
  public RecentOfferAdapter(RecentOfferScreen screen, Context context, Vector offers)
  {
    this.screen = screen;
    this.offers = offers;
    inflater = LayoutInflater.from(context);
  }
  
  @Override
  public final int getCount()
  {
    // A null vector counts as an empty list.
    return offers != null ? offers.size() : 0;
  }
  
  @Override
  public final Object getItem(int position)
  {
    // An index at or past the end returns null instead of throwing.
    return (offers != null) && (offers.size() > position) ? offers.elementAt(position) : null;
  }
  
  @Override
  public final long getItemId(int position)
  {
    // The position is used as the id, so an id follows the row's place in the vector, not the
    // offer.
    return position;
  }
  
  @Override
  public final View getView(int position, View row, ViewGroup parent)
  {
    OfferRowHolder holder;
    // A recycled row already carries its holder in the tag, so only new rows are inflated and
    // searched.
    if (row == null)
    {
      row = inflater.inflate(R.layout.recent_offer_row, null);
      holder = new OfferRowHolder(this);
      holder.container = ((ViewGroup)row.findViewById(R.id.recent_offer_row_container));
      holder.icon = ((ImageView)row.findViewById(R.id.icon));
      holder.text = ((TextView)row.findViewById(R.id.text));
      // MARQUEE makes long text scroll within the row instead of ending in an ellipsis.
      holder.text.setEllipsize(TextUtils.TruncateAt.MARQUEE);
      row.setTag(holder);
    }
    else
    {
      holder = (OfferRowHolder)row.getTag();
    }
    // Odd positions get the alt background, e.g. position 3 has low bit 1. For a null item the
    // icon is cleared but setText is skipped.
    ContentItem offer = (ContentItem)offers.elementAt(position);
    // Alternate row backgrounds
    holder.container.setBackgroundResource((position & 0x1) == 1 ? R.drawable.recent_offer_list_item_back_alt : R.drawable.recent_offer_list_item_back);
    holder.icon.setImageBitmap(offer != null ? offer.image : null);
    if (offer != null) {
      holder.text.setText(offer.text != null ? offer.text : offer.title);
    }
    return row;
  }
}
