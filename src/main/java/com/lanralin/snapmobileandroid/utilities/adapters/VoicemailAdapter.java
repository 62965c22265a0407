/*
 * Shows a list of voicemails as rows, each with call back, save, forward, info and delete buttons,
 * and filters that list by caller name or number. getView stores the row position as the tag on
 * each button, and one listener per action, built once in the constructor, reads that tag to find
 * the voicemail. Save and delete change the shared lists and adapters held in static fields of
 * VoicemailFragment, then start VoicemailHelper tasks to update the server. The filter swaps the
 * displayed list `data` for a subset, while `origData` keeps the list given to the constructor so
 * any query can start again from it. The forward dialog borrows ContactFragment.serverAdapter and
 * its filter, and resets that filter to "" whenever the dialog closes.
 */
package com.lanralin.snapmobileandroid.utilities.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.lanralin.instavoip.android.softphone.AndroidSoftphone;
import com.lanralin.instavoip.android.softphone.MainActivityTabbed;
import com.lanralin.snapmobileandroid.R;
import com.lanralin.snapmobileandroid.fragments.tabs.ContactFragment;
import com.lanralin.snapmobileandroid.fragments.tabs.VoicemailFragment;
import com.lanralin.snapmobileandroid.fragments.tabs.details.VoicemailDetailsFragment;
import com.lanralin.snapmobileandroid.objects.Contact;
import com.lanralin.snapmobileandroid.objects.Voicemail;
import com.lanralin.snapmobileandroid.objects.VoicemailHelper;
import com.lanralin.snapmobileandroid.utilities.FormatPhoneNumber;
import com.lanralin.snapmobileandroid.utilities.format.DateConverter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * ArrayAdapter for voicemail rows. It overrides getCount, getItem and getView to read `data`
 * instead of the adapter's own storage, so a filtered list replaces what is shown.
 */
public class VoicemailAdapter extends ArrayAdapter<Voicemail> {
    private static final String TAG = "VoicemailAdapter";
    /**
     * The list passed to the constructor. The filter returns to it when the query is empty or does
     * not extend the previous one.
     */
    private List<Voicemail> origData;
    /**
     * The list currently shown. It starts as the same object as origData, and publishResults
     * replaces it with each filtered list.
     */
    private ArrayList<Voicemail> data;
    private LayoutInflater inflater;
    private Filter callHistoryFilter;
    private OnClickListener callBackOnClick;
    private OnClickListener saveOnClick;
    private OnClickListener forwardOnClick;
    private OnClickListener infoOnClick;
    private OnClickListener deleteOnClick;

    /**
     * Returns the live list, not a copy. The listeners below remove items from it by index and
     * then call notifyDataSetChanged.
     */
    public ArrayList<Voicemail> getData() { return data; }
    protected Tracker mTracker;
    private Activity activity;

    /**
     * Extension the forward dialog will send to. It is reset each time the dialog opens.
     */
    private String forwardExtension;
    /**
     * Only true after a contact row is tapped in the forward dialog. The forward button refuses to
     * send while it is false.
     */
    private boolean contactClicked;

    /**
     * Rows are inflated from item_voicemail in getView. The activity must be a MainActivityTabbed,
     * because the call back and info listeners cast it to that type.
     */
    public VoicemailAdapter(final Activity activity, ArrayList<Voicemail> d) {
        super(activity, R.layout.fragment_voicemail, d);

        this.activity = activity;
        data = d;
        // The same reference as data, not a copy, until a filter publishes a different list.
        origData = data;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The tag holds the row position set in getView, and it indexes this adapter's current,
        // possibly filtered, list.
        callBackOnClick = new OnClickListener() {
            @Override
            public void onClick(View v) {
                String numberToDial = data.get((Integer) v.getTag()).fromNumber;
                ((MainActivityTabbed) activity).callNumber(numberToDial);
            }
        };

        saveOnClick = new OnClickListener() {
            @Override
            public void onClick(View v) {
                final int pos = (Integer) v.getTag();

                mTracker = AndroidSoftphone.androidSoftphone.getDefaultTracker();
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Voicemail")
                        .setAction("Moved a Voicemail From New to Saved")
                        .build());

                //Save on server, then update local arrays.
                new VoicemailHelper.UpdateDeleteVoicemailTask().execute(VoicemailFragment.newVoicemailAdapter.getData().get(pos), "update", VoicemailFragment.isViewingNewVoicemail() ? "vmail/new":"vmail/save");

                // Moves the voicemail from new to saved by index. When the new adapter is showing
                // a filtered list, that list is a different object from newVoicemails, so the item
                // is also removed from the full list by equality. For example, if the filtered
                // view is [B] out of [A,B,C], pos 0 removes B from the view and then from
                // newVoicemails.
                Voicemail saved = VoicemailFragment.newVoicemailAdapter.getData().get(pos);
                VoicemailFragment.savedVoicemails.add(saved);
                VoicemailFragment.newVoicemailAdapter.getData().remove(pos);
                if (VoicemailFragment.newVoicemailAdapter.getData() != VoicemailFragment.newVoicemails)
                    VoicemailFragment.newVoicemails.remove(saved);

                // Both lists are re-sorted with the Voicemail natural ordering, so the appended
                // item lands in order.
                Collections.sort(VoicemailFragment.newVoicemails);
                Collections.sort(VoicemailFragment.savedVoicemails);

                // Both adapters are notified so the new and saved tabs each redraw.
                VoicemailFragment.savedVoicemailAdapter.notifyDataSetChanged();
                VoicemailFragment.newVoicemailAdapter.notifyDataSetChanged();

                Toast.makeText(activity, R.string.saved_voicemail, Toast.LENGTH_SHORT).show();
            }
        };

