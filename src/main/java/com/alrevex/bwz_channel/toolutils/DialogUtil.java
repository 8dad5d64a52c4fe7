/*
 * Builds one titled, non-cancellable permission dialog with confirm and cancel buttons, each
 * handing the dialog to the caller's Callback. The method returns it unshown.
 */
package com.alrevex.bwz_channel.toolutils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.alrevex.bwz_channel.R;

public class DialogUtil {
    /**
     * Both methods receive the dialog itself, so the caller can dismiss or reuse it.
     */
    public interface Callback {
        void confirm(Dialog dialog);

        void cancel(Dialog dialog);
    }

    /**
     * A dialog that tells why a permission is needed; its buttons hand the dialog to the callback.
     */
    public static Dialog disPowerDialog(Context context, String message, Callback callback) {
        // Not cancellable, so back and outside taps cannot close it; only the two buttons end it.
        final AlertDialog dialog = new AlertDialog.Builder(context).setTitle(R.string.title).setMessage(message).setCancelable(false).create();
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                callback.confirm(dialog);
            }
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                callback.cancel(dialog);
            }
        });
        return dialog;
    }
}
