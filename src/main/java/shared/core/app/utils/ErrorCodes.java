/*
 * Decides whether a backend status string is a numeric code and maps such a code to its message.
 */
package shared.core.app.utils;

import android.content.Context;
import android.text.TextUtils;

import com.zenvoto.hecfuel.R;

/**
 * Numeric error codes of the backend and their messages.
 */
public class ErrorCodes {
    public static boolean isErrorCode(String status) {
        // Allowing at most nine digits keeps every accepted code below 1,000,000,000, which fits
        // in an int when parsed.
        return !TextUtils.isEmpty(status) && TextUtils.isDigitsOnly(status) && status.length() < 10;
    }

    public static String getMessage(int code, Context context) {
        String[] messages = context.getResources().getStringArray(R.array.error_code_messages);
        // Codes count from 1, so code 1 gives messages[0]; 0, negative codes and codes past the
        // array's length get the unknown-code text with the number filled in.
        if (code > 0 && code <= messages.length) {
            return messages[code - 1];
        }
        return context.getString(R.string.unknown_error_code, code);
    }
}
