/*
 * An update prompt built from two values kept in its arguments Bundle, so they survive recreation.
 * The host registers a DismissCallback, and the buttons forward to it.
 */
package com.veldalin.free.mp3.downloader.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

/**
 * Tells of a new version. Update calls nextDialog, Later calls dismissDialog; a forced update
 * can't be cancelled.
 */
public class QZ_UpdateDialog extends DialogFragment {

    /**
     * This is held only in the field and not in the Bundle, so the host must set it again on a
     * recreated dialog before a button is pressed.
     */
    private DismissCallback dismissCallback;

    /**
     * Use this factory instead of the constructor, because onCreateDialog reads both keys from
     * getArguments.
     */
    public static QZ_UpdateDialog newInstance(boolean isForce, String description) {
        QZ_UpdateDialog dialog = new QZ_UpdateDialog();
        Bundle bundle = new Bundle();
        bundle.putBoolean("isForce", isForce);
        bundle.putString("description", description);
        dialog.setArguments(bundle);
        return dialog;
    }

    public void setDismissCallback(DismissCallback dismissCallback) {
        this.dismissCallback = dismissCallback;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // With isForce true, back presses and outside taps don't close the dialog. The buttons
        // still do, since AlertDialog buttons dismiss it by default.
        setCancelable(!getArguments().getBoolean("isForce"));
        return new AlertDialog.Builder(getActivity())
                .setTitle("New version")
                .setMessage(getArguments().getString("description"))
                .setPositiveButton("Update", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismissCallback.nextDialog();
                    }
                })
                .setNegativeButton("Later", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismissCallback.dismissDialog();
                    }
                })
                .create();
    }

    public interface DismissCallback {
        void dismissDialog();

        void nextDialog();
    }
}
