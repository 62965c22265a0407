/*
 * Loads, pages, refreshes, forwards, updates and deletes the current user's voicemails through
 * SNAPApplication.getApiData, with AsyncTask subclasses whose query strings share object=audio
 * plus the user's domain and extension. GetVoicemailTask and RefreshVoicemailTask parse the
 * returned JSON object key by key and build a Voicemail from each entry. They then sort
 * VoicemailFragment's newVoicemails and savedVoicemails lists and ask the fragment to redraw.
 * State is shared through statics: newStart and savedStart hold the paging offsets, isGetting
 * marks a paged load in progress, and the reset methods cancel the fragment's task references
 * before clearing the lists.
 */
package com.lanralin.snapmobileandroid.objects;

import android.os.AsyncTask;
import android.util.Log;

import com.lanralin.instavoip.android.softphone.AndroidSoftphone;
import com.lanralin.snapmobileandroid.R;
import com.lanralin.snapmobileandroid.SNAPApplication;
import com.lanralin.snapmobileandroid.fragments.tabs.VoicemailFragment;
import com.lanralin.snapmobileandroid.utilities.AppConstants;
import com.lanralin.snapmobileandroid.utilities.MutableInteger;

import java.security.InvalidParameterException;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class VoicemailHelper {
    private static final String TAG = "VoicemailHelper";
    /**
     * Set to true at the start of GetVoicemailTask.doInBackground and back to false at the end of
     * its onPostExecute; RefreshVoicemailTask never touches it.
     */
    public static boolean isGetting;
    public static int numNew;
    public static int numSaved;
    public static int statusLineGet;
    public static int statusLineDelete;

    /**
     * Offsets for the next refresh-mode GetVoicemailTask of each type; after a full load of new
     * voicemails newStart is 30, so the next refresh sends start=30&limit=20.
     */
    static int newStart;
    static int savedStart;

    public static void resetVoicemailHelper() {
        // Cancel all the async tasks and then clear the lists and start over
        if (VoicemailFragment.getNewVoicemailsTask != null) {
            // Cancelling with true allows a running request to be interrupted, and AsyncTask then
            // calls onCancelled instead of onPostExecute, so a cancelled task does not add entries
            // to the lists cleared below.
            VoicemailFragment.getNewVoicemailsTask.cancel(true);
        }
        if (VoicemailFragment.getSavedVoicemailsTask != null) {
            VoicemailFragment.getSavedVoicemailsTask.cancel(true);
        }
        if (VoicemailFragment.refreshNewVoicemailsTask != null) {
            VoicemailFragment.refreshNewVoicemailsTask.cancel(true);
        }
        if (VoicemailFragment.refreshSavedVoicemailsTask != null) {
            VoicemailFragment.refreshSavedVoicemailsTask.cancel(true);
        }

        VoicemailFragment.newVoicemails.clear();
        VoicemailFragment.savedVoicemails.clear();
        numSaved = 0;
        numNew = 0;
        // The full reset notifies through onUpdateCleanup, while the single-list resets below call
        // onUpdate(true).
        VoicemailFragment.onUpdateCleanup();
    }

    /**
     * Resets only the new list and its two tasks, leaving the saved list, its tasks and both
     * paging offsets as they are.
     */
    public static void resetNewVoicemail() {
        if (VoicemailFragment.getNewVoicemailsTask != null) {
            VoicemailFragment.getNewVoicemailsTask.cancel(true);
        }
        if (VoicemailFragment.refreshNewVoicemailsTask != null) {
            VoicemailFragment.refreshNewVoicemailsTask.cancel(true);
        }
        numNew = 0;
        VoicemailFragment.newVoicemails.clear();
        VoicemailFragment.onUpdate(true);
    }

    /**
     * Mirrors resetNewVoicemail for the saved list, and also passes true to onUpdate.
     */
    public static void resetSavedVoicemail() {
        if (VoicemailFragment.getSavedVoicemailsTask != null) {
            VoicemailFragment.getSavedVoicemailsTask.cancel(true);
        }
        if (VoicemailFragment.refreshSavedVoicemailsTask != null) {
            VoicemailFragment.refreshSavedVoicemailsTask.cancel(true);
        }
        numSaved = 0;
        VoicemailFragment.savedVoicemails.clear();
        VoicemailFragment.onUpdate(true);
    }

    /**
     * Async class to retrieve voicemails.
     */
    public static class GetVoicemailTask extends AsyncTask<Object, Void, JSONObject> {
        /**
         * Set in doInBackground and read in onPostExecute, which AsyncTask runs afterwards on the
         * UI thread.
         */
        boolean newVoicemail;
        String type;
        boolean isRefresh;

        /**
         * Reads params[1] as the voicemail type, such as AppConstants.VOICEMAIL_NEW, and params[2]
         * as the refresh flag; params[0] is not read. A full load zeroes the matching offset and
         * asks for 30 entries without a start, while a refresh asks for 20 from the stored offset.
         */
        @Override
        protected JSONObject doInBackground(Object... params) throws InvalidParameterException {
            isGetting = true;

            // Get type of voicemail and limit
            type = (String) params[1];
            newVoicemail = type.equals(AppConstants.VOICEMAIL_NEW);
            // Only the exact lowercase string "true" selects a refresh; any other value, including
            // "TRUE", means a full load.
            isRefresh = ((String) params[2]).contentEquals("true");

            JSONObject jobject = null;
            String addl = "object=audio&action=read&format=json";
            addl += "&type=" + type;
            addl += "&domain=" + User.getDomain();
            addl += "&user=" + User.getExtension();
            if (isRefresh) {
                if (newVoicemail) {
                    addl += "&start=" + Integer.toString(newStart);
                } else {
                    addl += "&start=" + Integer.toString(savedStart);
                }
                addl += "&limit=20";
            } else {
                if (newVoicemail) {
                    newStart = 0;
                } else {
                    savedStart = 0;
                }
                addl += "&limit=30";
            }
            try {
                // The holder is passed to getApiData, but its value is not read afterwards; only
                // the returned body is parsed.
                MutableInteger response = new MutableInteger(-1);
                String retValue = SNAPApplication.getApiData(User.user.getApiHostName(), addl, response);

                // A body that is not a JSON object, or any other failure, leaves jobject null, and
                // onPostExecute turns that into the no-more-voicemails path.
                jobject = new JSONObject(retValue);

            } catch (JSONException e) {
                Log.e(TAG, "No data read in getVoicemail task.");
                jobject = null;
            } catch (Exception e) {
                Log.e(TAG, "No data read in getVoicemail task.");
                e.printStackTrace();
            }
            return jobject;
        }

        @Override
        protected void onPostExecute(JSONObject jobject) {

            // Parse the json to get 20 more voicemails
            try {
                // On a null result, keys() throws NullPointerException, which the outer catch uses
                // to tell the fragment there are no more entries of this type.
                Iterator<?> keys = jobject.keys();
                boolean isAdded = false;
                boolean anyAdded = false;

                while( keys.hasNext() ) {
                    isAdded = false;
                    try {
                        String key = (String)keys.next();

                        JSONObject obj = jobject.getJSONObject(key);
                        // On a refresh page, parsing stops at the first key equal to the index of
                        // the last entry already in the matching list, so entries from that point
                        // on are not added again.
                        if (isRefresh) {
                            if (type.contentEquals(AppConstants.VOICEMAIL_NEW)) {
                                if (key.contentEquals(VoicemailFragment.newVoicemails.get(VoicemailFragment.newVoicemails.size()-1).index)) {
                                    break;
                                }
                            } else {
                                if (key.contentEquals(VoicemailFragment.savedVoicemails.get(VoicemailFragment.savedVoicemails.size()-1).index)) {
                                    break;
                                }
                            }
                        }
                        // Optional fields default to the empty string, but length and remotepath
                        // are read with getString. An entry lacking either throws JSONException
                        // and is skipped by the inner catch without ending the loop.
                        String fromName = "";
                        String fromUser = "";
                        String recordTime = "";
                        String transcription = "";

                        if (obj.has("FromName")) {
                            fromName = obj.getString("FromName");
                        }
                        if (obj.has("FromUser")) {
                            fromUser = obj.getString("FromUser");
                        }
                        if (obj.has("RecordTime")) {
                            recordTime = obj.getString("RecordTime");
                        }
                        if (obj.has("transcription")) {
                            transcription = obj.getString("transcription");
                        }

                        new Voicemail(fromName, recordTime, obj.getString("length"), obj.getString("remotepath"), fromUser, transcription, type, key, isRefresh);

                        isAdded = true;
                        // anyAdded drives the offset update below: a refresh page whose entries
                        // all failed, or that stopped at its first key, leaves the offset
                        // unchanged.
                        anyAdded = true;
                    } catch (JSONException jse) {
                        jse.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                // A full load moves the start from 0 to 30. Each refresh that added any entry
                // advances it by 20.
                if (isRefresh && anyAdded) {
                    if (newVoicemail) {
                        newStart += 20;
                    } else {
                        savedStart += 20;
                    }
                } else if (!isRefresh) {
                    if (newVoicemail) {
                        newStart += 30;
                    } else {
                        savedStart += 30;
                    }
                }
            } catch (NullPointerException e) {
                Log.i(TAG, "The object is null, do whatever to display 'no voicemails'");
                if (newVoicemail) {
                    VoicemailFragment.noMoreNewVoicemails();
                } else {
                    VoicemailFragment.noMoreSavedVoicemails();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Order the voicemails
            Collections.sort(VoicemailFragment.newVoicemails);
            // Both lists are sorted by Voicemail's natural ordering whichever type was loaded,
            // including after the null-result path.
            Collections.sort(VoicemailFragment.savedVoicemails);
            isGetting = false;
            // onUpdate receives true when the loaded type is AppConstants.VOICEMAIL_NEW.
            VoicemailFragment.onUpdate(type.contentEquals(AppConstants.VOICEMAIL_NEW));
            VoicemailFragment.onUpdate(type.contentEquals("vmail/saved"));
        }
    }

    /**
     * Async class to reload the new and saved voicemail lists.
     */
    public static class RefreshVoicemailTask extends AsyncTask<Object, Void, JSONObject> {
        boolean newVoicemail;
        String type;

        /**
         * Reads only params[1] as the type and sends no start or limit, so the server's default
         * page comes back; the paging offsets and isGetting are left alone.
         */
        @Override
        protected JSONObject doInBackground(Object... params) throws InvalidParameterException {
            type = (String) params[1];
            newVoicemail = type.equals(AppConstants.VOICEMAIL_NEW);

            JSONObject jobject = null;
            String addl = "object=audio&action=read&format=json";

            addl += "&type=" + type;
            addl += "&domain=" + User.getDomain();
            addl += "&user=" + User.getExtension();

            try {
                MutableInteger response = new MutableInteger(-1);
                String retValue = SNAPApplication.getApiData(User.user.getApiHostName(), addl, response);

                jobject = new JSONObject(retValue);

            } catch (Exception e) {
                // Any failure leaves jobject null, and onPostExecute then only asks for a redraw.
                e.printStackTrace();
            }
            return jobject;
        }

        @Override
        protected void onPostExecute(JSONObject jobject) {

            if (jobject == null) {
                VoicemailFragment.onUpdate(type.contentEquals(AppConstants.VOICEMAIL_NEW));
            } else {
                    // Parse the json to get voicemails
                try {
                    Iterator<?> keys = jobject.keys();

                    while (keys.hasNext()) {
                        try {
                            boolean duplicate = false;

                            String key = (String) keys.next();

                            JSONObject obj = jobject.getJSONObject(key);

                            String fromName = "";
                            String fromUser = "";
                            String recordTime = "";
                            String transcription = "";

                            // We need to check for null values.  If a key is missing then we need to set a default value.  It's best to do it this way
                            // instead of try catches.
                            if (obj.has("FromName")) {
                                fromName = obj.getString("FromName");
                            }
                            if (obj.has("FromUser")) {
                                fromUser = obj.getString("FromUser");
                            }
                            if (obj.has("RecordTime")) {
                                recordTime = obj.getString("RecordTime");
                            }
                            if (obj.has("transcription")) {
                                transcription = obj.getString("transcription");
                            }

                            // Duplicates are judged by equal recordTime and fromName, not by key:
                            // two entries with the same time and caller but different keys keep
                            // only the one already listed.
                            if (type.contentEquals(AppConstants.VOICEMAIL_NEW)) {
                                for (Voicemail v : VoicemailFragment.newVoicemails) {
                                    if (recordTime.equals(v.recordTime) && fromName.equals(v.fromName)) {
                                        duplicate = true;
                                        break;
                                    }
                                }
                            } else {
                                for (Voicemail v : VoicemailFragment.savedVoicemails) {
                                    if (recordTime.equals(v.recordTime) && fromName.equals(v.fromName)) {
                                        duplicate = true;
                                        break;
                                    }
                                }
                            }
                            if (!duplicate) {
                                // Each new entry passes true as the last argument, as a
                                // refresh-mode GetVoicemailTask does.
                                new Voicemail(fromName, recordTime, obj.getString("length"), obj.getString("remotepath"), fromUser, transcription, type, key, true);
                            }
                        } catch (JSONException jse) {
                            jse.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Order the voicemails
                if (newVoicemail) {
                    Collections.sort(VoicemailFragment.newVoicemails);
                    VoicemailFragment.onUpdate(type.contentEquals(AppConstants.VOICEMAIL_NEW));
                } else {
                    Collections.sort(VoicemailFragment.savedVoicemails);
                    VoicemailFragment.onUpdate(type.contentEquals("vmail/saved"));
                }
            }
        }
    }

    public static class ForwardVoicemailTask extends AsyncTask<Object, Void, Void> {
        String forwardTo = "";
        String type = "vmail/";
        String newVoicemail = "";
        Voicemail voicemail;

        /**
         * Expects params[0] as the Voicemail whose index is sent, params[1] as the forward target,
         * and params[2] as "new" for type vmail/new; any other string gives vmail/save, matching
         * the AppConstants type values. The response is ignored, and a failure prints a string
         * resource to System.err.
         */
        @Override
        protected Void doInBackground(Object... params) throws InvalidParameterException {
            String addl = "format=json&object=audio&action=update";

            voicemail = (Voicemail) params[0];
            forwardTo = (String) params[1];
            newVoicemail = (String) params[2];

            addl += "&owner_domain=" + User.getDomain();
            addl += "&index=" + voicemail.index;
            addl += "&owner=" + User.getExtension();

            if (newVoicemail.equals("new")) {
                addl += "&type=" + type + "new";
            } else {
                addl += "&type=" + type + "save";
            }

            addl += "&forward=" + forwardTo;


            try {
                MutableInteger response = new MutableInteger(-1);
                SNAPApplication.getApiData(User.user.getApiHostName(), addl, response);
            } catch (Exception e) {
                System.err.println(AndroidSoftphone.androidSoftphone.getApplicationContext().getString(R.string.general_exception_forward_voicemail));
                e.printStackTrace();
            }

            return null;
        }
    }

    /**
     * Async class to update or delete a voicemail.
     */
    public static class UpdateDeleteVoicemailTask extends AsyncTask<Object, Void, Void> {
        String type;
        Voicemail voicemail;
        String typeUD;

        /**
         * params[1] becomes the action, so AppConstants.DELETE gives action=delete; params[2] is
         * the type. Nothing is returned, and exceptions are only printed.
         */
        @Override
        protected Void doInBackground(Object... params) throws InvalidParameterException {
            voicemail = (Voicemail) params[0];
            typeUD = (String) params[1];
            type = (String) params[2];
            String addl = "object=audio&action="+typeUD+"&type=" + type;

            addl += "&owner_domain=" + User.getDomain();
            addl += "&owner=" + User.getExtension();
            addl += "&index=" + voicemail.index;

            try {
                MutableInteger response = new MutableInteger(-1);
                SNAPApplication.getApiData(User.user.getApiHostName(), addl, response);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }
}
