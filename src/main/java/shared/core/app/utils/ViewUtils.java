/*
 * Recursively sets the enabled state of a whole view tree.
 */
package shared.core.app.utils;

import android.view.View;
import android.view.ViewGroup;

/**
 * View helpers.
 */
public class ViewUtils {
    /**
     * Enables or disables a view and everything inside it.
     */
    public static void setEnabled(boolean enabled, View view) {
        // Null is ignored, so callers may pass a view that was not found.
        if (view == null) {
            return;
        }
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // The walk is depth first: each child gets the same state, and child ViewGroups
            // recurse in turn.
            for (int i = 0; i < group.getChildCount(); i++) {
                setEnabled(enabled, group.getChildAt(i));
            }
        }
    }
}
