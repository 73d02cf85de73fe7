/*
 * Menu list adapter that pairs each title string with a preset icon by position.
 */
package com.zalvilor.android.airshare.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvilor.android.hishare.R;

public class MenuAdapter extends BaseItemAdapter<String> {

  /**
   * Five icons matched to positions 0 to 4. The adapter must hold at most five titles in the same
   * order, or iconIds[position] throws ArrayIndexOutOfBoundsException.
   */
  private int[] iconIds;

  public MenuAdapter(Context context) {
    super(context);
    iconIds = new int[]{
        R.drawable.ic_flashshare_history, R.drawable.ic_flashshare_share, R.drawable.ic_flashshare_edit,
        R.drawable.ic_flashshare_feedback, R.drawable.ic_flashshare_about
    };
  }

  @Override
  public View getView(int position, View convertView, ViewGroup paramViewGroup) {
    MenuHolder menuHolder;
    // Inflates only when no recycled view is offered and caches the child views in its tag.
    if (convertView == null) {
      menuHolder = new MenuHolder();
      convertView = View.inflate(context, R.layout.layout_leftmenu_item, null);
      menuHolder.iconView = (ImageView) convertView.findViewById(R.id.menuIcon);
      menuHolder.titleView = (TextView) convertView.findViewById(R.id.menuTitle);
      convertView.setTag(menuHolder);
    } else {
      menuHolder = (MenuHolder) convertView.getTag();
    }

    menuHolder.titleView.setText(getItem(position));
    menuHolder.iconView.setImageResource(iconIds[position]);

    return convertView;
  }

  class MenuHolder {
    TextView titleView;
    ImageView iconView;
  }

}
