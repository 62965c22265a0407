/*
 * Backs a contact list with a shown list (data) and a full list (origData), draws each row, and
 * supports letter fast-scroll and text search. The constructor and notifyDataSetChanged both
 * rebuild mapIndex and sections from the shown list, so the letter index always follows whatever
 * data currently holds. ContactFilter searches origData on the filter's worker thread and returns
 * a new list. publishResults then installs that list as data and calls notifyDataSetChanged or
 * notifyDataSetInvalidated.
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
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.lanralin.snapmobileandroid.R;
import com.lanralin.snapmobileandroid.fragments.tabs.ContactFragment;
import com.lanralin.snapmobileandroid.objects.Contact;
import com.lanralin.snapmobileandroid.objects.ServerContact;
import com.lanralin.snapmobileandroid.utilities.FormatPhoneNumber;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class ContactAdapter extends ArrayAdapter<Contact> implements SectionIndexer {
    public static final String TAG = "ContactAdapter";
    /**
     * Maps the upper-cased first letter of a last name to the first position in data with that
     * letter. Contacts with a null or empty last name get no entry.
     */
    HashMap<String, Integer> mapIndex;
    /**
     * Sorted keys of mapIndex, returned as the fast-scroll section labels.
     */
    String[] sections;
    private Filter contactFilter;
    private List<Contact> data;
    /**
     * Keeps the full list after data is swapped for filtered results, so every search runs against
     * all contacts.
     */
    private List<Contact> origData;
    private LayoutInflater inflater;
    private ContactFragment contactFragment;

    public ContactAdapter(Activity activity, ArrayList<Contact> data, ContactFragment frag) {
        super(activity, R.layout.fragment_contact, data);
        this.data = data;
        // Both fields start as the same list object; only data is later reassigned, by
        // publishResults.
        origData = data;
        contactFragment = frag;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Example: last names "Adams", "baker", "Allen" at positions 0, 1 and 2 give {A=0, B=1},
        // because "Allen" finds A already present.
        mapIndex = new LinkedHashMap<>();
        for (int x = 0; x < data.size(); x++) {
            String contactLastName = data.get(x).getLastName();

            if (contactLastName != null && contactLastName.length() > 0) {
                String ch = contactLastName.substring(0, 1);
                ch = ch.toUpperCase(Locale.US);

                // keep only the first position for each letter
                if (!mapIndex.containsKey(ch)) {
                    mapIndex.put(ch, x);
                }
            }

        }

        Set<String> sectionLetters = mapIndex.keySet();

        // create a list from the set to sort
        ArrayList<String> sectionList = new ArrayList<String>(sectionLetters);

        // Sorting puts the labels in alphabetical order even when data is not sorted by last name.
        Collections.sort(sectionList);

        sections = new String[sectionList.size()];

        sectionList.toArray(sections);
    }

    @Override
    public void notifyDataSetChanged() {
        // Rebuilds the index on every change, including each filter result passed in by
        // publishResults, so section positions point into the new list.
        super.notifyDataSetChanged();
        mapIndex = new LinkedHashMap<String, Integer>();
        for (int x = 0; x < data.size(); x++) {
            String contactLastName = data.get(x).getLastName();

            if (contactLastName != null && contactLastName.length() > 0) {
                String ch = contactLastName.substring(0, 1);
                ch = ch.toUpperCase(Locale.US);

                // keep only the first position for each letter
                if (!mapIndex.containsKey(ch)) {
                    mapIndex.put(ch, x);
                }
            }
        }

        // The set order does not matter, because the list made from it is sorted below.
        Set<String> sectionLetters = new HashSet<>();  // create a new Set to hold the section lists

        sectionLetters.addAll(mapIndex.keySet());

        // create a list from the set to sort
        ArrayList<String> sectionList = new ArrayList<>(sectionLetters);

        Collections.sort(sectionList);

        sections = new String[sectionList.size()];

        sectionList.toArray(sections);
    }


    @Override
    public int getPositionForSection(int section) {
        // Looks up the position through the section's letter. Continuing the example, section 1 is
        // "B" and returns position 1.
        return mapIndex.get(sections[section]);
    }

    @Override
    public int getSectionForPosition(int position) {
        // Every position reports section 0, whatever letter its row starts with.
        return 0;
    }

    @Override
    public Object[] getSections() {
        return sections;
    }

    @Override
    public int getCount() {
        // Counts the current, possibly filtered, list rather than the list passed to the
        // superclass.
        return data.size();
    }

    public List<Contact> getData() {
        return data;
    }

    @Override
    public Contact getItem(int position) {
        // Returns null for a position at or past the end, so callers holding a stale position
        // after a filter get null.
        return position < getCount() ? data.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so the same contact can get a different id after filtering.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Holder holder;
        // A recycled row already carries its Holder as its tag, so the view lookups run only when
        // a new row is inflated.
        if (convertView == null) {
            convertView = inflater
                    .inflate(R.layout.item_contact, parent, false);

            // well set up the ViewHolder
            holder = new Holder();

            holder.name = (TextView) convertView.findViewById(R.id.contact_item_name);
            holder.initials = (TextView) convertView.findViewById(R.id.contact_item_image_initials);
            holder.extension = (TextView) convertView.findViewById(R.id.contact_item_number);
            holder.presence = (ImageView) convertView.findViewById(R.id.contact_item_availability_circle);
            holder.borderCircle = (ImageView) convertView.findViewById(R.id.border_circle);
            holder.favorite = (ImageView) convertView.findViewById(R.id.favorite);


            // store the holder with the view.
            convertView.setTag(holder);
        } else {
            // we've just avoided calling findViewById() on resource every time
            // just use the viewHolder
            holder = (Holder) convertView.getTag();
        }
        Contact contact = data.get(position);
        //==========PUT DATA INTO LAYOUT================//
        holder.name.setText(data.get(position).getFirstName() + " " + data.get(position).getLastName());
        holder.initials.setText(data.get(position).getInitials());
        holder.extension.setVisibility(View.VISIBLE);
        // Shows the contact's first available number passed through FormatPhoneNumber.format, and
        // makes the number visible for each row.
        holder.extension.setText(FormatPhoneNumber.format(data.get(position).getFirstAvailableNumber()));
        // Both branches set visibility explicitly, because a recycled row may still show the star
        // of the contact it held before.
        if (contact.starred) {
            holder.favorite.setVisibility(View.VISIBLE);
        } else {
            holder.favorite.setVisibility(View.INVISIBLE);
        }

        //Here check if the contact is a cellPhone contact or server contact
        if (contact instanceof ServerContact && ((ServerContact) contact).getPresence() != ServerContact.NONE) {
            setServerContactData(position, holder);
        } else {
            setCellPhoneContactData(position, holder);
        }

        return convertView;
    }

    public void setCellPhoneContactData(int groupPosition, Holder holder) {
        // GONE rather than INVISIBLE, so the presence views take no space in the row.
        holder.presence.setVisibility(View.GONE);
        holder.borderCircle.setVisibility(View.GONE);
    }

    public void setServerContactData(int pos, Holder holder) {
        //Initialize
        holder.presence.setVisibility(View.VISIBLE);
        holder.borderCircle.setVisibility(View.VISIBLE);

        ServerContact contact = (ServerContact) data.get(pos);

        switch (contact.getPresence()) {
            case ServerContact.ONLINE:
                holder.presence.setImageResource(R.drawable.online);
                break;
            case ServerContact.OFFLINE:
                holder.presence.setImageResource(R.drawable.offline);
                break;
            case ServerContact.BUSY:
                holder.presence.setImageResource(R.drawable.busy);
                break;
        }
    }

    @Override
    public Filter getFilter() {
        // Created once, so lastFilter carries over from one query to the next.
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

    private class ContactFilter extends Filter {

        /**
         * Last query seen, compared with the next query's length in performFiltering.
         */
        private String lastFilter = "";
        /**
         * A new FilterResults object is made and filled by every call.
         */
        private Filter.FilterResults results = new Filter.FilterResults();

        @Override
        protected Filter.FilterResults performFiltering(CharSequence constraint) {
            // Runs on the filter's worker thread; filterData fills this same results object, which
            // is then returned.
            results = new Filter.FilterResults();
            if (constraint == null || constraint.length() == 0) {
                // An empty or null query gives back the full list itself, not a copy.
                results.values = origData;
                results.count = origData.size();
                lastFilter = "";
            } else {
                // filter got shorter: search the full list again to add back dropped results
                if (lastFilter.length() > constraint.length()) {
                    filterData(origData, constraint);
                } else {//lengthening the filter by typing
                    // The full list is searched too, since the rows shown now may belong to
                    // another query.
                    filterData(origData, constraint);
                }

            } // end if
            // Records the query as lastFilter for the next call; a null constraint records an
            // empty string.
            lastFilter = constraint == null ? "" : constraint.toString();
            return results;
        }

        /**
         * Keeps matching contacts in their original order. Matching is a case-insensitive
         * substring test on first, last and whole name, or on the contact's numbers after
         * FormatPhoneNumber.removeFormat.
         */
        public void filterData(List<Contact> filterData, CharSequence constraint) {
            List<Contact> filterlist = new ArrayList<>();
            boolean filterUpdated = false; // has the list changed at all?
            for (Contact contact : filterData) {
                String firstName = contact.getFirstName().toUpperCase(Locale.ENGLISH);
                String lastName = contact.getLastName().toUpperCase(Locale.ENGLISH);
                String fullName = contact.getWholeName().toUpperCase(Locale.ENGLISH);
                String extension = FormatPhoneNumber.removeFormat(contact.getExtension());
                String workNumber = FormatPhoneNumber.removeFormat(contact.getWorkNumber());
                String homeNumber = FormatPhoneNumber.removeFormat(contact.getHomeNumber());
                String cellNumber = FormatPhoneNumber.removeFormat(contact.getCellNumber());
                // The query is upper-cased with the same locale as the names so the comparison
                // ignores case; digits are unaffected.
                String con = constraint.toString().toUpperCase(Locale.ENGLISH);

                // Example: query "smi" becomes "SMI" and matches a last name "SMITH". A name match
                // skips the number checks for that contact.
                if (firstName.contains(con) ||
                        lastName.contains(con)) {
                    filterlist.add(contact);
                    filterUpdated = true;
                } else if (fullName.contains(con)) {
                    filterlist.add(contact);
                    filterUpdated = true;
                } else if (extension.contains(con) ||
                        workNumber.contains(con) ||
                        homeNumber.contains(con) ||
                        cellNumber.contains(con)) {
                    filterlist.add(contact);
                    filterUpdated = true;
                }
            }
            if(!filterUpdated){//there has been no change
                filterlist.clear();
            }
            // Writes into the shared results field, which performFiltering returns after this
            // call.
            results.values = filterlist;
            results.count = filterlist.size();
        }

        @Override
        protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
            if (results.count == 0) {
                data = (List<Contact>) results.values;
                // With zero matches the data is empty, so the list is invalidated rather than just
                // refreshed.
                notifyDataSetInvalidated();
            } else {
                data = (List<Contact>) results.values;
                notifyDataSetChanged();
            }

        }

    }
}
