/*
 * Lists call-history entries with name, number, date, duration and a tinted call-type icon, and
 * narrows them by name or number as the user types. data holds the rows shown and origData the
 * full list; they start as the same list, and each filter pass swaps in a new list that getCount,
 * getItem and getView then read. Taps on a row's info icon go to the CallHistoryFragment, which
 * finds the row from the icon's position tag. The same fragment's context supplies the colors for
 * the call-type icons.
 */
package com.lanralin.snapmobileandroid.utilities.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanralin.snapmobileandroid.R;
import com.lanralin.snapmobileandroid.fragments.tabs.CallHistoryFragment;
import com.lanralin.snapmobileandroid.objects.CallHistory;
import com.lanralin.snapmobileandroid.utilities.FormatPhoneNumber;
import com.lanralin.snapmobileandroid.utilities.format.DateConverter;

import java.util.ArrayList;
import java.util.List;

public class CallHistoryAdapter extends ArrayAdapter<CallHistory> implements Filterable {

    private ArrayList<CallHistory> data;
    private List<CallHistory> origData;

    private LayoutInflater inflater;

    private CallHistoryFragment historyFragment;

    public CallHistoryAdapter(Activity activity, ArrayList<CallHistory> array, CallHistoryFragment frag) {
        super(activity, R.layout.fragment_call_history, array);
        data = array;
        origData = array;
        historyFragment = frag;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return data.size();
    }

    public CallHistory getItem(int position) {
        return position < getCount() ? data.get(position) : null;
    }

    /**
     * Ids are positions in the current filtered list, not tied to any one call entry.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(final int pos, View convertView, ViewGroup parent) {
        Holder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_call_history, parent, false);
            holder = new Holder();
            holder.nameTextView = (TextView) convertView.findViewById(R.id.NameTextView);
            holder.dateTextView = (TextView) convertView.findViewById(R.id.DateTextView);
            holder.image = (ImageView) convertView.findViewById(R.id.CallTypeImageView);
            holder.infoButton = (ImageView) convertView.findViewById(R.id.InfoImageButton);
            holder.numberTextView = (TextView) convertView.findViewById(R.id.call_history_item_number);
            holder.durationTextView = (TextView) convertView.findViewById(R.id.call_history_item_duration);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        String name = data.get(pos).getName();
        String number = data.get(pos).getNumber();
        String date = data.get(pos).getTime();
        String duration = data.get(pos).getReadableDuration();

        // The tag is an index into the list currently shown, which after filtering is not
        // origData.
        holder.infoButton.setOnClickListener(historyFragment);
        holder.infoButton.setTag(pos);

        // The tint is set on every bind, for fresh and recycled rows alike.
        holder.infoButton.setColorFilter(ContextCompat.getColor(getContext(), R.color.primary), android.graphics.PorterDuff.Mode.SRC_ATOP);

        // A contactArrayPosition of -1 marks an entry with no matching contact, and only those
        // entries get the fallback when the name is missing or repeats the number.
        if (data.get(pos).contactArrayPosition == -1) {
            // Not a contact
            if (name == null || number == null || number.equals(name)) {
                holder.nameTextView.setText(FormatPhoneNumber.format(number));
                holder.numberTextView.setText(R.string.unknown);
            } else {
                holder.nameTextView.setText(name);
                holder.numberTextView.setText(FormatPhoneNumber.format(number));
            }
        } else {
            holder.nameTextView.setText(name);
            holder.numberTextView.setText(FormatPhoneNumber.format(number));
        }
        // The stored time string is turned into display text by DateConverter.
        holder.dateTextView.setText(DateConverter.getFormattedDate(date));
        holder.durationTextView.setText(duration);
        displayCallType(pos, holder.image);
        return convertView;
    }

    /**
     * Maps each of the four call types to an icon and a tint: incoming received is green, outgoing
     * is blue, and both missed types are red.
     */
    private void displayCallType(int pos, ImageView image) {
        Context context = historyFragment.getContext();
        switch (data.get(pos).getType()) {
            case CallHistory.INCRECIEVED:
                image.setImageResource(R.drawable.ic_call_received_black_24dp);
                image.setColorFilter(ContextCompat.getColor(context, R.color.green), android.graphics.PorterDuff.Mode.SRC_ATOP);
                break;
            case CallHistory.OUTRECIEVED:
                image.setImageResource(R.drawable.ic_call_made_black_24dp);
                image.setColorFilter(ContextCompat.getColor(context, R.color.blue), android.graphics.PorterDuff.Mode.SRC_ATOP);
                break;
            case CallHistory.INCMISSED:
                image.setImageResource(R.drawable.ic_call_missed_black_24dp);
                image.setColorFilter(ContextCompat.getColor(context, R.color.red), android.graphics.PorterDuff.Mode.SRC_ATOP);
                break;
            case CallHistory.OUTMISSED:
                image.setImageResource(R.drawable.ic_call_missed_outgoing_black_24dp);
                image.setColorFilter(ContextCompat.getColor(context, R.color.red), android.graphics.PorterDuff.Mode.SRC_ATOP);
                break;
        }
    }

