/*
 * A form fragment that either creates a contact or edits one, chosen by the "Contact Position"
 * argument. A value above -1 indexes into ContactFragment.serverAdapter's data. Any other value
 * means add mode, where fields may be prefilled from the "number" or "CallHistory Position"
 * arguments. onCreate must resolve contact before onCreateView reads it. Text watchers raise the
 * static addingOrEditing flag, and submit clears it. Submit then runs a create, update or delete
 * task on ServerContact, hides the keyboard, navigates back and resyncs call-history names.
 */
package com.lanralin.snapmobileandroid.fragments.tabs;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.lanralin.instavoip.android.softphone.AndroidSoftphone;
import com.lanralin.instavoip.android.softphone.MainActivityTabbed;
import com.lanralin.snapmobileandroid.R;
import com.lanralin.snapmobileandroid.fragments.TabFragment;
import com.lanralin.snapmobileandroid.objects.Contact;
import com.lanralin.snapmobileandroid.objects.ServerContact;

import java.util.ArrayList;
import java.util.Collections;

public class AddEditContactFragment extends Fragment {
    public static final String TAG = "AddEditContactFragment";
    private EditText firstName;
    private EditText lastName;
    private EditText workNumber;
    private EditText cellNumber;
    private EditText homeNumber;
    private EditText email;
    private Contact contact;
    /**
     * Static, so it is shared by every instance and readable from other classes. Watchers set it
     * to true on any edit, and only submit sets it back to false.
     */
    public static boolean addingOrEditing = false;
    protected Tracker mTracker;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        mTracker = AndroidSoftphone.androidSoftphone.getDefaultTracker();

        // Bundle.getInt returns 0 when the key is absent, which would select edit mode for the
        // first entry, so callers pass -1 for add mode.
        final int contactPos = getArguments().getInt("Contact Position");

        if (contactPos > -1) {
            ((MainActivityTabbed) getActivity()).getSupportActionBar().setTitle(getActivity().getString(R.string.title_edit_contact));
            // The cast requires the adapter's entries to be Contact instances. In add mode contact
            // stays null, and submit relies on that null to choose the create branch.
            contact = (Contact) ContactFragment.serverAdapter.getData().get(contactPos);

        }


        // Collapses the search action in the shared tab menu; both checks guard against the menu
        // or the item not existing yet.
        if (TabFragment.menu != null && TabFragment.menu.findItem(R.id.action_bar_search) != null) {
            TabFragment.menu.findItem(R.id.action_bar_search).collapseActionView();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_add_edit_contact, container, false);
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();

        firstName = (EditText) rootView.findViewById(R.id.FirstNameEditText);
        lastName = (EditText) rootView.findViewById(R.id.LastNameEditText);
        workNumber = (EditText) rootView.findViewById(R.id.WorkNumberEditText);
        cellNumber = (EditText) rootView.findViewById(R.id.CellNumberEditText);
        homeNumber = (EditText) rootView.findViewById(R.id.HomeNumberEditText);
        email = (EditText) rootView.findViewById(R.id.EmailEditText);
        final TextView extension = (TextView) rootView.findViewById(R.id.ExtensionSecondView);


        final int contactPos = getArguments().getInt("Contact Position");

