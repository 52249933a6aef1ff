package net.syverio.app.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

/**
 * Builds the app's message dialogs. The caller shows them.
 */
public class DialogHelper {
    private final Context context;

    public DialogHelper(Context context) {
        this.context = context;
    }

    /**
     * A message with an icon and an OK button that closes it.
     */
    public AlertDialog create(String message, int icon) {
        return create(message, null, icon);
    }

    public AlertDialog create(String message, String title, int icon) {
        return create(message, title, icon, context.getString(android.R.string.ok), null);
    }

    /**
     * The button closes the dialog and then calls onClick, when given, with the button's view.
     */
    public AlertDialog create(String message, String title, int icon, String button, final View.OnClickListener onClick) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setIcon(icon);
        builder.setPositiveButton(button, onClick == null ? null
                : (dialog, which) -> onClick.onClick(((AlertDialog) dialog).getButton(which)));
        return builder.create();
    }
}
