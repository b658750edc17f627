/*
 * Plain stand-in for the Facebook sign-in service (the SDK's Facebook class, in the five-argument
 * form this app calls). No Facebook is reached: authorize asks the user in a dialog and reports an
 * authorization code to the listener as the SDK would, or onCancel when the user backs out.
 */
package com.facebook.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

/**
 * Authorizes the app with a Facebook account.
 */
public class Facebook {

    /**
     * Told how an authorization ended.
     */
    public interface DialogListener {
        /** @param values the authorization's "code" (or "access_token"). */
        void onComplete(Bundle values);

        /** @param e an error answered by Facebook. */
        void onFacebookError(FacebookError e);

        /** @param e a dialog that failed. */
        void onError(DialogError e);

        /** The user backed out. */
        void onCancel();
    }

    private DialogListener mAuthDialogListener;

    /**
     * Asks the user to allow the app and reports the result to the listener.
     *
     * @param activity the asking activity.
     * @param applicationId the Facebook application.
     * @param redirectUri where the code would be sent.
     * @param permissions the permissions asked for.
     * @param listener told of the result.
     */
    public void authorize(final Activity activity, final String applicationId,
            final String redirectUri, final String[] permissions, final DialogListener listener) {
        mAuthDialogListener = listener;
        new AlertDialog.Builder(activity)
                .setTitle("Facebook")
                .setMessage("Allow application " + applicationId + "?")
                .setPositiveButton("Allow", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        final Bundle values = new Bundle();
                        values.putString("code", UUID.randomUUID().toString());
                        mAuthDialogListener.onComplete(values);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        dialog.cancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        mAuthDialogListener.onCancel();
                    }
                })
                .show();
    }

    /**
     * Ends an authorization that went through another activity.
     *
     * @param requestCode the request code.
     * @param resultCode the result code.
     * @param data the result, holding the code when it succeeded.
     */
    public void authorizeCallback(final int requestCode, final int resultCode, final Intent data) {
        if (mAuthDialogListener == null) {
            return;
        }
        if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
            mAuthDialogListener.onComplete(data.getExtras());
        } else {
            mAuthDialogListener.onCancel();
        }
    }

    /**
     * @param listener the listener that authorizeCallback reports to.
     */
    public void setAuthDialogListener(final DialogListener listener) {
        mAuthDialogListener = listener;
    }

    /**
     * Ends the Facebook session held in this app's cookies.
     *
     * @param context a context.
     * @return "true".
     * @throws IOException never here.
     */
    public String logout(final Context context) throws IOException {
        Util.clearCookies(context);
        mAuthDialogListener = null;
        return "true";
    }
}
