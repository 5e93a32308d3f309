/*
 * Shows a one-button alert as a DialogFragment. The text travels in the fragment arguments, so a
 * recreated dialog can rebuild its message.
 */
package cn.lantavex.bu4g;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

/**
 * A message dialog with an OK button.
 */
public class MessageDialogFragment extends DialogFragment {

    public static MessageDialogFragment show(FragmentActivity activity, String text) {
        MessageDialogFragment fragment = new MessageDialogFragment();
        Bundle args = new Bundle();
        args.putString("text", text);
        fragment.setArguments(args);
        // This is committed allowing state loss, so it can be called from an async callback after
        // the activity has saved its state. The OK button has a null listener and only dismisses.
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "message").commitAllowingStateLoss();
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(getArguments().getString("text"))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
