package com.brarinex.slick.common;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * An indeterminate spinner dialog with an optional message and an optional cancel callback.
 */
public class ProgressDialogFragment extends DialogFragment {

    private Context context;
    private String message;
    private CancelCallback callback;


    /**
     * The system re-creates a shown dialog fragment with this constructor after a rotation or a
     * process restore.
     */
    public ProgressDialogFragment() {
    }

    public ProgressDialogFragment(Context context, String message, CancelCallback cancelCallbacks) {
        super();
        this.context = context;
        this.message = message;
        callback = cancelCallbacks;
    }

    /**
     * Called when the dialog is cancelled
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        // The callback may be null, in which case only the default cancel handling runs.
        if (callback != null) {
            callback.onProgressCancelled();
        }
        super.onCancel(dialog);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A re-created spinner belonged to the screen before it: nothing is left to hide it, so it goes.
        if (savedInstanceState != null)
            dismissAllowingStateLoss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog progress = new ProgressDialog(getActivity(), ProgressDialog.THEME_HOLO_LIGHT);
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        // Back presses and outside touches do not dismiss the spinner.
        progress.setCancelable(false);
        progress.setCanceledOnTouchOutside(false);
        progress.setIndeterminate(true);

        // With a null message the dialog shows only the spinner.
        if (message != null) {
            progress.setMessage(message);
        }

        return progress;
    }

    public interface CancelCallback {
        public void onProgressCancelled();
    }

}
