/*
 * Shows toasts: short or long ones from a string or a string resource, and a custom toast whose
 * layout must contain a TextView with the id toastTips. The custom toast is created on the
 * SmartShare instance rather than the caller's context and sits near the top of the screen.
 */
package com.zalvilor.android.airshare.utils;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvilor.android.airshare.SmartShare;
import com.zalvilor.android.hishare.R;

public class ToastUtils {

    public static void showLongToast(Context context, String info) {
        Toast.makeText(context, info, Toast.LENGTH_LONG).show();
    }

    public static void showShortToast(Context context, String info) {
        Toast.makeText(context, info, Toast.LENGTH_SHORT).show();
    }

    public static void showShortToastRes(Context context, int info) {
        // The resource id goes straight to makeText here, whereas the long variant resolves the
        // string first; both show the same text.
        Toast.makeText(context, info, Toast.LENGTH_SHORT).show();
    }

    public static void showLongToastRes(Context context, int info) {
        Toast.makeText(context, context.getString(info), Toast.LENGTH_LONG).show();
    }

    public static void showCustomToast(Context context, View layout) {
        Toast toast = new Toast(SmartShare.getInstance());
        TextView toastTips = (TextView)layout.findViewById(R.id.toastTips);
        // The tip text gets the screen width less 32 dp and fills the toast's height, so it spans
        // nearly the full width.
        toastTips.setLayoutParams(new LinearLayout.LayoutParams(ScreenUtils.getScreenWidth(context) - DensityUtils.dpToPx(context, 32.0F), ViewGroup.LayoutParams.MATCH_PARENT));
        // Anchored to the top and pushed 56 dp down from it.
        toast.setGravity(Gravity.TOP, 0, DensityUtils.dpToPx(context, 56.0F));
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }
}
