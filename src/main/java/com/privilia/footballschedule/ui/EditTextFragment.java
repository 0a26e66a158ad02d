/*
 * Shows an alert dialog with one text field, taking its title and hint from the arguments set by
 * newInstance. Both buttons report to a single click listener, which must be registered through
 * setOnClickListener before the dialog is built, because onCreateDialog reads it at that point.
 */
package com.privilia.footballschedule.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;

import com.privilia.footballschedule.R;

public class EditTextFragment extends DialogFragment {

    /**
     * Kept only in this field and not in the arguments, so a recreated fragment has no listener
     * until it is set again.
     */
    DialogInterface.OnClickListener mListener;

    public static EditTextFragment newInstance(String title, String defaultText) {

        EditTextFragment frag = new EditTextFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("defaultText", defaultText);
        frag.setArguments(args);
        return frag;
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final EditText inputView = new EditText(getActivity());
        inputView.setId(1);
        // defaultText is shown only as a hint, not as text, so a field the user leaves untouched
        // reads back empty.
        inputView.setHint(getArguments().getString("defaultText"));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(getArguments().getString("title"));
        // Both buttons go to the listener given with setOnClickListener, which finds the input
        // by its id.
        builder.setPositiveButton(R.string.btn_ok, mListener);
        builder.setNegativeButton(R.string.btn_cancel, mListener);
        builder.setView(inputView);

        return builder.create();
    }

    public void setOnClickListener (DialogInterface.OnClickListener listener) {
        mListener = listener;
    }
}
