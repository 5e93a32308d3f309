/*
 * Shows a non-cancelable, indeterminate progress dialog as a DialogFragment, with the message kept
 * in the fragment arguments so a rebuilt dialog shows it again.
 */
package cn.lantavex.bu4g;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

/**
 * A progress dialog shown while a request runs; the caller dismisses it.
 */
public class ProgressFragment extends DialogFragment {

    public static ProgressFragment show(FragmentActivity activity, String message) {
        ProgressFragment fragment = new ProgressFragment();
        Bundle args = new Bundle();
        args.putString("message", message);
        fragment.setArguments(args);
        // Back and outside taps cannot close it, so the caller must dismiss the returned fragment;
        // HistoryActivity does this with dismissAllowingStateLoss in onPostExecute.
        fragment.setCancelable(false);
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "progress").commitAllowingStateLoss();
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(getArguments().getString("message"));
        dialog.setIndeterminate(true);
        return dialog;
    }
}
