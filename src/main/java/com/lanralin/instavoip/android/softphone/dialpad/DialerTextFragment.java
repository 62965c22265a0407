/*
 * Builds the dial pad screen in one of two modes, chosen from the creation arguments or the saved
 * state. In dialer mode the keys compose a number, a shared contact-suggestion list is filtered as
 * the number changes, and a floating button places the call. In DTMF mode, used during a call, the
 * keys report press and release to the superclass and the bottom buttons hang up or leave the pad.
 * onCreateView wires the views and listeners, onPause stores the dialed text, and onResume writes
 * it back before filtering again. The calling method is saved as the "calltype.enable" preference
 * from a popup and read by updateCallType to pick the call button icon.
 */
package com.lanralin.instavoip.android.softphone.dialpad;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuPopupHelper;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.govoip1.R;
import com.lanralin.instavoip.android.softphone.AndroidSoftphone;
import com.lanralin.instavoip.android.softphone.MainActivityTabbed;
import com.lanralin.instavoip.android.softphone.base.BackPressed;
import com.lanralin.instavoip.android.softphone.events.CallStatusEvent;
import com.lanralin.instavoip.android.softphone.events.ui.CallHangupUIEvent;
import com.lanralin.instavoip.android.softphone.service.IVService;
import com.lanralin.snapmobileandroid.objects.AutocompleteDialogNumber;
import com.lanralin.snapmobileandroid.objects.Contact;
import com.lanralin.snapmobileandroid.objects.PhoneContact;
import com.lanralin.snapmobileandroid.objects.ServerContact;
import com.lanralin.snapmobileandroid.utilities.AppConstants;
import com.lanralin.snapmobileandroid.utilities.adapters.AutocompleteNumberAdapter;
import com.lanralin.snapmobileandroid.utilities.adapters.CallAutocompleteAdapter;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

/**
 * This class is responsible for creating a fragment for the app's dial pad feature.
 */

public class DialerTextFragment extends DialerFragment implements View.OnClickListener, View.OnTouchListener, BackPressed {

