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
  
  public RecentOfferAdapter(RecentOfferScreen paramRecentOfferScreen, Context paramContext, Vector paramVector)
  {
    screen = paramRecentOfferScreen;
    offers = paramVector;
    inflater = LayoutInflater.from(paramContext);
  }
  
  @Override
  public final int getCount()
  {
    // A null vector counts as an empty list.
    return offers != null ? offers.size() : 0;
  }
  
  @Override
  public final Object getItem(int paramInt)
  {
    // An index at or past the end returns null instead of throwing.
    return (offers != null) && (offers.size() > paramInt) ? (ContentItem)offers.elementAt(paramInt) : null;
  }
  
  @Override
  public final long getItemId(int paramInt)
  {
    // The position is used as the id, so an id follows the row's place in the vector, not the
    // offer.
    return paramInt;
  }
  
  @Override
  public final View getView(int paramInt, View paramView, ViewGroup paramViewGroup)
  {
    OfferRowHolder localOfferRowHolder;
    // A recycled row already carries its holder in the tag, so only new rows are inflated and
    // searched.
    if (paramView == null)
    {
      paramView = inflater.inflate(R.layout.recent_offer_row, null);
      localOfferRowHolder = new OfferRowHolder(this);
      localOfferRowHolder.container = ((ViewGroup)paramView.findViewById(R.id.recent_offer_row_container));
      localOfferRowHolder.icon = ((ImageView)paramView.findViewById(R.id.icon));
      localOfferRowHolder.text = ((TextView)paramView.findViewById(R.id.text));
      // MARQUEE makes long text scroll within the row instead of ending in an ellipsis.
      localOfferRowHolder.text.setEllipsize(TextUtils.TruncateAt.MARQUEE);
      paramView.setTag(localOfferRowHolder);
    }
    else
    {
      localOfferRowHolder = (OfferRowHolder)paramView.getTag();
    }
    // Odd positions get the alt background, e.g. position 3 has low bit 1. For a null item the
    // icon is cleared but setText is skipped.
    ContentItem localContentItem = (ContentItem)offers.elementAt(paramInt);
    // Alternate row backgrounds
    localOfferRowHolder.container.setBackgroundResource((paramInt & 0x1) == 1 ? R.drawable.recent_offer_list_item_back_alt : R.drawable.recent_offer_list_item_back);
    localOfferRowHolder.icon.setImageBitmap(localContentItem != null ? localContentItem.image : null);
    if (localContentItem != null) {
      localOfferRowHolder.text.setText(localContentItem.text != null ? localContentItem.text : localContentItem.title);
    }
    return paramView;
  }
}
