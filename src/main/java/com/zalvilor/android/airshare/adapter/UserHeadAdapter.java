/*
 * Shows a list of drawable resource ids as square round images, using the user_head_item layout
 * inflated through InflatingAdapter. Each image's side is a quarter of the screen width after
 * 168dp is taken away.
 */
package com.zalvilor.android.airshare.adapter;

import android.content.Context;
import android.view.ViewGroup;

import com.zalvilor.android.airshare.utils.DensityUtils;
import com.zalvilor.android.airshare.utils.ScreenUtils;
import com.zalvilor.android.airshare.view.RoundImageView;
import com.zalvilor.android.hishare.R;

import java.util.ArrayList;
import java.util.List;

public class UserHeadAdapter extends InflatingAdapter{

    private int itemWidth;

    public UserHeadAdapter(Context context, List heads) {
        super(context, heads, R.layout.user_head_item);
        if(heads==null) {
            heads = new ArrayList<>();

        }
        // On a 1080-pixel screen where 168dp is 504 pixels, this gives (1080 - 504) / 4 = 144
        // pixels; integer division drops any remainder.
        itemWidth = (ScreenUtils.getScreenWidth(context) -
                DensityUtils.dpToPx(context, 168.0F)) / 4;
    }

    @Override
    public void bindView(ViewHolder helper, Object item, int position) {
        RoundImageView ivPicture =(RoundImageView) helper.findView(R.id.user_head_item_img);

        ViewGroup.LayoutParams lp = ivPicture.getLayoutParams();
        lp.width = itemWidth;
        lp.height = itemWidth;
        ivPicture.setLayoutParams(lp);
        // Each element must be an Integer resource id, or this cast throws ClassCastException.
        ivPicture.setImageResource((Integer) items.get(position));
    }
}
