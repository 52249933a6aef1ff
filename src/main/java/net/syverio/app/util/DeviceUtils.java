package net.syverio.app.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

/**
 * Device-side helpers for the screens.
 */
public class DeviceUtils {

    /**
     * Shows the title (in the given colour) and the message in a dialog with an OK button. Either
     * may be null; nothing shows when both are, or when the activity is finishing.
     */
    public void showMessage(Activity activity, String title, String message, int color) {
        if ((title == null && message == null) || activity.isFinishing())
            return;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setMessage(message);
        if (title != null) {
            SpannableString coloredTitle = new SpannableString(title);
            coloredTitle.setSpan(new ForegroundColorSpan(color), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setTitle(coloredTitle);
        }
        builder.setPositiveButton(android.R.string.ok, null).show();
    }
}
