/*
 * Plain stand-in for the Facebook sign-in service (the SDK's Facebook class, in the five-argument
 * form this app calls). No Facebook is reached: authorize asks in a dialog for the Facebook account
 * to sign in with and reports an authorization code for it to the listener, URL-encoded as the
 * SDK gives it ("facebook:" and the account's email, which the API stand-in takes), or onCancel
 * when the user backs out.
 */
package com.facebook.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import java.io.IOException;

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
        final EditText account = new EditText(activity);
        account.setId(android.R.id.input);
        account.setHint("Email");
        account.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        // Shows a local dialog and reaches no server, whereas the SDK signs in through Facebook;
        // redirectUri and permissions go unused, and Allow reports a code made from the typed
        // email.
        new AlertDialog.Builder(activity)
                .setTitle("Facebook")
                .setMessage("Sign in to allow application " + applicationId + ".")
                .setView(account)
                .setPositiveButton("Allow", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        final Bundle values = new Bundle();
                        values.putString("code", Uri.encode("facebook:"
                                + account.getText().toString().trim()));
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
        // requestCode is ignored; the SDK acts only on the request code of the sign-in activity it
        // started, and reports error extras through onError or onFacebookError rather than
        // onCancel.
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
        // The SDK's logout also asks Facebook to expire the session, clears its access token and
        // returns the server's answer; here no request is made and "true" is fixed.
        Util.clearCookies(context);
        mAuthDialogListener = null;
        return "true";
    }
}
