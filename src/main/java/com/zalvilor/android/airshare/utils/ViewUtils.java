/*
 * Measures a view's natural size outside a layout pass, and tests a view's widget type with
 * null-safe instanceof checks. The measuring methods are static, but the type checks are instance
 * methods and need a ViewUtils object.
 */
package com.zalvilor.android.airshare.utils;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ViewUtils {
    public static int measureHeight(View view) {
        if (view == null){
            return -1;
        }

        // Both specs have size 0 and mode 0, which is UNSPECIFIED, so the view reports the size it
        // wants with no parent limit; a null view gives -1.
        view.measure(View.MeasureSpec.makeMeasureSpec(0, 0),
                View.MeasureSpec.makeMeasureSpec(0, 0));

        return view.getMeasuredHeight();
    }

    public static int measureWidth(View view) {
        if (view == null){
            return -1;
        }

        view.measure(View.MeasureSpec.makeMeasureSpec(0, 0),
                View.MeasureSpec.makeMeasureSpec(0, 0));

        return view.getMeasuredWidth();
    }

    public boolean isImageView(View view){
        if (view == null){
            return false;
        }

        // Subclasses match too, so an ImageButton counts as an ImageView.
        if (view instanceof ImageView){
            return true;
        }

        return false;
    }

    public boolean isTextView(View view){
        if (view == null){
            return false;
        }

        // Subclasses such as Button and EditText also count as TextView.
        if (view instanceof TextView){
            return true;
        }
        return false;
    }

    public boolean isRelativeLayout(View view){
        if (view == null){
            return false;
        }

        if (view instanceof RelativeLayout){
            return true;
        }
        return false;
    }

    public boolean isLinearLayout(View view){
        if (view == null){
            return false;
        }

        if (view instanceof LinearLayout){
            return true;
        }

        return false;
    }
}
