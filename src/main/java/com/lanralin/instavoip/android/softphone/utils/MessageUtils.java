/*
 * Shows short-lived alert dialogs to the user and maps call and account error enums to string
 * resources. The three showMessageDialog overloads build a dialog from plain strings, from a
 * ShowUIMessageEvent, or from a title resource plus a typed error. Each one logs the message and
 * hands the created dialog to show. show displays the dialog and schedules it to dismiss itself
 * after DialogSelfDismissTimeout. getTypedMessageResourceID is public, so other code can resolve
 * error text without showing a dialog.
 */
package com.lanralin.instavoip.android.softphone.utils;

import android.app.AlertDialog;
import android.content.Context;

import com.govoip1.R;
import com.lanralin.instavoip.android.softphone.events.ShowUIMessageEvent;
import com.minovex.instavoip.callmgr.Account;
import com.minovex.instavoip.callmgr.Call;

import java.util.Timer;
import java.util.TimerTask;

public class MessageUtils {
    public static final String TAG = "MessageUtils";

    /**
     * Milliseconds: 5 * 1000 gives a five second lifetime for every dialog passed to show.
     */
    public static final Integer DialogSelfDismissTimeout = 5 * 1000;

    /**
     * Simple method to show a message to the user via an AlertDialog.
     */
    public static AlertDialog showMessageDialog(Context context, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(true);

        AppLog.d(TAG, "Message displayed to user, title: " + title + " message: " + message);

        AlertDialog ad = builder.create();

        MessageUtils.show(ad);

        return ad;
    }

    /**
     * Simple method to show a message to the user via an AlertDialog.
     */
    public static AlertDialog showMessageDialog(Context context, ShowUIMessageEvent event) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The event fills in the builder's content, and setCancelable(true) comes after it, so the
        // dialog stays cancelable whatever the event set.
        event.populateBuilder(builder);
        builder.setCancelable(true);

        AppLog.d(TAG, "Message displayed to user, title: " + event.getTitle(context) + " message: " + event.getMessage(context));

        AlertDialog ad = builder.create();

        MessageUtils.show(ad);

        return ad;
    }

    /**
     * Simple method to show a message to the user via an AlertDialog. This will
     * load the title from the given string resource identifier
     */
    public static <T> AlertDialog showMessageDialog(Context context, int title, Class<T> clazz, T typedMessage) {
        // The message is resolved before the builder is made; for example Call.Error.class with
        // TIMEOUT yields R.string.call_error_timeout.
        int typedMessageResourceID = getTypedMessageResourceID(clazz, typedMessage);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(typedMessageResourceID);

        // Resolves both resource ids to their text so the log shows what the user actually sees.
        AppLog.d(TAG, "Message displayed to user, title: " + context.getResources().getString(title) + " message: " + context.getResources().getString(typedMessageResourceID));

        AlertDialog ad = builder.create();

        MessageUtils.show(ad);

        return ad;
    }

    /**
     * Show the AlertDialog and set it to self-dismiss after a certain period of time, see DialogSelfDismissTimeout
     */
    private static void show(final AlertDialog dialog) {
        // Applied to every dialog regardless of which overload built it, so all dialogs can be
        // dismissed by a tap outside or the back key as well as by the timer.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.show();

        // Each call creates its own Timer; the task cancels that Timer after dismissing, so its
        // background thread ends after the single run.
        final Timer t = new Timer();
        t.schedule(
                new TimerTask() {
                    public void run() {
                        dialog.dismiss(); // when the task active then close the dialog
                        t.cancel(); // also stop the timer thread
                    }
                },
                DialogSelfDismissTimeout);
    }

    /**
     * Common interface for getting a typed message resource id for display in the app.
     */
    public static <T> int getTypedMessageResourceID(Class<T> clazz, T message) {
        // Stays 0 when clazz is neither Call.Error nor Account.Error, or when the value has no
        // case below.
        int returnMessage = 0;

        // The branch is chosen from the Class argument, not from the message object, and the
        // message is then cast to that enum type.
        if (Call.Error.class.isAssignableFrom(clazz)) {
            Call.Error e = (Call.Error) message;
            switch (e) {
                case MEMORY:
                    returnMessage = R.string.call_error_memory;
                    break;
                case AUTHENTICATION:
                    returnMessage = R.string.call_error_authentication;
                    break;
                case BAD_REQUEST:
                    returnMessage = R.string.call_error_bad_request;
                    break;
                case MEDIA_NEGOTIATION:
                    returnMessage = R.string.call_error_media_negotiation;
                    break;
                case NETWORK:
                    returnMessage = R.string.call_error_network;
                    break;
                case NO_ACCOUNT:
                    returnMessage = R.string.call_error_no_account;
                    break;
                case NO_CALL_CONTEXT:
                    returnMessage = R.string.call_error_no_call_context;
                    break;
                case NONE:
                    returnMessage = R.string.call_error_none;
                    break;
                case PEER_NOT_FOUND:
                    returnMessage = R.string.call_error_peer_not_found;
                    break;
                case PEER_REJECTED:
                    returnMessage = R.string.call_error_peer_rejected;
                    break;
                case PROTOCOL:
                    returnMessage = R.string.call_error_protocol;
                    break;
                case SERVER_FAILURE:
                    returnMessage = R.string.call_error_server_failure;
                    break;
                case SESSION_CREATE:
                    returnMessage = R.string.call_error_session_create;
                    break;
                case TIMEOUT:
                    returnMessage = R.string.call_error_timeout;
                    break;
            }
        } else if (Account.Error.class.isAssignableFrom(clazz)) {
            Account.Error e = (Account.Error) message;
            switch (e) {
                case CREATE_FAILURE:
                    returnMessage = R.string.account_error_create_failure;
                    break;
                case DEREGISTER_FAILURE:
                    returnMessage = R.string.account_error_deregister_failure;
                    break;
                case DESTROY_FAILURE:
                    returnMessage = R.string.account_error_destroy_failure;
                    break;
                case NONE:
                    returnMessage = R.string.account_error_none;
                    break;
                case PROTOCOL_ERROR:
                    returnMessage = R.string.account_error_protocol_error;
                    break;
                case PROXY_AUTH_FAILURE:
                    returnMessage = R.string.account_error_proxy_auth_failure;
                    break;
                case PROXY_ERROR:
                    returnMessage = R.string.account_error_proxy_error;
                    break;
                case PROXY_TIMEOUT:
                    returnMessage = R.string.account_error_proxy_timeout;
                    break;
                case REGISTER_FAILURE:
                    returnMessage = R.string.account_error_register_failure;
                    break;
                case RESTART_FAILURE:
                    returnMessage = R.string.account_error_restart_failure;
                    break;
            }
        }

        return returnMessage;
    }
}
