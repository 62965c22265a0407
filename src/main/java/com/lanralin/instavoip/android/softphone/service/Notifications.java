/*
 * Keeps one ongoing notification, the one posted under IVService.fgServiceID, in step with the
 * default account's status and the foreground call. buildNotification must run first: it stores
 * the service, context, NotificationManager, PendingIntent and builder that every later handler
 * and rebuildNotification reuse. EventBus handlers change the shared fields for the text, the
 * icons and the badge number, then call updateAndNotify, which refreshes mBuilder and posts it
 * only while the default account is enabled in the database. The text comes from the stored string
 * when mNotificationText is 0 and that string is non-empty; otherwise mNotificationText is read as
 * a string resource id.
 */
package com.lanralin.instavoip.android.softphone.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.govoip1.R;
import com.lanralin.instavoip.android.softphone.MainActivityTabbed;
import com.lanralin.instavoip.android.softphone.db.DatabaseManager;
import com.lanralin.instavoip.android.softphone.events.AccountStatusChangeEvent;
import com.lanralin.instavoip.android.softphone.events.CallStatusEvent;
import com.lanralin.instavoip.android.softphone.events.NotificationUpdateNumber;
import com.lanralin.instavoip.android.softphone.events.ParticipantUpdatedEvent;
import com.lanralin.instavoip.android.softphone.events.ui.CallHoldUIEvent;
import com.lanralin.instavoip.android.softphone.exception.AccountNotEnabledException;
import com.lanralin.instavoip.android.softphone.exception.NoAccountsConfiguredException;
import com.lanralin.instavoip.android.softphone.utils.AppLog;
import com.minovex.instavoip.callmgr.Account;

import de.greenrobot.event.EventBus;

/**
 * A single-element enum, so one shared instance holds all notification state and is the object
 * registered on the default EventBus.
 */
public enum Notifications {

    INSTANCE;

    public static final String TAG = "Notifications";

    IVService mService = null;

    /**
     * String resource id for the text; 0 switches to string mode, where mNotificationTextString is
     * shown instead.
     */
    private int  mNotificationText       	= R.string.app_name;
    /**
     * Read only while mNotificationText is 0; a non-zero id takes priority even when this string
     * is still filled in.
     */
    private String mNotificationTextString 	= "";
    private int  mNotificationIconLarge  	= R.drawable.account_unregistered;
    private int  mNotificationIconSmall  	= R.drawable.notification_app_icon;
    private String mNotificationTarget = "minovex.instavoip.android.softphone.MainActivityTabbed";
    private Context mContext;
    private NotificationCompat.Builder mBuilder = null;
    private NotificationManager mNotificationManager = null;
    private PendingIntent pi;
    private Notification mNotification = null;
    private boolean activeAccount = false;
    /**
     * -1 means no badge number; only values of 0 or more reach setNumber.
     */
    private int mNotificationNumber = -1;

    /**
     * The last event for the default account, replayed when a call ends so the text returns to the
     * account state; null until such an event arrives.
     */
    AccountStatusChangeEvent mlastAccountStatus = null;

    Notifications() {
        AppLog.d(TAG, "Registering for events");
    }

    /**
     * The isRegistered check makes repeated calls from buildNotification and rebuildNotification
     * register the instance only once.
     */
    private static void register() {
        if (!EventBus.getDefault().isRegistered(INSTANCE)) EventBus.getDefault().register(Notifications.INSTANCE);
    }

    /**
     * After this, no events are handled until buildNotification or rebuildNotification registers
     * the instance again.
     */
    public static void cleanup() {
        EventBus.getDefault().unregister(Notifications.INSTANCE);
    }

    public Notification buildNotification(Intent intent, Context appContext, IVService service) {
        register();
        mService = service;
        mContext = appContext;

        mNotificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);

        Resources res = appContext.getResources();
        // Without a caller intent, tapping the notification brings the launcher activity of
        // MainActivityTabbed to the front.
        if (intent == null) {
            intent = new Intent(appContext, MainActivityTabbed.class);
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        }