    public static final String TAG = "DialerTextFragment";
    /**
     * Static, so one adapter is shared by every instance and outlives any single view. It holds
     * server contacts first, then phone contacts. onDestroy sets it to null, so the next view
     * built rebuilds it from the current contact lists.
     */
    private static CallAutocompleteAdapter contactAdapter;
    //Text in the dialer, kept across pause and resume.
    private String textInDialer = "";
    /**
     * Clears the whole number, then filters again so the empty placeholder replaces the list.
     * Returning true consumes the long press, so no ordinary click on the back key follows it.
     */
    View.OnLongClickListener backLongClick = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            DialerFragment.dialView.setText("");
            updateContactAdapter();
            return true;
        }
    };
    /**
     * The twelve keypad keys and the back key. In DTMF mode the twelve keys get touch listeners;
     * in dialer mode all thirteen get click listeners.
     */
    private DialpadButton dial_0;
    private DialpadButton dial_1;
    private DialpadButton dial_2;
    private DialpadButton dial_3;
    private DialpadButton dial_4;
    private DialpadButton dial_5;
    private DialpadButton dial_6;
    private DialpadButton dial_7;
    private DialpadButton dial_8;
    private DialpadButton dial_9;
    private DialpadButton dial_star;
    private DialpadButton dial_hash;
    private DialpadButton dial_back;
    /**
     * Opens the calling-method popup. onCreateView hides it during a call or when
     * MainActivityTabbed.mobileNumber is null.
     */
    private DialpadButton callingTypeButton;
    private FloatingActionButton callButton;
    private LinearLayout row_actions;
    private LinearLayout row_actions_incall;
    private RelativeLayout row_header_info;
    /**
     * updateContactAdapter switches between this list and the placeholder below. Tapping the
     * placeholder sends the activity a back press.
     */
    private ListView contactSuggestions;
    private View contactSuggestionsEmpty;

    //Use this when creating a new instance of the class.
    public static DialerTextFragment newInstance(boolean DTMFOnly, boolean transferCall, int transferLineID, int lineID) {
        DialerTextFragment fragment = new DialerTextFragment();
        Bundle args = new Bundle();
        args.putBoolean("DialerFragment_Key_DTMFOnly", DTMFOnly);
        args.putBoolean("DialerFragment_Key_Transfer_Call", transferCall);
        args.putInt("DialerFragment_Key_Transfer_LineID", transferLineID);
        args.putInt("DialerFragment_Key_LineID", lineID);

        // Arguments survive recreation of the fragment, but onCreateView reads them only when
        // there is no saved state.
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onDestroy() {
        // The shared adapter was built with an activity as its context. Clearing it before super
        // makes the next fragment build a new one with fresh contact lists.
        contactAdapter = null;
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The dial field is an EditText, so the system keyboard is kept hidden; digits come from
        // the pad.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // The casts fail if the host is not a MainActivityTabbed, and the action bar may be
        // missing. Any exception is only logged, and the layout setup goes on.
        try {
            ((MainActivityTabbed) getActivity()).checkMobile();
            ((MainActivityTabbed) getActivity()).getSupportActionBar().hide();
        } catch (Exception e) {
            Log.e(TAG, "Error hiding action bar.");
        }

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View dialerView = inflater.inflate(R.layout.dialpad_text_layout, container, false);
        // currentView is inherited, and the later lookups for the header and the list go through
        // it.
        currentView = dialerView;
        dial_0 = (DialpadButton) dialerView.findViewById(R.id.dialpadButton_dtmf_0);
        dial_1 = (DialpadButton) dialerView.findViewById(R.id.dialpadButton_dtmf_1);
        dial_2 = (DialpadButton) dialerView.findViewById(R.id.dialpadButton_dtmf_2);
        dial_3 = (DialpadButton) dialerView.findViewById(R.id.dialpadButton_dtmf_3);
        dial_4 = (DialpadButton) dialerView.findViewById(R.id.dialpadButton_dtmf_4);
        dial_5 = (DialpadButton) dialerView.findViewById(R.id.dialpadButton_dtmf_5);
        dial_6 = (DialpadButton) dialerView.findViewById(R.id.dialpadButton_dtmf_6);
        dial_7 = (DialpadButton) dialerView.findViewById(R.id.dialpadButton_dtmf_7);
        dial_8 = (DialpadButton) dialerView.findViewById(R.id.dialpadButton_dtmf_8);
        dial_9 = (DialpadButton) dialerView.findViewById(R.id.dialpadButton_dtmf_9);
        dial_star = (DialpadButton) dialerView.findViewById(R.id.dialpadButton_dtmf_star);
        dial_hash = (DialpadButton) dialerView.findViewById(R.id.dialpadButton_dtmf_hash);
        dial_back = (DialpadButton) dialerView.findViewById(R.id.dialpadButton_dtmf_back);

        callButton = (FloatingActionButton) dialerView.findViewById(R.id.dialpad_floating_call_button);
        callingTypeButton = (DialpadButton) dialerView.findViewById(R.id.dialpad_select_calling_method);
        // Dims the method selector and the back key to 54% opacity.
        callingTypeButton.setAlpha(.54f);
        dial_back.setAlpha(.54f);

        PreferenceManager.getDefaultSharedPreferences(AndroidSoftphone.androidSoftphone);

        // Builds a new popup on each tap, so the menu title and the icon alpha are set again every
        // time.
        callingTypeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(getActivity(), callingTypeButton);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.dialer_calling_type_menu, popup.getMenu());
                // 222 of 255 makes each menu icon nearly opaque.
                for (int i = 0; i < popup.getMenu().size(); i++) {
                    popup.getMenu().getItem(i).getIcon().setAlpha(222);
                }
                // The app-call entry is retitled with the app's name from resources.
                popup.getMenu().findItem(R.id.call_type_app).setTitle("Call with " + getString(R.string.app_name));
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Each choice writes an int under "calltype.enable". An unknown item id
                        // falls back to SIP, the same default updateCallType uses when the key is
                        // unset.
                        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getActivity());
                        switch (item.getItemId()) {
                            case R.id.call_type_app:
                                SP.edit().putInt("calltype.enable", AppConstants.CALL_TYPE_SIP).apply();
                                break;
                            case R.id.call_type_phone:
                                SP.edit().putInt("calltype.enable", AppConstants.CALL_TYPE_CELL).apply();
                                break;
                            case R.id.call_type_ask:
                                SP.edit().putInt("calltype.enable", AppConstants.CALL_TYPE_PROMPT).apply();
                                break;
                            default:
                                SP.edit().putInt("calltype.enable", AppConstants.CALL_TYPE_SIP).apply();
                                break;
                        }
                        // Refreshes the call button icon at once, so it matches the new choice.
                        updateCallType();
                        return true;
                    }
                });
                // The menu is shown through MenuPopupHelper with icons forced visible. The
                // PopupMenu itself is never shown; only its menu and its click listener are used.
                MenuPopupHelper menuHelper = new MenuPopupHelper(getContext(), (MenuBuilder) popup.getMenu(), callingTypeButton);
                menuHelper.setForceShowIcon(true);
                menuHelper.show();
            }
        });

        // During a call, or with no known mobile number, there is no choice to offer, so the
        // selector is removed from the layout.
        if (onCall() || MainActivityTabbed.mobileNumber == null) {
            callingTypeButton.setVisibility(View.GONE);
        } else {
            callingTypeButton.setVisibility(View.VISIBLE);
        }

        // callButton was found earlier, so this sets the initial icon from the stored preference.
        updateCallType();


        row_header = (LinearLayout) dialerView.findViewById(R.id.dialpad_header_layout);
        row_actions = (LinearLayout) dialerView.findViewById(R.id.dialpad_actions_row);
        row_actions_incall = (LinearLayout) dialerView.findViewById(R.id.dialpad_actions_incall_row);
        row_header_info = (RelativeLayout) dialerView.findViewById(R.id.dialpad_header_info_layout);

        // These inherited fields hold the in-call bottom buttons; only DTMF mode below gives them
        // listeners here.
        buttonEndCall = (FloatingActionButton) dialerView.findViewById(R.id.call_bottom_left_button);
        buttonCloseDialPad = (FloatingActionButton) dialerView.findViewById(R.id.call_bottom_right_button);
        buttonReturnToCall = (Button) dialerView.findViewById(R.id.call_bottom_return_to_call_button);
        rightButtonLayout = (RelativeLayout) dialerView.findViewById(R.id.call_bottom_right_layout);

        // dialView is the superclass's field, also reached statically as DialerFragment.dialView
        // by backLongClick, so every view creation points it at the newest field. The field starts
        // empty; onResume puts the saved text back.
        dialView = (EditText) currentView.findViewById(R.id.dialpad_header_number);
        dialView.setText("");
        dialStatus = (TextView) currentView.findViewById(R.id.dialpad_header_status);
        dialAccount = (TextView) currentView.findViewById(R.id.dialpad_header_account);
        contactSuggestions = (ListView) currentView.findViewById(R.id.call_contact_suggestions);
        contactSuggestionsEmpty = currentView.findViewById(R.id.call_contact_suggestions_empty);
        contactSuggestionsEmpty.setOnClickListener(this);
        // Reuses the shared adapter if it survived. Otherwise it merges server contacts and phone
        // contacts into a new list, leaving the source lists untouched.
        if (contactAdapter == null) {
            ArrayList<Contact> data = new ArrayList<>(ServerContact.serverContacts);
            data.addAll(PhoneContact.myPhoneContacts);
            contactAdapter = new CallAutocompleteAdapter(getActivity(), data);
        }
        // An empty filter resets any query left over from an earlier view, so the full list is
        // shown.
        contactAdapter.getFilter().filter("");
        contactSuggestions.setAdapter(contactAdapter);
        // The tapped row position goes to contactClicked, which looks the contact up in the shared
        // adapter.
        contactSuggestions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                contactClicked(position);
            }
        });
        // Initial status text, shown until something else updates dialStatus.
        dialStatus.setText(R.string.account_status_not_configured);

        // A fresh creation takes the mode and line from the arguments. A recreation takes them
        // from the saved bundle, which also gives the last dialed number and the dial text;
        // missing text defaults to empty.
        if (savedInstanceState == null) {
            mDTMFOnly = getArguments().getBoolean("DialerFragment_Key_DTMFOnly");
            mLineID = getArguments().getInt("DialerFragment_Key_LineID");
        } else {
            mDTMFOnly = savedInstanceState.getBoolean("DialerFragment_Key_DTMFOnly");
            mLastDialed = savedInstanceState.getString("DialerFragment_Key_Last_Dialed_Number");
            mLineID = savedInstanceState.getInt("DialerFragment_Key_LineID");
            textInDialer = savedInstanceState.getString("DialerFragment_Key_Dialpad_Display", "");
        }

        // The DTMF pad shows no suggestions. The field is set to 72dp converted to pixels with the
        // display density; for example, at density 2.0 it is 144 px.
        if (mDTMFOnly) {
            currentView.findViewById(R.id.dialpad_header_layout).setVisibility(View.VISIBLE);
            currentView.findViewById(R.id.dialpad_call_contact_suggestions_layout).setVisibility(View.GONE);
            // DTMF page visible
            int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 72f, getResources().getDisplayMetrics());
            ((EditText) currentView.findViewById(R.id.dialpad_header_number)).setHeight(height);

            ((EditText) currentView.findViewById(R.id.dialpad_header_number)).setTextSize(36f);
            ((EditText) currentView.findViewById(R.id.dialpad_header_number)).setGravity(Gravity.CENTER);

            // Touch listeners instead of click listeners, so onTouch gets both the press and the
            // release of each key.
            dial_0.setOnTouchListener(this);
            dial_1.setOnTouchListener(this);
            dial_2.setOnTouchListener(this);
            dial_3.setOnTouchListener(this);
            dial_4.setOnTouchListener(this);
            dial_5.setOnTouchListener(this);
            dial_6.setOnTouchListener(this);
            dial_7.setOnTouchListener(this);
            dial_8.setOnTouchListener(this);
            dial_9.setOnTouchListener(this);
            dial_star.setOnTouchListener(this);
            dial_hash.setOnTouchListener(this);

            // The in-call action row replaces the normal one, and the back key and the account and
            // status lines are hidden.
            row_header_info.setVisibility(View.VISIBLE);
            row_actions.setVisibility(View.GONE);
            row_actions_incall.setVisibility(View.VISIBLE);
            dial_back.setVisibility(View.GONE);

            dialStatus.setVisibility(View.GONE);
            dialAccount.setVisibility(View.GONE);
            contactSuggestions.setVisibility(View.GONE);
            contactSuggestionsEmpty.setVisibility(View.GONE);

            // In this mode the right button shows a back arrow, but onClick routes it to
            // answerCall; the left button hangs up.
            buttonCloseDialPad.setImageResource(R.drawable.ic_arrow_back_white_36dp);
            buttonEndCall.setImageResource(R.drawable.ic_call_end_white_36dp);
            buttonCloseDialPad.setOnClickListener(this);
            buttonEndCall.setOnClickListener(this);

        } else {

            // Dialer visible
            currentView.findViewById(R.id.dialpad_header_layout).setVisibility(View.VISIBLE);
            // Dialer mode: keys report through onClick. 0 and # also get the superclass's
            // long-click handlers, and back clears the whole number on a long press.
            dial_0.setOnClickListener(this);
            dial_0.setOnLongClickListener(zeroLongClick);
            dial_1.setOnClickListener(this);
            dial_2.setOnClickListener(this);
            dial_3.setOnClickListener(this);
            dial_4.setOnClickListener(this);
            dial_5.setOnClickListener(this);
            dial_6.setOnClickListener(this);
            dial_7.setOnClickListener(this);
            dial_8.setOnClickListener(this);
            dial_9.setOnClickListener(this);
            dial_star.setOnClickListener(this);
            dial_hash.setOnClickListener(this);
            dial_hash.setOnLongClickListener(hashLongClick);
            // The call button is wired only in dialer mode.
            callButton.setOnClickListener(this);

            dial_back.setOnClickListener(this);
            dial_back.setOnLongClickListener(backLongClick);
        }

        return dialerView;
    }

    /**
     * Reads the preference with SIP as the default and maps it to an icon; an unknown value leaves
     * the icon as it was. Two overrides follow, in order: no mobile number gives the generic call
     * icon, then being on a call with a mobile number gives the SIP icon. Example: CELL stored, on
     * a call, with a mobile number, ends on the SIP icon. Before the view exists callButton is
     * null and nothing changes.
     */
    private void updateCallType() {
        int callType = PreferenceManager.getDefaultSharedPreferences(AndroidSoftphone.androidSoftphone).getInt("calltype.enable", AppConstants.CALL_TYPE_SIP);

        if (callButton != null) {
            switch (callType) {
                case AppConstants.CALL_TYPE_SIP: {
                    callButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_dialer_sip_white_36dp));
                    break;
                }
                case AppConstants.CALL_TYPE_CELL: {
                    callButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_phone_android_white_36dp));
                    break;
                }
                case AppConstants.CALL_TYPE_PROMPT: {
                    callButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_call_white_36dp));
                    break;
                }
                default:
                    break;
            }
            if (MainActivityTabbed.mobileNumber == null) {
                callButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_call_white_36dp));
            }

            if (onCall() && MainActivityTabbed.mobileNumber != null) {
                callButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_dialer_sip_white_36dp));
            }
        }
    }

    @Override
    public void onPause() {
        // onCreateView clears the field, so the text is kept here for onResume to restore.
        textInDialer = dialView.getText().toString();
        super.onPause();
    }

    @Override
    public void onResume() {
        // Any instance's onDestroy can null the static adapter, so it is rebuilt and bound to this
        // list if missing.
        super.onResume();
        if (contactAdapter == null) {
            ArrayList<Contact> data = new ArrayList<>(ServerContact.serverContacts);
            data.addAll(PhoneContact.myPhoneContacts);
            contactAdapter = new CallAutocompleteAdapter(getActivity(), data);
            contactSuggestions.setAdapter(contactAdapter);
        }
        // Puts the saved text back before filtering, so a recreated view filters on the restored
        // number.
        DialerFragment.setDialNumber(textInDialer);
        // Filters on the restored text and shows either the list or the placeholder.
        updateContactAdapter();
    }

    @Override
    public void onClick(View v) {

        // Each key goes to dtmfPressed, then the suggestions are filtered again so they follow the
        // number. The call button reports BUTTON_CALL before callPressed places the call.
        switch (v.getId()) {

            case R.id.dialpadButton_dtmf_back:
                dtmfPressed(DialPadEnums.BUTTON_BACK);
                updateContactAdapter();
                break;
            case R.id.dialpadButton_dtmf_1:
                dtmfPressed(DialPadEnums.BUTTON_1);
                updateContactAdapter();
                break;
            case R.id.dialpadButton_dtmf_2:
                dtmfPressed(DialPadEnums.BUTTON_2);
                updateContactAdapter();
                break;
            case R.id.dialpadButton_dtmf_3:
                dtmfPressed(DialPadEnums.BUTTON_3);
                updateContactAdapter();
                break;
            case R.id.dialpadButton_dtmf_4:
                dtmfPressed(DialPadEnums.BUTTON_4);
                updateContactAdapter();
                break;
            case R.id.dialpadButton_dtmf_5:
                dtmfPressed(DialPadEnums.BUTTON_5);
                updateContactAdapter();
                break;
            case R.id.dialpadButton_dtmf_6:
                dtmfPressed(DialPadEnums.BUTTON_6);
                updateContactAdapter();
                break;
            case R.id.dialpadButton_dtmf_7:
                dtmfPressed(DialPadEnums.BUTTON_7);
                updateContactAdapter();
                break;
            case R.id.dialpadButton_dtmf_8:
                dtmfPressed(DialPadEnums.BUTTON_8);
                updateContactAdapter();
                break;
            case R.id.dialpadButton_dtmf_9:
                dtmfPressed(DialPadEnums.BUTTON_9);
                updateContactAdapter();
                break;
            case R.id.dialpadButton_dtmf_star:
                dtmfPressed(DialPadEnums.BUTTON_STAR);
                updateContactAdapter();
                break;
            case R.id.dialpadButton_dtmf_0:
                dtmfPressed(DialPadEnums.BUTTON_0);
                updateContactAdapter();
                break;
            case R.id.dialpadButton_dtmf_hash:
                dtmfPressed(DialPadEnums.BUTTON_HASH);
                updateContactAdapter();
                break;
            case R.id.dialpad_floating_call_button:
                dtmfPressed(DialPadEnums.BUTTON_CALL);
                callPressed();
                break;

            case R.id.call_bottom_left_button:
                // Hangup is not done here: an event carrying this pad's line ID is posted on the
                // default EventBus for its subscribers.
                EventBus.getDefault().post(new CallHangupUIEvent(mLineID));
                break;
            case R.id.call_bottom_right_button:
                // The right button, which shows the back arrow in DTMF mode, calls the inherited
                // answerCall.
                answerCall();
                break;
            case R.id.call_contact_suggestions_empty: {
                // Tapping the empty placeholder acts as a back press on the activity.
                getActivity().onBackPressed();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Does nothing while the adapter is null. Otherwise it filters on the current text: empty text
     * shows the placeholder, and any other text shows the list. INVISIBLE is used instead of GONE,
     * so the hidden view still takes its space in the layout.
     */
    private void updateContactAdapter() {
        if (contactAdapter != null) {
            String number = dialView.getText().toString();
            contactAdapter.getFilter().filter(number);
            if (number.length() == 0) {
                if (contactSuggestions != null) {
                    contactSuggestions.setVisibility(View.INVISIBLE);
                    contactSuggestionsEmpty.setVisibility(View.VISIBLE);
                }
            } else {
                if (contactSuggestions != null) {
                    contactSuggestions.setVisibility(View.VISIBLE);
                    contactSuggestionsEmpty.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // NOTE: We only handle the press and release here.
        //       Clicks are handled above.
        boolean down = false;
        // Only ACTION_DOWN and ACTION_UP are acted on; moves and cancels fall through.
        boolean up = false;
        if (event.getAction() == MotionEvent.ACTION_DOWN)
            down = true;
        if (event.getAction() == MotionEvent.ACTION_UP)
            up = true;
        if (down || up) {

            switch (v.getId()) {

                case R.id.dialpadButton_dtmf_1:
                    // down is true for a press and false for a release, so the superclass gets
                    // both edges of each key.
                    dtmfPressed(DialPadEnums.BUTTON_1, down);
                    break;
                case R.id.dialpadButton_dtmf_2:
                    dtmfPressed(DialPadEnums.BUTTON_2, down);
                    break;
                case R.id.dialpadButton_dtmf_3:
                    dtmfPressed(DialPadEnums.BUTTON_3, down);
                    break;
                case R.id.dialpadButton_dtmf_4:
                    dtmfPressed(DialPadEnums.BUTTON_4, down);
                    break;
                case R.id.dialpadButton_dtmf_5:
                    dtmfPressed(DialPadEnums.BUTTON_5, down);
                    break;
                case R.id.dialpadButton_dtmf_6:
                    dtmfPressed(DialPadEnums.BUTTON_6, down);
                    break;
                case R.id.dialpadButton_dtmf_7:
                    dtmfPressed(DialPadEnums.BUTTON_7, down);
                    break;
                case R.id.dialpadButton_dtmf_8:
                    dtmfPressed(DialPadEnums.BUTTON_8, down);
                    break;
                case R.id.dialpadButton_dtmf_9:
                    dtmfPressed(DialPadEnums.BUTTON_9, down);
                    break;
                case R.id.dialpadButton_dtmf_star:
                    dtmfPressed(DialPadEnums.BUTTON_STAR, down);
                    break;
                case R.id.dialpadButton_dtmf_0:
                    dtmfPressed(DialPadEnums.BUTTON_0, down);
                    break;
                case R.id.dialpadButton_dtmf_hash:
                    dtmfPressed(DialPadEnums.BUTTON_HASH, down);
                    break;

                default:
                    break;
            }

            // Calls performClick, as a touch listener should, so that click handling and
            // accessibility still see the tap.
            v.performClick();
        }

        // Returning false leaves the event unconsumed, so the button still runs its own touch
        // handling, such as its pressed state.
        return false;
    }

    /**
     * Empty, so this fragment takes no action of its own on back.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Collects the contact's numbers that are not empty strings, in this order: extension, work,
     * home, cell. Extension and work share the briefcase icon.
     */
    public void contactClicked(int position) {
        Contact temp = contactAdapter.getItem(position);
        ArrayList<AutocompleteDialogNumber> numbers = new ArrayList<>();
        if (!"".equals(temp.getExtension())) {
            numbers.add(new AutocompleteDialogNumber(temp.getExtension(), getResources().getDrawable(R.drawable.ic_work_black_24dp)));
        }
        if (!"".equals(temp.getWorkNumber())) {
            numbers.add(new AutocompleteDialogNumber(temp.getWorkNumber(), getResources().getDrawable(R.drawable.ic_work_black_24dp)));
        }
        if (!"".equals(temp.getHomeNumber())) {
            numbers.add(new AutocompleteDialogNumber(temp.getHomeNumber(), getResources().getDrawable(R.drawable.ic_home_black_24dp)));
        }
        if (!"".equals(temp.getCellNumber())) {
            numbers.add(new AutocompleteDialogNumber(temp.getCellNumber(), getResources().getDrawable(R.drawable.ic_call_black_24dp)));
        }
        // With two or more numbers, a cancelable dialog lists them. Picking one calls it through
        // the activity and closes the dialog.
        if (numbers.size() > 1) {
            final Dialog dialog = new Dialog(getActivity());
            dialog.setTitle(R.string.autocomplete_dialog_title);
            dialog.setContentView(R.layout.dialog_call_autocomplete);
            ListView lv = (ListView) dialog.findViewById(R.id.lv);
            AutocompleteNumberAdapter adapter = new AutocompleteNumberAdapter(getActivity(), numbers);
            lv.setAdapter(adapter);
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    String number = ((AutocompleteDialogNumber) parent.getItemAtPosition(position)).getNumber();
                    ((MainActivityTabbed) getActivity()).callNumber(number);
                    dialog.dismiss();
                }
            });
            dialog.setCancelable(true);
            dialog.show();
        } else if (numbers.size() == 1) {
            String number = numbers.get(0).getNumber();
            ((MainActivityTabbed) getActivity()).callNumber(number);
        }
    }

    /**
     * True only when the last foreground call status is ringback, outgoing, incoming or active. A
     * null status gives false, and so does a NullPointerException, for example when the service or
     * its manager is not yet available.
     */
    public boolean onCall() {
        try {
            CallStatusEvent.CallStatus cs = IVService.getInstavoipMgr().getLastForegoundCallStatusEvent();
            if (cs != null) {
                return cs == CallStatusEvent.CallStatus.OUTGOING_RINGBACK || cs == CallStatusEvent.CallStatus.OUTGOING || cs == CallStatusEvent.CallStatus.INCOMING || cs == CallStatusEvent.CallStatus.ACTIVE;
            }
        } catch (NullPointerException ignored) {
        }
        return false;
    }
}