    /**
     * Holds the row's child views in its tag, so recycled rows skip the findViewById lookups.
     */
    private static class Holder {
        TextView nameTextView;
        TextView dateTextView;
        TextView numberTextView;
        TextView durationTextView;
        ImageView image;
        ImageView infoButton;
    }

    /**
     * Built on the first getFilter call and reused after that, so lastFilter lasts between
     * keystrokes.
     */
    private Filter callHistoryFilter;

    @Override
    public Filter getFilter() {
        if (callHistoryFilter == null) {
            callHistoryFilter = new CallHistoryFilter();
        }
        return callHistoryFilter;
    }

    private class CallHistoryFilter extends Filter {
        private String lastFilter = "";
        private FilterResults results = new FilterResults();

        @Override
        protected Filter.FilterResults performFiltering(CharSequence constraint) {
            results = new FilterResults();
            // Empty or null text restores the full list and clears lastFilter.
            if (constraint == null || constraint.length() == 0) {
                results.values = origData;
                results.count = origData.size();
                lastFilter = "";
            } else {
                // Unless the text extends the previous text, matching starts again from the full list. Otherwise
                // only the current matches are searched, so "JO" then "JOH" scans just the rows
                // that matched "JO".
                if (lastFilter.length() > constraint.length() || !constraint.toString().startsWith(lastFilter)) {
                    filterData(origData, constraint);
                } else {
                    filterData(data, constraint);
                }
                lastFilter = constraint.toString();
            }
            return results;
        }

        /**
         * Keeps an entry when the upper-cased query is found in the first word of the upper-cased
         * name, in the rest of the name, or in the raw number. For "Mary Ann Lee", first is "MARY"
         * and last is "ANN LEE", so "ann" matches. A query that spans the split space, such as "Y
         * A", matches neither part.
         */
        public void filterData(List<CallHistory> filterData, CharSequence constraint) {
            List<CallHistory> filterlist = new ArrayList<>();
            boolean filterUpdated = false;
            for (CallHistory d : filterData) {

                String cap = d.name.toUpperCase();
                // Only the first space splits the name, and a name with no space gets an empty
                // last part.
                int space = cap.indexOf((int) '\u0020'); //space
                String first;
                String last;
                if (space != -1) {
                    first = cap.substring(0, space);
                    last = cap.substring(space + 1);
                } else {
                    first = cap;
                    last = "";
                }

                // The number is compared as stored, with no upper-casing and no format removal.
                String number = d.getNumber();

                // Upper-casing the query makes name matches case-insensitive and leaves digits
                // unchanged for the number test.
                String con = constraint.toString().toUpperCase();
                if (first.contains(con) || last.contains(con) || number.contains(con)) {
                    filterlist.add(d);
                    filterUpdated = true;
                }
            }

            if (!filterUpdated) filterlist.clear();

            results.values = filterlist;
            results.count = filterlist.size();
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            if (results.count == 0) {
                data = (ArrayList<CallHistory>) results.values;
                CallHistoryAdapter.this.notifyDataSetInvalidated();
            } else {
                data = (ArrayList<CallHistory>) results.values;
                CallHistoryAdapter.this.notifyDataSetChanged();
            }
        }
    }
}
