/*
 * Edits the signed-in user's name and e-mail. onCreateView fills the three fields from User, and
 * the toolbar's submit item calls submit(), which trims the input, hides the keyboard, shows a
 * blocking progress dialog and starts an AsyncTask. The task's background step sends a URL-encoded
 * subscriber update through SNAPApplication.getApiData and counts any 2xx status as success. Then
 * onPostExecute, on the UI thread, dismisses the dialog and either stores the values and leaves
 * the screen or shows a failure toast.
 */
package com.lanralin.snapmobileandroid.fragments.drawer;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.lanralin.instavoip.android.softphone.AndroidSoftphone;
import com.lanralin.instavoip.android.softphone.MainActivityTabbed;
import com.lanralin.snapmobileandroid.R;
import com.lanralin.snapmobileandroid.SNAPApplication;
import com.lanralin.snapmobileandroid.objects.User;
import com.lanralin.snapmobileandroid.utilities.MutableInteger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * The signed-in user's profile: first name, last name and e-mail, saved with subscriber/update.
 * User is changed, and the drawer header redrawn, only once the server has accepted the update.
 */
public class EditUserProfileFragment extends Fragment {
    public static final String TAG = "EditUserProfileFragment";

    protected Tracker mTracker;

    private EditText firstName;
    private EditText lastName;
    private EditText email;
    private ProgressDialog pd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called and the submit item never appears.
        setHasOptionsMenu(true);

        // Kept in a field because onPostExecute also uses it to send the "Updated" event.
        mTracker = AndroidSoftphone.androidSoftphone.getDefaultTracker();
        Log.i(TAG, "Setting screen name: User Profile");
        mTracker.setScreenName("User Profile Screen");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((MainActivityTabbed) getActivity()).getSupportActionBar().setTitle(getActivity().getString(R.string.title_user_profile));

        View view = inflater.inflate(R.layout.fragment_edit_user_profile, container, false);
        firstName = (EditText) view.findViewById(R.id.edit_user_profile_first_name);
        lastName = (EditText) view.findViewById(R.id.edit_user_profile_last_name);
        email = (EditText) view.findViewById(R.id.edit_user_profile_email);

        // User changes only after a successful save, so reopening the screen after a failed save
        // shows the old values.
        firstName.setText(User.getFirstName());
        lastName.setText(User.getLastName());
        email.setText(User.getEmailAddress());

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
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
        // Returns false for every item, submit included, so the click is never reported as
        // consumed.
        return false;
    }

    /**
     * Sends the three fields to the server and leaves the screen when it accepts them.
     */
    public void submit() {
        // Final so the task can capture them; the same trimmed strings are sent to the server and
        // later stored in User.
        final String newFirstName = firstName.getText().toString().trim();
        final String newLastName = lastName.getText().toString().trim();
        final String newEmail = email.getText().toString().trim();

        // getCurrentFocus is null when no view has focus, and then there is no window token to
        // hide the keyboard from.
        if (getActivity().getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }

        pd = new ProgressDialog(getActivity());
        pd.setMessage(getActivity().getString(R.string.updating_user_profile));
        pd.setIndeterminate(true);
        // Not cancelable, so the user cannot dismiss it and submit again while a request is
        // running.
        pd.setCancelable(false);
        pd.show();

        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                // Each value is URL-encoded as UTF-8, so "Ann Lee" is sent as "Ann+Lee" and "a&b"
                // as "a%26b", and no value can break the query into extra parameters.
                String addl = "object=subscriber&action=update&format=json" +
                        "&domain=" + encodeParam(User.getDomain()) +
                        "&user=" + encodeParam(User.getExtension()) +
                        "&first_name=" + encodeParam(newFirstName) +
                        "&last_name=" + encodeParam(newLastName) +
                        "&email=" + encodeParam(newEmail);
                // Starts at -1, so if getApiData throws before setting a status, the range check
                // below fails.
                MutableInteger response = new MutableInteger(-1);
                try {
                    SNAPApplication.getApiData(SNAPApplication.hostname + SNAPApplication.OAuth2URLPath, addl, response);
                } catch (Exception e) {
                    // A 2xx reply other than 200 has no stream to read and ends here, but the
                    // status is already set.
                    e.printStackTrace();
                }
                // Any status from 200 to 299 counts as success: 200 and 204 pass, while 302, 401
                // or the initial -1 fail.
                return response.value >= 200 && response.value < 300;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                // The user may have left the screen meanwhile.
                if (getActivity() == null) {
                    return;
                }
                if (pd != null && pd.isShowing()) {
                    pd.dismiss();
                }
                if (success) {
                    // Stored only here, after the server has accepted the update, so a failed
                    // request leaves the local profile unchanged.
                    User.setFirstName(newFirstName);
                    User.setLastName(newLastName);
                    User.setEmailAddress(newEmail);
                    mTracker.send(new HitBuilders.EventBuilder().setCategory("User Profile").setAction("Updated").build());
                    ((MainActivityTabbed) getActivity()).setupNavigationHeader();
                    Toast.makeText(getActivity(), getActivity().getString(R.string.user_profile_updated), Toast.LENGTH_SHORT).show();
                    // Leaves the screen only on success; on failure the screen stays with the
                    // user's entries, so they can submit again.
                    getActivity().onBackPressed();
                } else {
                    Toast.makeText(getActivity(), getActivity().getString(R.string.user_profile_update_failed), Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    /**
     * A null value is sent as an empty parameter, e.g. "user=". UTF-8 is a charset every Java
     * platform must support, so the catch is not expected to run.
     */
    private static String encodeParam(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
}
