/*
 * Backs a phone-number autocomplete with a contact list, drawing each contact as a row and
 * narrowing the rows by the digits typed. data is what the list shows and origData is the full
 * list; both start as the same list object, and each filter pass swaps in a new list for data.
 * getCount, getItem and getView all read data, so once a filter has run they see only the current
 * matches. Server contacts with a presence show their extension and a presence circle, and other
 * contacts show their first available number.
 */
package com.lanralin.snapmobileandroid.utilities.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanralin.snapmobileandroid.R;
import com.lanralin.snapmobileandroid.objects.Contact;
import com.lanralin.snapmobileandroid.objects.ServerContact;
import com.lanralin.snapmobileandroid.utilities.FormatPhoneNumber;

import java.util.ArrayList;
import java.util.List;

public class CallAutocompleteAdapter  extends ArrayAdapter<Contact> {
    public static final String TAG = "CallAutocompleteAdapter";

    /**
     * Built on the first getFilter call and reused after that, so its lastFilter state carries
     * over from one typed character to the next.
     */
    private Filter contactFilter;

    private List<Contact> data;
    private List<Contact> origData;

    private LayoutInflater inflater;

    public CallAutocompleteAdapter(Activity activity, ArrayList<Contact> contacts) {
        super(activity, R.layout.fragment_contact, contacts);
        data = contacts;
        origData = contacts;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    public int getCount() {
        return data.size();
    }

    public List<Contact> getData() {
        return data;
    }

    /**
     * A position at or past the current count gives null instead of an exception.
     */
    public Contact getItem(int position) {
        return position < getCount() ? data.get(position) : null;
    }

    /**
     * Ids are positions in the current filtered list, so after a new filter the same id can stand
     * for a different contact.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_contact, parent, false);
            holder = new Holder();
            holder.name = (TextView) convertView.findViewById(R.id.contact_item_name);
            holder.initials = (TextView) convertView.findViewById(R.id.contact_item_image_initials);
            holder.extension = (TextView) convertView.findViewById(R.id.contact_item_number);
            holder.presence = (ImageView) convertView.findViewById(R.id.contact_item_availability_circle);
            holder.borderCircle = (ImageView) convertView.findViewById(R.id.border_circle);
            holder.favorite = (ImageView) convertView.findViewById(R.id.favorite);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        Contact contact = data.get(position);
        if (contact.starred) {
            holder.favorite.setVisibility(View.VISIBLE);
        } else {
            holder.favorite.setVisibility(View.INVISIBLE);
        }

        // A ServerContact whose presence is NONE is drawn like a phone contact, with no presence
        // circle and with its first available number instead of its extension.
        if (contact instanceof ServerContact && ((ServerContact) contact).getPresence() != ServerContact.NONE) {
            // It's a server contact
            setServerContactData(position, holder);
        } else {
            // It's a cellphone contact
            setCellPhoneContactData(position, holder);
        }
        return convertView;
    }

    /**
     * The presence and border circles are hidden here because a recycled row may have shown a
     * server contact and left them visible.
     */
    public void setCellPhoneContactData(int groupPosition, Holder holder) {
        holder.name.setText(data.get(groupPosition).getFirstName() + " " + data.get(groupPosition).getLastName());
        holder.initials.setText(data.get(groupPosition).getInitials());
        holder.extension.setVisibility(View.VISIBLE);
        holder.extension.setText(data.get(groupPosition).getFirstAvailableNumber());
        holder.presence.setVisibility(View.GONE);
        holder.borderCircle.setVisibility(View.GONE);
    }

    /**
     * Shows the extension in the number line and makes both circles visible before the presence
     * image is picked.
     */
    public void setServerContactData(int pos, Holder holder) {
        holder.name.setText(data.get(pos).getFirstName() + " " + data.get(pos).getLastName());
        holder.initials.setText(data.get(pos).getInitials());
        holder.extension.setVisibility(View.VISIBLE);
        holder.extension.setText(data.get(pos).getExtension());
        holder.presence.setVisibility(View.VISIBLE);
        holder.borderCircle.setVisibility(View.VISIBLE);

        ServerContact contact = (ServerContact) data.get(pos);
        // Only ONLINE, OFFLINE and BUSY reach this switch, since getView sends NONE to the
        // phone-contact path.
        switch (contact.getPresence()) {
            case ServerContact.ONLINE:
                holder.presence.setImageResource(R.drawable.online);
                break;
            case ServerContact.OFFLINE:
                holder.presence.setImageResource(R.drawable.offline);
                break;
            case ServerContact.BUSY:
                holder.presence.setImageResource(R.drawable.busy);
        }
    }

    public Filter getFilter() {
        if (contactFilter == null) {
            contactFilter = new ContactFilter();
        }
        return contactFilter;
    }

    private static class Holder {
        TextView name;
        TextView initials;
        TextView extension;
        ImageView presence;
        ImageView borderCircle;
        ImageView favorite;
    }


    /**
     * A new FilterResults instance is made for every filtering pass.
     */
    private class ContactFilter extends Filter {
        /**
         * Holds the last non-empty query, so the next pass can tell whether the text only grew.
         */
        private String lastFilter = "";
        /**
         * performFiltering replaces this on each pass and filterData fills it in place rather than
         * returning a list.
         */
        private FilterResults results = new FilterResults();

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            results = new FilterResults();
            // An empty or null query restores the full list and clears lastFilter, so the next
            // query is matched against origData.
            if (constraint == null || constraint.length() == 0) {
                results.values = origData;
                results.count = origData.size();
                lastFilter = "";
            } else {
                // When the text does not extend the previous text, matching starts again from the
                // full list. Otherwise only the current matches are searched, so "55" then "551"
                // scans just the rows that matched "55".
                if (!constraint.toString().startsWith(lastFilter)) {
                    filterData(origData, constraint);
                } else {
                    filterData(data, constraint);
                }
                lastFilter = constraint.toString();
            }
            return results;
        }

        /**
         * Keeps a contact when the typed text occurs anywhere in its cell, home or work number or
         * its extension, each passed through removeFormat first. The test is a plain substring
         * match, so "234" matches both 1234 and 2345.
         */
        public void filterData(List<Contact> filterData, CharSequence constraint) {
            List<Contact> filterlist = new ArrayList<>();
            boolean filterUpdated = false;

            for (Contact d : filterData) {
                String cellNumber = FormatPhoneNumber.removeFormat(d.getCellNumber());
                String homeNumber = FormatPhoneNumber.removeFormat(d.getHomeNumber());
                String workNumber = FormatPhoneNumber.removeFormat(d.getWorkNumber());
                String extension = FormatPhoneNumber.removeFormat(d.getExtension());
                String con = constraint.toString();
                if (cellNumber.contains(con) || workNumber.contains(con) || homeNumber.contains(con) || extension.contains(con)) {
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
                data = (List<Contact>) results.values;
                CallAutocompleteAdapter.this.notifyDataSetInvalidated();
            } else {
                data = (List<Contact>) results.values;
                CallAutocompleteAdapter.this.notifyDataSetChanged();
            }
        }
    }
}
