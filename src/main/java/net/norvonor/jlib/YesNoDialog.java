package net.norvonor.jlib;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

/**
 * A plain dialog with a title, a message and Yes/No buttons that close it. Create it with
 * newInstance, then setArgs, then show.
 */
public class YesNoDialog extends DialogFragment {

    public static YesNoDialog newInstance() {
        YesNoDialog dialog = new YesNoDialog();
        dialog.setArguments(new Bundle());
        return dialog;
    }

    public void setArgs(String title, String message) {
        getArguments().putString("title", title);
        getArguments().putString("message", message);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString("title"))
                .setMessage(getArguments().getString("message"))
                .setPositiveButton("Yes", null)
                .setNegativeButton("No", null)
                .create();
    }
}
