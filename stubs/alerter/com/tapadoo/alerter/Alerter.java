/*
 * Stand-in for the news banner library (com.tapadoo.alerter), which no registry here serves: only
 * the members the app calls. It shows a coloured banner over the top of the activity's content,
 * hides it after the duration, and hides the current one on clearCurrent.
 */
package com.tapadoo.alerter;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public final class Alerter {
    private static final String TAG = "alerter_banner";
    private final Activity activity;
    private final TextView banner;
    private long duration = 3000L;

    private Alerter(Activity activity) {
        this.activity = activity;
        banner = new TextView(activity);
        banner.setTag(TAG);
        banner.setPadding(48, 48, 48, 48);
        banner.setTextColor(0xFFFFFFFF);
    }

    public static Alerter create(Activity activity) {
        return new Alerter(activity);
    }

    public Alerter setText(int textId) {
        banner.setText(textId);
        return this;
    }

    public Alerter setDuration(long milliseconds) {
        duration = milliseconds;
        return this;
    }

    public Alerter setBackgroundColorInt(int colour) {
        banner.setBackgroundColor(colour);
        return this;
    }

    public Alerter setOnClickListener(View.OnClickListener listener) {
        banner.setOnClickListener(listener);
        return this;
    }

    /**
     * Returns nothing here, whereas the library's show returns the Alert. The banner also appears
     * and disappears at once, with none of the library's slide animation.
     */
    public void show() {
        clearCurrent(activity);
        ViewGroup content = activity.findViewById(android.R.id.content);
        content.addView(banner, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        banner.postDelayed(() -> content.removeView(banner), duration);
    }

    public static void clearCurrent(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        View current = content == null ? null : content.findViewWithTag(TAG);
        if (current != null) {
            content.removeView(current);
        }
    }
}
