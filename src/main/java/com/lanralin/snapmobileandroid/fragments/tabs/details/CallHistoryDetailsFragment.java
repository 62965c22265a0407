/*
 * Shows one call history entry in detail and offers actions on it. The entry is picked from one of
 * four lists held in CallHistoryFragment's static adapters, chosen by the "viewing" and "position"
 * arguments. onCreate resolves the entry and decides whether its matched contact lives in the
 * server list or the phone list. onCreateView then fills the header (name, number, presence),
 * duration, date and call-type icon, and appends action rows that are built the same way. onCreate
 * must run first because callHistory is only set there, and the contact index is read against
 * lists owned by ContactFragment and ServerContact.
 */
package com.lanralin.snapmobileandroid.fragments.tabs.details;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanralin.instavoip.android.softphone.MainActivityTabbed;
import com.lanralin.snapmobileandroid.R;
import com.lanralin.snapmobileandroid.fragments.tabs.CallHistoryFragment;
import com.lanralin.snapmobileandroid.fragments.tabs.ContactFragment;
import com.lanralin.snapmobileandroid.objects.CallHistory;
import com.lanralin.snapmobileandroid.objects.Contact;
import com.lanralin.snapmobileandroid.objects.ServerContact;
import com.lanralin.snapmobileandroid.utilities.FormatPhoneNumber;

import de.hdodenhof.circleimageview.CircleImageView;

public class CallHistoryDetailsFragment extends Fragment {

    /* General Variables */
    public final String TAG = "CHDetailsFragment";
    /**
     * The entry on display: set in onCreate and then read by onCreateView and by the click
     * listeners when they fire. Only viewing values 0 to 3 assign it.
     */
    private CallHistory callHistory;
    /**
     * Selects the contact source: true reads the server lists, false reads
     * ContactFragment.phoneAdapter. The initial true is always replaced in onCreate.
     */
    private boolean isServerContact = true;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // getInt returns 0 for a missing key, so a missing "viewing" selects the all-calls adapter
        // and a missing "position" selects the first item.
        Integer viewing = getArguments().getInt("viewing");
        Integer position = getArguments().getInt("position");

        // 0 reads the all-calls list, 1 missed, 2 incoming and 3 outgoing. Any other value leaves
        // callHistory unassigned.
        switch(viewing){
            case 0:
                callHistory = CallHistoryFragment.allAdapter.getItem(position);
                break;
            case 1:
                callHistory = CallHistoryFragment.missedAdapter.getItem(position);
                break;
            case 2:
                callHistory = CallHistoryFragment.incomingAdapter.getItem(position);
                break;
            case 3:
                callHistory = CallHistoryFragment.outgoingAdapter.getItem(position);
                break;
            default:
                break;
        }
        // Without the argument, the matched contact is a server contact when the server list
        // holds it at that index (syncContactNames looks there first), else a phone contact.
        isServerContact = getArguments().getBoolean("serverContact", callHistory.contactArrayPosition < 0
                || (callHistory.contactArrayPosition < ServerContact.serverContacts.size()
                && ServerContact.serverContacts.get(callHistory.contactArrayPosition).compareCallHistory(callHistory)));