        // In string mode the stored string is shown. Otherwise the text is read with getString, and
        // 0 is not a valid resource id, so fall back to the app name when no string is stored.
        int textId = (mNotificationText == 0) ? R.string.app_name : mNotificationText;
        String contentText = (mNotificationTextString.length() > 0 && mNotificationText == 0) ?
                mNotificationTextString : appContext.getResources().getString(textId);


        // Request code 1 with FLAG_UPDATE_CURRENT reuses the same PendingIntent and replaces its
        // extras each time; pi is kept for updateAndNotify.
        pi = PendingIntent.getActivity(appContext, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Make the notification ongoing
        // NOTE: the notification icon comes from mNotificationIconSmall
        mBuilder =  new NotificationCompat.Builder(appContext).setOngoing(true).setAutoCancel(false)

                .setContentTitle(appContext.getResources().getString(R.string.app_name))
                .setContentText(contentText)
                .setSmallIcon(mNotificationIconSmall)
                .setLargeIcon(BitmapFactory.decodeResource(res, mNotificationIconLarge))
                .setContentIntent(pi);

        // With the default -1 no number is shown.
        if (mNotificationNumber >= 0)
            mBuilder.setNumber(mNotificationNumber);

        // A known foreground call status overrides the account or stored text set above; with
        // null, that text stays.
        CallStatusEvent.CallStatus cs = mService.getInstavoipMgr().getLastForegoundCallStatusEvent();

        if (cs != null) {
            switch (cs) {
                case ACTIVE:
                    // Hold takes priority over the lines-in-use count, so a held call shows the
                    // hold text even when other lines are busy.
                    if (mService.getInstavoipMgr().isForegroundLineOnHold()) {
                        mBuilder.setContentText(mContext.getResources().getString(R.string.notification_on_hold));
                        mBuilder.setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.account_hold));
                    }
                    else {
                        // With more than one line in use, the generic multiple-calls text is shown
                        // without caller details.
                        if (mService.getInstavoipMgr().linesInUseCount() > 1)
                            mBuilder.setContentText(mContext.getResources().getString(R.string.notification_on_multiple_calls));
                        else
                            mBuilder.setContentText(mContext.getResources().getString(R.string.notification_on_call) + foregroundCallerInfo());

                        mBuilder.setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.account_registered));
                    }
                    break;
                case INCOMING:
                    mBuilder.setContentText(mContext.getResources().getString(R.string.notification_incoming_call) + foregroundCallerInfo());
                    mBuilder.setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.account_inbound));
                    break;
                case OUTGOING:
                case OUTGOING_RINGBACK:
                    mBuilder.setContentText(mContext.getResources().getString(R.string.notification_outgoing_call) + foregroundCallerInfo());
                    mBuilder.setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.account_outbound));
                    break;
                // TODO another status
            }
        }

        // Built but not posted here; mBuilder is kept so updateAndNotify can change and re-post
        // it.
        mNotification = mBuilder.build();

        return mNotification;
    }

    /**
     * Display string of the foreground line's main participant, or empty when there is none.
     */
    private String foregroundCallerInfo() {
        // A null manager or no main participant on the foreground line ends in the NPE below, so
        // the caller part becomes empty: the prefix for being on a call plus "" gives the prefix
        // alone.
        try {
            return mService.getInstavoipMgr().getMainParticipantOnForegroundLine().getDisplayString();
        } catch (NullPointerException npe) {
            npe.printStackTrace();
            return "";
        }
    }

    /**
     * Passing -1 builds the notification without a badge number.
     */
    public Notification rebuildNotification(Intent intent) {
        return rebuildNotification(intent, -1);
    }

    /**
     * Uses the context and service stored by the last buildNotification, so that must have run
     * first; the old notification is cancelled before the new one is built.
     */
    public Notification rebuildNotification(Intent intent, int appCount) {
        register();
        mNotificationNumber = appCount;

        mNotificationManager.cancel(IVService.fgServiceID);
        return buildNotification(intent, mContext, mService);
    }

    /**
     * Only events whose account ID equals the default account's SIP ID are stored and applied. If
     * the ID lookup throws, a CREATE_FAILURE event for the incoming account is applied and posted
     * instead, and sipIndex stays -1.
     */
    public void onEvent(AccountStatusChangeEvent event) {
        AppLog.d(TAG, "AccountStatusChangeEvent handled");
        int sipIndex = -1;
        try {
            sipIndex = DatabaseManager.getInstance().getSipIDForDefaultAccount();
        }catch (Exception e) {
            //Init an account failure event
            AccountStatusChangeEvent as = new AccountStatusChangeEvent(event.getAccountID(),
                    Account.Error.CREATE_FAILURE);
            //Just handle the event which will change the UI to error and show the notification
            accountStatusChange(as);
            updateAndNotify();
        }

        // Also skips a null event, which arrives when a call ends before any account event has
        // been stored.
        if (event != null && sipIndex == event.getAccountID()){
            mlastAccountStatus = event;
            accountStatusChange(event);
            updateAndNotify();
        }
    }

    /**
     * Hold changes on lines other than the foreground line are ignored; both branches switch to
     * string mode by setting mNotificationText to 0.
     */
    public void onEvent(CallHoldUIEvent event) {
        if (event.getLineID() == mService.getInstavoipMgr().getForegroundLineID()) {
            if (event.getHoldStatus()) {
                mNotificationIconLarge = R.drawable.account_hold;
                mNotificationIconSmall = R.drawable.notification_app_icon;
                mNotificationTextString = mContext.getResources().getString(R.string.notification_on_hold);
                mNotificationText = 0;
            }
            else {
                String callerInfo = foregroundCallerInfo();
                mNotificationIconLarge = R.drawable.account_registered;
                mNotificationIconSmall = R.drawable.notification_app_icon;
                mNotificationTextString = mContext.getResources().getString(R.string.notification_on_call) + callerInfo;
                mNotificationText = 0;
            }
            updateAndNotify();
        }
    }

    /**
     * Re-derives everything from the foreground line's status, so a changed participant display
     * string refreshes the caller part of the text.
     */
    public void onEvent(ParticipantUpdatedEvent event) {
        CallStatusEvent.CallStatus cs = mService.getInstavoipMgr().getLineStatus(mService.getInstavoipMgr().getForegroundLineID());
        setNotificationForCallStatus(cs);
    }

    /**
     * The new number is kept for later builds too, since buildNotification and updateAndNotify
     * both read mNotificationNumber.
     */
    public void onEvent(NotificationUpdateNumber event) {
        mNotificationNumber = event.getNumber();
        updateAndNotify();
    }

    public void setNotificationForCallStatus(CallStatusEvent.CallStatus status) {
        // Set before the switch so that statuses not listed below keep the registered icons.
        mNotificationIconLarge = R.drawable.account_registered;
        mNotificationIconSmall = R.drawable.notification_app_icon;
        String callerInfo = "";
        try {
            callerInfo = mService.getInstavoipMgr().getMainParticipantOnForegroundLine().getDisplayString();
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }
        // Call statuses write the text as a string because it joins a resource string with the
        // caller's display string.
        switch (status) {
            case ACTIVE:
                mNotificationIconLarge = R.drawable.account_registered;
                mNotificationIconSmall = R.drawable.notification_app_icon;
                if (mService.getInstavoipMgr().linesInUseCount() > 1)
                    mNotificationTextString = mContext.getResources().getString(R.string.notification_on_multiple_calls);
                else
                    mNotificationTextString = mContext.getResources().getString(R.string.notification_on_call) + callerInfo;
                mNotificationText = 0;
                break;
            case INCOMING:
                mNotificationIconLarge = R.drawable.account_inbound;
                mNotificationIconSmall = R.drawable.notification_app_icon;
                mNotificationTextString = mContext.getResources().getString(R.string.notification_incoming_call) + callerInfo;
                mNotificationText = 0;
                break;
            case OUTGOING:
            case OUTGOING_RINGBACK:
                mNotificationIconLarge = R.drawable.account_outbound;
                mNotificationIconSmall = R.drawable.notification_app_icon;
                mNotificationTextString = mContext.getResources().getString(R.string.notification_outgoing_call) + callerInfo;
                mNotificationText = 0;
                break;
            // Call-ending statuses replay the stored account event, so the account text comes
            // back; accountStatusChange applies it only when no line is in use.
            case NONE:
            case FAILED:
            case HANGUP:
            case IDLE:
                onEvent(mlastAccountStatus);
                break;
        }

        updateAndNotify();
    }

    public void onEvent(CallStatusEvent event) {
        setNotificationForCallStatus(event.getCallStatus());
    }

    /**
     * Sets a resource id rather than a string, which turns string mode off; the stale stored
     * string is then ignored.
     */
    private void accountStatusChange(AccountStatusChangeEvent event) {
        int lines = mService.getInstavoipMgr().linesInUseCount();
        // Ignore account status change events if call is active
        if (lines <= 0) {
            // An error takes priority over the status; IVUtils maps the Account.Error to a string
            // resource id.
            if (event.isError()) {
                mNotificationIconLarge = R.drawable.account_error;
                mNotificationIconSmall = R.drawable.notification_app_icon;
                Account.Error error = event.getError();
                mNotificationText = IVUtils.getResourceStringForAccountError(error);
            }
            else {
                Account.Status status = event.getStatus();
                switch(status) {
                    case CONFIGURED:
                        mNotificationText = R.string.account_status_configured;
                        mNotificationIconLarge = R.drawable.account_registered;
                        mNotificationIconSmall = R.drawable.notification_app_icon;
                        break;
                    case CONFIGURING:
                        mNotificationText = R.string.account_status_configuring;
                        mNotificationIconLarge = R.drawable.account_unregistered;
                        mNotificationIconSmall = R.drawable.notification_app_icon;
                        break;
                    case NOT_CONFIGURED:
                        mNotificationText = R.string.account_status_not_configured;
                        mNotificationIconLarge = R.drawable.account_unregistered;
                        mNotificationIconSmall = R.drawable.notification_app_icon;
                        break;
                    case P2P_REGISTERED:
                        mNotificationText = R.string.account_status_p2p_registered;
                        mNotificationIconLarge = R.drawable.account_registered;
                        mNotificationIconSmall = R.drawable.notification_app_icon;
                        break;
                    case PROXY_REGISTERED:
                        mNotificationText = R.string.account_status_registered;
                        mNotificationIconLarge = R.drawable.account_registered;
                        mNotificationIconSmall = R.drawable.notification_app_icon;
                        break;
                    case PROXY_REGISTERING:
                        mNotificationText = R.string.account_status_registering;
                        mNotificationIconLarge = R.drawable.account_unregistered;
                        mNotificationIconSmall = R.drawable.notification_app_icon;
                        break;
                    // Any status not listed shows the unknown text with the error icon.
                    default:
                        mNotificationText = R.string.account_status_unknown;
                        mNotificationIconLarge = R.drawable.account_error;
                        mNotificationIconSmall = R.drawable.notification_app_icon;
                        break;
                }
            }
        }
    }

    /**
     * Rewrites the builder from the current fields and re-posts it under the same ID, replacing
     * the shown notification rather than adding one.
     */
    private void updateAndNotify() {
        String notificationText =
                (mNotificationTextString.length() > 0 && mNotificationText == 0) ?
                        mNotificationTextString : mContext.getResources().getString(mNotificationText);
        mBuilder.setContentTitle(mContext.getResources().getString(R.string.app_name))
                .setContentText(notificationText)
                .setSmallIcon(mNotificationIconSmall)
                .setContentIntent(pi)
                .setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), mNotificationIconLarge));

        // Set number if present

        if (mNotificationNumber >= 0)
            mBuilder.setNumber(mNotificationNumber);

        // Read enabled property from the database for the default account
        try {
            // Both exceptions count as disabled, so updates are then kept in the builder but not
            // posted.
            activeAccount = DatabaseManager.getInstance().getDefaultAccount().isAccountEnabled();
        } catch (AccountNotEnabledException e) {
            activeAccount = false;
            Log.i(TAG, "Account not enabled", e);
        } catch (NoAccountsConfiguredException e) {
            activeAccount = false;
            Log.i(TAG, "No account configured", e);
        }

        // Only notify on updates if the default account is enabled in the database
        if (activeAccount){
            // Builds a fresh Notification from the updated builder each time; mNotification is not
            // updated here.
            mNotificationManager.notify(IVService.fgServiceID, mBuilder.build());
        }

    }

}
