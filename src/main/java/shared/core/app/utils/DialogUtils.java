/*
 * Builds a dialog from the dialog_custom layout, fills its title and text, and sets up the
 * positive and negative buttons. The dialog is returned unshown, and nothing here dismisses it, so
 * each listener decides whether to close it.
 */
package shared.core.app.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zenvoto.hecfuel.R;

/**
 * The app's dialog: a title, a text and one or two buttons. A button without text is hidden.
 */
public class DialogUtils {
    public static AlertDialog createDialog(Context context, String title, String text,
                                           String positiveText, View.OnClickListener positiveListener,
                                           String negativeText, View.OnClickListener negativeListener) {
        // The layout is inflated with no parent, so the layout root's parameters are not resolved
        // against a container; the AlertDialog then hosts it as its view.
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_custom, null);
        ((TextView) view.findViewById(R.id.dialog_title)).setText(title);
        ((TextView) view.findViewById(R.id.dialog_text)).setText(text);
        setButton(view.findViewById(R.id.dialog_positive_button), positiveText, positiveListener);
        setButton(view.findViewById(R.id.dialog_negative_button), negativeText, negativeListener);
        return new AlertDialog.Builder(context).setView(view).create();
    }

    private static void setButton(Button button, String text, View.OnClickListener listener) {
        // Only null hides a button; an empty string still shows a blank button, and the listener
        // is set even when it is null.
        if (text == null) {
            button.setVisibility(View.GONE);
        } else {
            button.setText(text);
            button.setOnClickListener(listener);
        }
    }
}