        // Edit mode here depends on onCreate having already loaded contact for the same position;
        // without it the setText calls below would dereference null.
        if (contactPos > -1) {
            // Edit existing contact
            workNumber.setText(contact.getWorkNumber());
            cellNumber.setText(contact.getCellNumber());
            homeNumber.setText(contact.getHomeNumber());
            // Only the first address in the email list is shown; an empty list leaves the field
            // blank.
            if (contact.email.size() >= 1) {
                email.setText(contact.email.get(0));
            }
            firstName.setText(contact.getFirstName());
            lastName.setText(contact.getLastName());

            // First and last name become read-only whenever the contact's presence is anything
            // other than ServerContact.NONE.
            if (contact.presence != ServerContact.NONE) {
                firstName.setEnabled(false);
                lastName.setEnabled(false);
            }


            // The extension row stays hidden unless the contact has a non-empty extension, and it
            // is shown read-only.
            if (!contact.getExtension().equals("")) {
                rootView.findViewById(R.id.ExtensionTextView).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.add_edit_contact_extension_layout).setVisibility(View.VISIBLE);
                extension.setVisibility(View.VISIBLE);
                extension.setText(contact.getExtension());
                extension.setEnabled(false);
            }

        } else {
            //adding new Contact
            ((MainActivityTabbed) getActivity()).getSupportActionBar().setTitle(getActivity().getString(R.string.title_add_contact));
            // A "number" argument prefills the work number field.
            if (getArguments().getString("number") != null) {
                String number = getArguments().getString("number");
                workNumber.setText(number);
            }
            String callHistoryNumber = getArguments().getString("CallHistory Position");
            if (callHistoryNumber != null) {
                // Keep only digits, * and #
                callHistoryNumber = callHistoryNumber.replaceAll("[^0-9*#]+", "");
                cellNumber.setText(callHistoryNumber);
            }
        }


        // Mark the form as being edited once the user changes any field
        firstName.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // These six watchers are registered only after the prefill above, so loading existing
            // values never sets the flag; only later user edits do.
            public void afterTextChanged(Editable s) {
                    addingOrEditing = true;
            }
        });

        lastName.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                addingOrEditing = true;
            }
        });

        workNumber.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                addingOrEditing = true;
            }
        });

        cellNumber.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                addingOrEditing = true;
            }
        });

        homeNumber.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                addingOrEditing = true;
            }
        });

        email.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                addingOrEditing = true;
            }
        });

        return rootView;
    }


    /**
     * Save the contact's information or add a new contact.
     */
    public void submit() {
        Log.d(TAG, "Tried to submit....");
        // Cleared before saving, so leaving through submit is not treated as an unsaved edit.
        addingOrEditing = false;
        if (contact == null) {


            //if contact is null -> add new contact
            contact = new ServerContact(firstName.getText().toString(), lastName.getText().toString(), workNumber.getText().toString(), cellNumber.getText().toString(), homeNumber.getText().toString(), "", "", email.getText().toString(), "", "");
            // The new contact joins the shared static list, which is re-sorted with
            // Collections.sort, so ServerContact must be Comparable. This happens before the
            // create task is started.
            ServerContact.serverContacts.add((ServerContact) contact);
            Collections.sort(ServerContact.serverContacts);
            // Analytics event recorded for an added contact; the edit branch sends "Edited"
            // instead.
            mTracker.send(new HitBuilders.EventBuilder().setCategory("Add/Edit Contact").setAction("Added").build());

            (new ServerContact.AddUpDelServerContact()).execute("create", contact, "notUpdating");




        } else {
            //else if contact already exists

            Contact oldContact = new ServerContact(contact);


            // The setters run after oldContact was built from contact, and oldContact is what the
            // delete task receives below.
            contact.setFirstName(firstName.getText().toString());
            contact.setLastName(lastName.getText().toString());
            contact.setHomeNumber(homeNumber.getText().toString());
            contact.setCellNumber(cellNumber.getText().toString());
            contact.setWorkNumber(workNumber.getText().toString());
            if (contact.email.size() >= 1) {
                contact.email.set(0, email.getText().toString());
            } else if (email.getText().toString().length() > 3) {
                ArrayList<String> primaryEmail = new ArrayList<>();
                primaryEmail.add(email.getText().toString());
                contact.email = primaryEmail;
            }
            // A contact with an extension gets an "update" task. Otherwise a "delete" task runs
            // with the old copy, the "isUpdating" marker and the edited contact.
            if (!contact.getExtension().equals("")) {
                (new ServerContact.AddUpDelServerContact()).execute("update", contact, "");
            } else {
                (new ServerContact.AddUpDelServerContact()).execute("delete", oldContact, "isUpdating", contact);
            }
            mTracker.send(new HitBuilders.EventBuilder().setCategory("Add/Edit Contact").setAction("Edited").build());



        }


        // getCurrentFocus returns null when no view has focus, and getWindowToken would then
        // throw, hence the check before hiding the keyboard.
        if (getActivity().getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);

        }

        // The form closes through back navigation, and then call-history entries resync their
        // contact names.
        getActivity().onBackPressed();
        CallHistoryFragment.syncContactNames(true);

    }


    /**
     * Define the menu that will be inflated.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // submit_menu supplies the action_bar_submit item handled in onOptionsItemSelected.
        inflater.inflate(R.menu.submit_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_bar_submit:
                submit();
                break;
        }
        // Returns false even after submit runs, so Android keeps processing the selection in other
        // handlers.
        return false;

    }
}
