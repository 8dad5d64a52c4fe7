/*
 * Shows a non-cancellable consent dialog whose buttons report the choice to the listener. Only
 * agreeing writes a preference, so disagreeing leaves firstLogin as it was.
 */
package com.alrevex.bwz_channel.toolutils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.alrevex.bwz_channel.R;

/**
 * The privacy consent asked on first start. Agreeing is remembered as firstLogin = "T".
 */
public class PersonalDialog extends DialogFragment {
    public interface ClickListener {
        void isAgree(boolean agree);
    }

    /**
     * Must be set before a button is tapped, because both buttons call it without a null check.
     */
    private ClickListener listener;

    public void setListener(ClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Set on the fragment, so back cannot dismiss the dialog until a choice is made.
        setCancelable(false);
        return new AlertDialog.Builder(requireContext()).setTitle(R.string.personal_title).setMessage(R.string.personal_content)
                .setPositiveButton(R.string.consent, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Saved before the listener runs, so the listener already sees the consent
                        // stored.
                        SPUtils.getInstance().put("firstLogin", "T");
                        listener.isAgree(true);
                    }
                })
                .setNegativeButton(R.string.disagree, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.isAgree(false);
                    }
                }).create();
    }
}