        forwardOnClick = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // These fields live on the adapter and are shared by every dialog it opens, so
                // each open starts from a clean state.
                contactClicked = false;
                forwardExtension = "";

                final int pos = (Integer) v.getTag();

                mTracker = AndroidSoftphone.androidSoftphone.getDefaultTracker();
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Voicemail")
                        .setAction("Forwarded a Voicemail")
                        .build());

                // Builds a dialog with a search field above a list of contacts. The voicemail is
                // forwarded to the extension of the contact the user picks.
                AlertDialog.Builder adb = new AlertDialog.Builder(activity);

                adb.setTitle(R.string.forward_voicemail_title);
                View view = inflater.inflate(R.layout.dialog_forward_voicemail, null);

                final ListView listV = (ListView) view.findViewById(R.id.contact_data_forward_voicemail);
                // This is the contact tab's adapter. Filtering it here also changes what that tab
                // shows, which is why every path that closes the dialog filters it with "".
                listV.setAdapter(ContactFragment.serverAdapter);

                SearchManager searchManager = (SearchManager) activity.getSystemService(Context.SEARCH_SERVICE);
                final SearchView textSearch = (SearchView) view.findViewById(R.id.forwardVoicemailSearch);
                SearchableInfo searchInfo = searchManager.getSearchableInfo(activity.getComponentName());
                textSearch.setSearchableInfo(searchInfo);

                try {
                    textSearch.findViewById(R.id.lv);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                SearchView.OnQueryTextListener qtListener = new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextChange(String newText) {
                        ContactFragment.serverAdapter.getFilter().filter(newText);
                        forwardExtension = newText;
                        contactClicked = false;
                        return true;
                    }

                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        // Submitting keeps the query and hides the keyboard but does not set
                        // contactClicked.
                        forwardExtension = query;
                        hideSoftKeyboard(textSearch); // hide the keyboard
                        return true;
                    }
                };
                textSearch.setOnQueryTextListener(qtListener);
                textSearch.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping anywhere on the collapsed search view expands it for typing.
                        textSearch.setIconified(false);
                    }
                });

                AdapterView.OnItemClickListener cListener = new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        view.setSelected(true);

                        // Takes the extension of the tapped contact from serverAdapter's data at
                        // the tapped position.
                        forwardExtension = ((Contact) ContactFragment.serverAdapter.getData().get(i)).getExtension();
                        // setQuery fires onQueryTextChange, which clears contactClicked. The flag
                        // is therefore set only after this call, or it would be reset at once.
                        textSearch.setQuery(forwardExtension, true);
                        textSearch.setVisibility(View.GONE);
                        contactClicked = true;
                    }
                };

                listV.setOnItemClickListener(cListener);
                listV.setClickable(false);

                adb.setView(view);

                adb.setPositiveButton(R.string.forward, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {}
                    // ok is overwritten in positive.setOnClickListener below to not be dismissed if error conditions aren't met.
                });
                // Cancel restores the full contact list and refreshes the voicemail UI.
                adb.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ContactFragment.serverAdapter.getFilter().filter("");
                        VoicemailFragment.refreshStateUI();
                    }
                });

                final AlertDialog dialog = adb.create();
                // Back or an outside touch cancels the dialog without running the negative
                // button's listener, so the same cleanup is repeated here.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface d) {
                        ContactFragment.serverAdapter.getFilter().filter("");
                        VoicemailFragment.refreshStateUI();
                    }
                });
                // AlertDialog.getButton returns the button only after the dialog is shown, so the
                // positive listener is replaced after show().
                dialog.show();

                Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                // Setting the button's own View.OnClickListener bypasses the dialog's automatic
                // dismiss. A click with no contact chosen shows an error and leaves the dialog
                // open, and the success path dismisses it explicitly.
                positive.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // pos is the row position captured when the dialog opened. It is looked up
                        // in the new or saved adapter, depending on which tab is visible.
                        if ( contactClicked ) {
                            //Forward to server, then refresh
                            if (VoicemailFragment.isViewingNewVoicemail())
                                new VoicemailHelper.ForwardVoicemailTask().execute(VoicemailFragment.newVoicemailAdapter.getData().get(pos), forwardExtension, VoicemailFragment.isViewingNewVoicemail() ? "new" : "save");
                            else {
                                new VoicemailHelper.ForwardVoicemailTask().execute(VoicemailFragment.savedVoicemailAdapter.getData().get(pos), forwardExtension, VoicemailFragment.isViewingNewVoicemail() ? "new" : "save");
                            }
                            Toast.makeText(activity, activity.getString(R.string.forwarded_voicemail), Toast.LENGTH_SHORT).show();
                            ContactFragment.serverAdapter.getFilter().filter("");
                            VoicemailFragment.refreshStateUI();

                            dialog.dismiss();
                        } else {
                            Toast.makeText(activity, activity.getString(R.string.forward_voicemail_contact_error), Toast.LENGTH_SHORT).show();

                        }
                    }
                });

            }
        };

        // Opens the details screen with only the row position in the "pos" argument. Adding to the
        // back stack lets Back return to this list.
        infoOnClick = new OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction fragmentTransaction = ((MainActivityTabbed) activity).getSupportFragmentManager().beginTransaction();

                Bundle b = new Bundle();
                b.putInt("pos", (Integer) v.getTag());
                VoicemailDetailsFragment cf = new VoicemailDetailsFragment();
                cf.setArguments(b);

                fragmentTransaction
                        .replace(R.id.containerView, cf, "VoicemailDetailsFrag")
                        .addToBackStack(null)
                        .commit();
            }
        };

        // Asks for confirmation first. The row position is captured at the moment the delete
        // button is tapped.
        deleteOnClick = new OnClickListener() {
            @Override
            public void onClick(View v) {
                final int pos = (Integer) v.getTag();

                AlertDialog.Builder adb = new AlertDialog.Builder(activity);

                adb.setTitle(R.string.delete_voicemail_title);
                adb.setMessage((R.string.delete_voicemail_message));

                adb.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Removes the voicemail locally first, in the same way as save: by index
                        // from the shown list, and by equality from the full list when the shown
                        // list is a filtered copy. The server delete starts only after that.
                        Voicemail v;
                        if (VoicemailFragment.isViewingNewVoicemail()) {
                            v = VoicemailFragment.newVoicemailAdapter.getData().get(pos);
                            VoicemailFragment.newVoicemailAdapter.getData().remove(pos);
                            if (VoicemailFragment.newVoicemailAdapter.getData() != VoicemailFragment.newVoicemails)
                                VoicemailFragment.newVoicemails.remove(v);
                            VoicemailFragment.newVoicemailAdapter.notifyDataSetChanged();
                        } else {
                            v = VoicemailFragment.savedVoicemailAdapter.getData().get(pos);
                            VoicemailFragment.savedVoicemailAdapter.getData().remove(pos);
                            if (VoicemailFragment.savedVoicemailAdapter.getData() != VoicemailFragment.savedVoicemails)
                                VoicemailFragment.savedVoicemails.remove(v);
                            VoicemailFragment.savedVoicemailAdapter.notifyDataSetChanged();
                        }

                        // The server folder is chosen from the tab being viewed, matching the list
                        // the item was removed from.
                        new VoicemailHelper.UpdateDeleteVoicemailTask().execute(v, "delete", VoicemailFragment.isViewingNewVoicemail() ? "vmail/new":"vmail/save");
                        Toast.makeText(activity, activity.getString(R.string.deleted_voicemail), Toast.LENGTH_SHORT).show();
                        VoicemailFragment.refreshStateUI();
                    }
                });

                adb.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) { }
                });

                AlertDialog dialog = adb.create();
                dialog.show();
            }
        };
    }

    /**
     * Reads data rather than ArrayAdapter's internal list, so the count follows the filtered list.
     */
    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Voicemail getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it changes whenever filtering or removal shifts rows.
        return position;
    }

    /**
     * Uses the window token of the given view. From query submit that view is the search field,
     * whose window is the dialog's.
     */
    public final void hideSoftKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Binds one row using a view holder cached in the view's tag. Recycled views keep the previous
     * row's state, so every visible property is set again here, starting with collapsing the
     * expanded area.
     */
    public View getView(int pos, View convertView, ViewGroup parent) {
        Holder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_voicemail, null);

            holder = new Holder();

            holder.expandedLayout = (LinearLayout) convertView.findViewById(R.id.voicemailExpandedLayout);
            holder.expandedLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // consumes clicks on the expanded layout
                }
            });
            holder.fromNameTextView = (TextView) convertView.findViewById(R.id.voicemailFromNameView);
            holder.recordTimeTextView = (TextView) convertView.findViewById(R.id.voicemailRecordTimeTextView);
            holder.transcriptionTextView = (TextView) convertView.findViewById(R.id.voicemailTranscriptionTextView);
            holder.durationTextView = (TextView) convertView.findViewById(R.id.voicemailDurationTextView);
            holder.initialPlayButton = (ImageView) convertView.findViewById(R.id.voicemailInitialPlayButton);
            holder.callBackButton = (ImageView) convertView.findViewById(R.id.voicemailCallBack);
            holder.saveButton = (ImageView) convertView.findViewById(R.id.voicemailSave);
            holder.forwardButton = (ImageView) convertView.findViewById(R.id.voicemailForward);
            holder.infoButton = (ImageView) convertView.findViewById(R.id.voicemailInfo);
            holder.deleteButton = (ImageView) convertView.findViewById(R.id.voicemailDelete);

            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        holder.expandedLayout.setVisibility(View.GONE);
        Voicemail voicemail = data.get(pos);
        // The row title is the caller name if it is non-empty, otherwise the formatted number, and
        // otherwise the "unknown" string.
        if (voicemail.fromName != null && !voicemail.fromName.contentEquals(""))
            holder.fromNameTextView.setText(data.get(pos).fromName);
        else if (voicemail.fromNumber != null && !voicemail.fromNumber.contentEquals(""))
            holder.fromNameTextView.setText(FormatPhoneNumber.format(data.get(pos).fromNumber));
        else
            holder.fromNameTextView.setText(getContext().getString(R.string.unknown));
        holder.recordTimeTextView.setText(DateConverter.getFormattedDate(data.get(pos).recordTime));
        holder.transcriptionTextView.setMaxLines(1);
        holder.transcriptionTextView.setText(voicemail.getTranscription());
        // Only an exactly empty transcription hides the field. Any other value, including null,
        // leaves it visible.
        if("".equals(voicemail.getTranscription()))
            holder.transcriptionTextView.setVisibility(View.GONE);
        else
            holder.transcriptionTextView.setVisibility(View.VISIBLE);

        holder.initialPlayButton.setVisibility(View.VISIBLE);
        holder.initialPlayButton.setImageResource(R.drawable.ic_play_arrow_black_18dp);
        holder.initialPlayButton.setColorFilter(ContextCompat.getColor(activity, R.color.material_fade), PorterDuff.Mode.SRC_ATOP);

        // Duration is a string of whole seconds, shown as minutes:seconds with the seconds padded
        // to two digits. For example, 125 gives 2:05, 59 gives 0:59 and 600 gives 10:00. A
        // non-numeric string makes parseInt throw NumberFormatException.
        int tmpDuration = Integer.parseInt(data.get(pos).duration);
        String seconds;
        if(tmpDuration % 60 < 10)
            seconds = "0" + tmpDuration % 60;
        else
            seconds = Integer.toString(tmpDuration % 60);
        String stringDuration = tmpDuration/60 + ":" + seconds;
        holder.durationTextView.setText(stringDuration);
        holder.durationTextView.setVisibility(View.VISIBLE);

        // Tags are reset on every bind, because a recycled button would otherwise still carry the
        // position of the row it last showed.
        holder.callBackButton.setTag(pos);
        holder.callBackButton.setColorFilter(ContextCompat.getColor(activity, R.color.material_fade), PorterDuff.Mode.SRC_ATOP);
        holder.saveButton.setTag(pos);
        holder.saveButton.setColorFilter(ContextCompat.getColor(activity, R.color.material_fade), PorterDuff.Mode.SRC_ATOP);
        holder.forwardButton.setTag(pos);
        holder.forwardButton.setColorFilter(ContextCompat.getColor(activity, R.color.material_fade), PorterDuff.Mode.SRC_ATOP);
        holder.infoButton.setTag(pos);
        holder.infoButton.setColorFilter(ContextCompat.getColor(activity, R.color.material_fade), PorterDuff.Mode.SRC_ATOP);
        holder.deleteButton.setTag(pos);
        holder.deleteButton.setColorFilter(ContextCompat.getColor(activity, R.color.material_fade), PorterDuff.Mode.SRC_ATOP);

        // The same listener objects serve every row. They tell rows apart only through the tags
        // set above.
        holder.callBackButton.setOnClickListener(callBackOnClick);
        holder.saveButton.setOnClickListener(saveOnClick);
        holder.forwardButton.setOnClickListener(forwardOnClick);
        holder.infoButton.setOnClickListener(infoOnClick);
        holder.deleteButton.setOnClickListener(deleteOnClick);

        // Saving only moves items from new to saved, so the save button is shown only on the new
        // voicemail tab.
        if(VoicemailFragment.isViewingNewVoicemail())
            holder.saveButton.setVisibility(View.VISIBLE);
        else
            holder.saveButton.setVisibility(View.GONE);

        return convertView;
    }

    /**
     * Created lazily and reused, so lastFilter carries over from one query to the next.
     */
    @Override
    public Filter getFilter() {
        if (callHistoryFilter == null) {
            callHistoryFilter = new VoicemailFilter();
        }
        return callHistoryFilter;
    }

    private static class Holder {
        TextView fromNameTextView;
        TextView recordTimeTextView;
        TextView transcriptionTextView;
        TextView durationTextView;
        ImageView initialPlayButton;
        ImageView callBackButton;
        ImageView saveButton;
        ImageView forwardButton;
        ImageView infoButton;
        ImageView deleteButton;

        LinearLayout expandedLayout;
    }

    /**
     * Filter performs performFiltering off the UI thread and publishResults on it. Only
     * publishResults replaces data.
     */
    private class VoicemailFilter extends Filter {
        /**
         * The previous constraint. It decides whether the next query narrows the current results
         * or restarts from origData.
         */
        private String lastFilter = "";

        /**
         * A new FilterResults object is made by each filtering pass.
         */
        private Filter.FilterResults results = new FilterResults();

        @Override
        protected Filter.FilterResults performFiltering(CharSequence constraint) {
            // filterData writes into this field, so it must be replaced before filterData runs.
            results = new FilterResults();
            // Do filtering.
            if(constraint == null || constraint.length() == 0) {
                // An empty or null query restores the full original list.
                results.values = origData;
                results.count = origData.size();

                lastFilter = "";
            } else {
                // A query that does not extend the previous one can match items the current
                // results already dropped, so it restarts from origData. For example, "ab" after
                // "abc" searches the full list, while "abc" after "ab" narrows data.
                if(!constraint.toString().startsWith(lastFilter)) {
                    filterData(origData, constraint);
                } else {
                    filterData(data, constraint);
                }
            }
            // The empty-query branch set lastFilter already, and this line stores the new
            // constraint in either case.
            lastFilter = constraint == null ? "" : constraint.toString();

            return results;
        }

        /**
         * Keeps the voicemails whose name or number contains the constraint, ignoring case, with a
         * null name or number treated as empty. For example, "55" matches number 5551234. No
         * matches gives an empty list with count 0.
         */
        public void filterData(List<Voicemail> filterData, CharSequence constraint) {
            List<Voicemail> filterlist = new ArrayList<>();
            boolean filterUpdated = false;

            for (Voicemail v : filterData) {
                String callerId = v.fromName == null ? "" : v.fromName.toUpperCase();
                String callerNumber = v.fromNumber == null ? "" : v.fromNumber.toUpperCase();
                String con = constraint.toString().toUpperCase();
                if (callerId.contains(con) || callerNumber.contains(con)) {
                    filterlist.add(v);
                    filterUpdated = true;
                }
            }
            if(!filterUpdated)
                filterlist.clear();

            results.values = filterlist;
            results.count = filterlist.size();
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
            // Both branches swap in the new list. An empty result invalidates the data set, while
            // a non-empty one reports a change.
            if(results.count == 0) {
                data = (ArrayList<Voicemail>) results.values;
                notifyDataSetInvalidated();
            } else {
                data = (ArrayList<Voicemail>) results.values;
                notifyDataSetChanged();
            }
        }
    }
}