        ((MainActivityTabbed)getActivity()).getSupportActionBar().setTitle(getActivity().getString(R.string.title_call_history));
        // Lets this fragment take part in the host activity's options menu callbacks.
        setHasOptionsMenu(true);
    }

    /**
     * A contactArrayPosition of -1 means the entry matched no saved contact. Any other value is an
     * index into the contact list chosen by isServerContact.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_call_history_details, container, false);

        if (callHistory.contactArrayPosition == -1) {
            view.findViewById(R.id.call_history_details_circle_image_layout).setVisibility(View.GONE);

            // If the name or number is missing, or both hold the same string, the name row shows
            // the formatted name and the number row shows the "unknown" string. For example, with
            // name and number both set to the same digits, the user sees those digits formatted as
            // a phone number above "unknown".
            if (callHistory.name == null || callHistory.number == null || callHistory.number.equals(callHistory.name)) {
                ((TextView) view.findViewById(R.id.call_history_details_name)).setText(FormatPhoneNumber.format(callHistory.name));
                ((TextView) view.findViewById(R.id.call_history_details_number)).setText(getString(R.string.unknown));
            } else {
                ((TextView) view.findViewById(R.id.call_history_details_name)).setText(callHistory.name);
                ((TextView) view.findViewById(R.id.call_history_details_number)).setText(FormatPhoneNumber.format(callHistory.number));
            }
        } else {
            Contact contact;
            // The same contactArrayPosition indexes both lists, so its meaning depends on
            // isServerContact having been decided in onCreate.
            if (isServerContact) {
                contact = ServerContact.serverContacts.get(callHistory.contactArrayPosition);
            } else {
                contact = (Contact) ContactFragment.phoneAdapter.getData().get(callHistory.contactArrayPosition);
            }
            // The circle layout holds the initials and the presence dot. Unmatched entries hide
            // it, matched ones show it.
            view.findViewById(R.id.call_history_details_circle_image_layout).setVisibility(View.VISIBLE);

            //Set initials for no picture
            try {
                ((TextView) view.findViewById(R.id.call_history_details_image_initials)).setText(
                        contact.getFirstName().substring(0, 1) + contact.getLastName().substring(0, 1));
            }catch (Exception e){
                // substring(0, 1) throws on an empty name, and a null name also ends here. In
                // either case the initials text is not set, and the rest of the header is still
                // built.
                e.printStackTrace();
            }

            if (isServerContact){
                try {
                    // Presence is read from ContactFragment.serverAdapter at the same index. Any
                    // exception here, for example a failed cast or an index past the end, is
                    // handled by the catch below.
                    ServerContact tmp = (ServerContact) ContactFragment.serverAdapter.getData().get(callHistory.contactArrayPosition);
                    CircleImageView civ = (CircleImageView) view.findViewById(R.id.call_history_details_availability_circle);
                    // ONLINE, OFFLINE and BUSY each get their own drawable. Any other presence
                    // hides the whole circle layout, including the initials.
                    switch (tmp.getPresence()) {
                        case ServerContact.ONLINE:
                            civ.setImageResource(R.drawable.online);
                            break;
                        case ServerContact.OFFLINE:
                            civ.setImageResource(R.drawable.offline);
                            break;
                        case ServerContact.BUSY:
                            civ.setImageResource(R.drawable.busy);
                            break;
                        default:
                            view.findViewById(R.id.call_history_details_circle_image_layout).setVisibility(View.GONE);
                            break;
                    }
                }catch (Exception e){
                    // Hiding the layout on failure means no stale or blank presence dot is shown
                    // beside the name.
                    e.printStackTrace();
                    view.findViewById(R.id.call_history_details_circle_image_layout).setVisibility(View.GONE);
                }
            }

            //Name
            ((TextView) view.findViewById(R.id.call_history_details_name)).setText(callHistory.name);
            //Phone Number
            ((TextView) view.findViewById(R.id.call_history_details_number)).setText(FormatPhoneNumber.format(callHistory.number));
        }

        //Duration
        ((TextView) view.findViewById(R.id.call_history_details_call_duration)).setText(callHistory.getReadableDuration());
        //Date
        ((TextView) view.findViewById(R.id.call_history_details_call_date)).setText(callHistory.getReadableTime());
        //Type Text
        ((TextView) view.findViewById(R.id.call_history_details_call_type_text)).setText(callHistory.getReadableType());

        //Call Type Image
        ImageView image = (ImageView)view.findViewById(R.id.call_history_details_call_type_image);

        // Received calls are shown green, outgoing blue, and both kinds of missed call red. A type
        // outside these four keeps the image the layout inflates with.
        switch (callHistory.getType()) {
            case CallHistory.INCRECIEVED:
                image.setImageResource(R.drawable.ic_call_received_black_24dp);
                image.setColorFilter(ContextCompat.getColor(getActivity(), R.color.green), PorterDuff.Mode.SRC_ATOP);
                break;
            case CallHistory.OUTRECIEVED:
                image.setImageResource(R.drawable.ic_call_made_black_24dp);
                image.setColorFilter(ContextCompat.getColor(getActivity(), R.color.blue), PorterDuff.Mode.SRC_ATOP);
                break;
            case CallHistory.INCMISSED:
                image.setImageResource(R.drawable.ic_call_missed_black_24dp);
                image.setColorFilter(ContextCompat.getColor(getActivity(), R.color.red), PorterDuff.Mode.SRC_ATOP);
                break;
            case CallHistory.OUTMISSED:
                image.setImageResource(R.drawable.ic_call_missed_outgoing_black_24dp);
                image.setColorFilter(ContextCompat.getColor(getActivity(), R.color.red), PorterDuff.Mode.SRC_ATOP);
                break;
        }

        // Action rows are appended here in the order they are added below, so the call row always
        // comes first.
        LinearLayout activeSetting = (LinearLayout)view.findViewById(R.id.OptionsLayout);

        /* Set individual button click behaviors based on fragment */
        if (callHistory.contactArrayPosition == -1){ // Not Existing Contact

            // Start Call
            View child = inflater.inflate(R.layout.item_call_history_details, container, false);

            // The child is inflated with container only for layout parameters (attachToRoot
            // false). It appears on screen only through activeSetting.addView.
            TextView actionTitle = (TextView)child.findViewById(R.id.call_history_details_item_title);
            ImageView actionImage = (ImageView)child.findViewById(R.id.call_history_details_item_image);
            RelativeLayout actionLayout = (RelativeLayout)child.findViewById(R.id.call_history_details_item_layout);

            // The title uses getNumber() while the click handler dials the number field directly.
            actionTitle.setText(getString(R.string.call) + " " + FormatPhoneNumber.format(callHistory.getNumber()));

            actionImage.setImageResource(R.drawable.ic_call_black_24dp);
            actionImage.setColorFilter(ContextCompat.getColor(getActivity(), R.color.material_fade), PorterDuff.Mode.SRC_ATOP);

            actionLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ((MainActivityTabbed) getActivity()).callNumber(callHistory.number);
                }
            });

            activeSetting.addView(child);

            // Add as new Contact
            child = inflater.inflate(R.layout.item_call_history_details, container, false);

            actionTitle = (TextView)child.findViewById(R.id.call_history_details_item_title);
            actionImage = (ImageView)child.findViewById(R.id.call_history_details_item_image);
            actionLayout = (RelativeLayout)child.findViewById(R.id.call_history_details_item_layout);

            actionTitle.setText(getString(R.string.add_as_new_contact));

            actionImage.setImageResource(R.drawable.ic_person_add_black_24dp);
            actionImage.setColorFilter(ContextCompat.getColor(getActivity(), R.color.material_fade), PorterDuff.Mode.SRC_ATOP);

            // The activity is captured before the click. The handler calls onBackPressed, which
            // pops this fragment, before it needs the activity to open the next screen.
            final MainActivityTabbed mainActivity = ((MainActivityTabbed) getActivity());

            actionLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Bundle b = new Bundle();
                    // Here the position is always -1. The number is passed so the add-contact
                    // screen receives the number that called or was called.
                    b.putInt("Contact Position", callHistory.contactArrayPosition);
                    b.putString("number", callHistory.number);
                    // This details screen is popped before the add-contact screen is shown, so the
                    // new screen is not stacked on top of it.
                    getActivity().onBackPressed();
                    mainActivity.showAddContact(b);
                }
            });

            activeSetting.addView(child);
        } else { // Existing Contact

            // The contact is resolved again, this time from the adapter chosen by isServerContact.
            // This object supplies the first name in the call row title.
            Contact contact = (Contact)(isServerContact ? ContactFragment.serverAdapter : ContactFragment.phoneAdapter).getData().get(callHistory.contactArrayPosition);

            // Start Call
            View child = inflater.inflate(R.layout.item_call_history_details, container, false);

            TextView actionTitle = (TextView)child.findViewById(R.id.call_history_details_item_title);
            ImageView actionImage = (ImageView)child.findViewById(R.id.call_history_details_item_image);
            RelativeLayout actionLayout = (RelativeLayout)child.findViewById(R.id.call_history_details_item_layout);

            // Only the first name is shown. A null first name appears as the text "null" after
            // string concatenation.
            actionTitle.setText(getString(R.string.call) + " " + contact.getFirstName());

            actionImage.setImageResource(R.drawable.ic_call_black_24dp);
            actionImage.setColorFilter(ContextCompat.getColor(getActivity(), R.color.material_fade), PorterDuff.Mode.SRC_ATOP);

            actionLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ((MainActivityTabbed) getActivity()).callNumber(callHistory.number);
                }
            });

            activeSetting.addView(child);

            // View Contact Information
            child = inflater.inflate(R.layout.item_call_history_details, container, false);

            actionTitle = (TextView)child.findViewById(R.id.call_history_details_item_title);
            actionImage = (ImageView)child.findViewById(R.id.call_history_details_item_image);
            actionLayout = (RelativeLayout)child.findViewById(R.id.call_history_details_item_layout);

            actionTitle.setText(getString(R.string.view_contact_information));

            actionImage.setImageResource(R.drawable.ic_person_black_24dp);
            actionImage.setColorFilter(ContextCompat.getColor(getActivity(), R.color.material_fade), PorterDuff.Mode.SRC_ATOP);

            final MainActivityTabbed mainActivity = ((MainActivityTabbed) getActivity());

            actionLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Bundle b = new Bundle();
                    b.putInt("Contact Position", callHistory.contactArrayPosition);
                    // "viewserver" tells the contact details screen which list "Contact Position"
                    // indexes. Without it, the same index could open the wrong contact.
                    b.putBoolean("viewserver", isServerContact);
                    getActivity().onBackPressed();
                    // As in the add-contact handler, this screen is popped first, and the activity
                    // captured above is then used to show the contact details.
                    mainActivity.showContactDetails(b);
                }
            });

            activeSetting.addView(child);

        }

        return view;
    }

    /**
     * This runs on every resume, not only the first, so the action bar is shown again whenever
     * this screen returns to the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((MainActivityTabbed)getActivity()).getSupportActionBar().show();
    }
}
