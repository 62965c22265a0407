/*
 * Shows one contact's details as rows inflated from a single item layout into grouped sections,
 * and reacts to taps on those rows. onCreate picks the contact from either the server-list adapter
 * or the phone-list adapter, using the "Contact Position" and "viewserver" arguments. It then
 * turns that adapter row into the contact's index in the matching static full list. onCreateView
 * builds number, email, address, website, company, edit and delete rows, depending on which fields
 * are non-empty and on whether this is a server contact. Each tappable row hides the activity's
 * shared star button before handing off to the activity or an external intent. The star button
 * toggles a "fav" entry inside the contact's comma-separated tags and sends the changed contact
 * through AddUpDelServerContact.
 */
package com.lanralin.snapmobileandroid.fragments.tabs.details;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.lanralin.instavoip.android.softphone.AndroidSoftphone;
import com.lanralin.instavoip.android.softphone.MainActivityTabbed;
import com.lanralin.snapmobileandroid.R;
import com.lanralin.snapmobileandroid.fragments.tabs.ContactFragment;
import com.lanralin.snapmobileandroid.objects.Contact;
import com.lanralin.snapmobileandroid.objects.PhoneContact;
import com.lanralin.snapmobileandroid.objects.ServerContact;
import com.lanralin.snapmobileandroid.utilities.FormatPhoneNumber;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Expects an arguments Bundle with an int under "Contact Position"; "viewserver" may be absent,
 * and then the entry is treated as a server contact.
 */
public class ContactDetailsFragment extends Fragment {

	public static final String TAG = "ContactDetailsFragment";
	/**
	 * The entry being shown, taken from the chosen adapter's data. Starring, tag changes and
	 * deletion act on this same object reference.
	 */
	private Contact contact;
	/**
	 * Looked up in the activity's layout rather than this fragment's view, so it outlives the
	 * fragment; every exit path here sets it to GONE.
	 */
	private FloatingActionButton favoriteFab;
	/**
	 * Holds the adapter row as passed in, and after onCreate the index in the full static list, or
	 * -1 when indexOf finds no equal entry.
	 */
	int contactPosition;
	/**
	 * Chooses both the adapter in onCreate and which sections onCreateView adds.
	 */
	boolean serverContact;
	/**
	 * These flags make only the first row of each group show its icon, so a group reads as one
	 * block under a single icon. They are fields, so they outlive a rebuilt view; onResume clears
	 * the phone, email and address ones.
	 */
	boolean phoneImageShown = false;
	boolean emailImageShown = false;
	boolean addressImageShown = false;
    /**
     * Analytics tracker taken from the application singleton; used for the star, un-star and
     * delete events.
     */
    protected Tracker mTracker;
    /**
     * Static, so it is shared across instances; onDestroy resets it to false.
     */
    public static boolean inDetailsFragment = false;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        mTracker = AndroidSoftphone.androidSoftphone.getDefaultTracker();
		setHasOptionsMenu(true);

		// The row index as seen in the list adapter, which can differ from the index in the full
		// contact list.
		contactPosition = getArguments().getInt("Contact Position");
		serverContact = getArguments().getBoolean("viewserver", true);
		// Only non-negative positions are resolved; otherwise contact and contactPosition stay as
		// they are.
		if (contactPosition > -1) {
			if (serverContact) {  // Server Contact
				// Example: a server row 3 whose contact sits at index 10 of serverContacts leaves
				// contactPosition at 10. showEditContact later passes that full-list index on.
				contact = (Contact) ContactFragment.serverAdapter.getData().get(contactPosition);
				contactPosition = ServerContact.serverContacts.indexOf(contact);
			} else { // Phone Contact
				contact = (Contact) ContactFragment.phoneAdapter.getData().get(contactPosition);
				contactPosition = PhoneContact.myPhoneContacts.indexOf(contact);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_contact_details, container, false);

		// Layouts
		LinearLayout numberLayout = (LinearLayout)view.findViewById(R.id.contact_details_number_layout);
		LinearLayout emailLayout = (LinearLayout)view.findViewById(R.id.contact_details_email_layout);
		LinearLayout addressLayout = (LinearLayout)view.findViewById(R.id.contact_details_address_layout);
		LinearLayout webLayout = (LinearLayout)view.findViewById(R.id.contact_details_web_layout);
		LinearLayout extrasLayout = (LinearLayout)view.findViewById(R.id.contact_details_extras_layout);
		LinearLayout deleteLayout = (LinearLayout)view.findViewById(R.id.contact_details_delete_layout);
		// Favorite Star Button
		this.favoriteFab = (FloatingActionButton) getActivity().findViewById(R.id.contact_details_fab);
		if (serverContact) {
			favoriteFab.setVisibility(View.VISIBLE);
			favoriteFab.bringToFront();
		}


		// Set if this is a favorite contact or not upon viewing
		if (contact.starred)
			favoriteFab.setImageResource(R.drawable.ic_star_white_24dp);
		else
			favoriteFab.setImageResource(R.drawable.ic_star_border_white_24dp);

		// Click Listener to change Favorite Status
		favoriteFab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // Tags are one comma-separated string. Entries are trimmed and empty ones are
                // skipped, so the list holds only real tags.
                ArrayList<String> items = new ArrayList<String>();
                // Example: tags "work, fav ,," splits to "work", " fav ", and trailing empties are
                // dropped by split; trimming leaves items [work, fav].
                for (String tag : contact.tags.split(",")) {
                    if (!tag.trim().isEmpty())
                        items.add(tag.trim());
                }
                if (contact.starred) {  // Remove from Favorites
					contact.starred = false;
					favoriteFab.setImageResource(R.drawable.ic_star_border_white_24dp);
                    // Compares trimmed entries against "fav" and removes matches by index from the
                    // list built above.
                    for (int i=0; i< items.size(); i++) {
                        if (items.get(i).trim().equals("fav"))
                            items.remove(i);
                    }
                    // ArrayList.toString gives "[work, x]", and the substring drops the brackets
                    // to give "work, x"; with no entry left the tags become empty.
                    contact.setTags(items.toString().substring(1, items.toString().length() - 1));

                    // Analytics event recorded after the local change, before the server request
                    // is queued.
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Contact Details")
                            .setAction("Contact Un-Starred")
                            .build());

					// Add temporary contact update for favorite
					new ServerContact.AddUpDelServerContact().execute("delete", contact, "isUpdating", contact);
				} else {  // Add to Favorites
					contact.starred = true;
					favoriteFab.setImageResource(R.drawable.ic_star_white_24dp);
                    // Appended at the end, so tags "work" become "work, fav" once rejoined with
                    // the ", " separator that ArrayList.toString uses.
                    items.add("fav");
                    contact.setTags(items.toString().substring(1, items.toString().length() - 1));

                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Contact Details")
                            .setAction("Contact Starred")
                            .build());
					// Same task and argument shape as the un-star path; the two requests differ
					// only in the contact's starred flag and tags.
					new ServerContact.AddUpDelServerContact().execute("delete", contact, "isUpdating", contact);
				}
			}
		});

		// Extension Contact Item
		if (!"".equals(contact.getExtension())) {
			View child = inflater.inflate(R.layout.item_contact_details, container, false);
			// Action Image
			ImageView actionImage = (ImageView) child.findViewById(R.id.contact_details_item_image);
			// Action Title
			TextView actionTitle = (TextView) child.findViewById(R.id.contact_details_item_title);
			// Action Subtitle
			TextView actionSubTitle = (TextView) child.findViewById(R.id.contact_details_item_subtitle);
			// Full Item Layout
			RelativeLayout actionLayout = (RelativeLayout) child.findViewById(R.id.contact_details_item_layout);
			// The whole row is the tap target; it dials through the activity, not through a dial
			// intent.
			actionLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					callNumber(contact.getExtension());
				}
			});

			// Only the first number row added gets the call icon, so the group shows one icon. The
			// flag stays set for later number rows in this build.
			if (!phoneImageShown) {
				phoneImageShown = true;
				actionImage.setVisibility(View.VISIBLE);
				actionImage.setImageResource(R.drawable.ic_call_black_24dp);
				// SRC_ATOP tints the icon's opaque pixels with the faded colour.
				actionImage.setColorFilter(ContextCompat.getColor(getActivity(),R.color.material_fade), android.graphics.PorterDuff.Mode.SRC_ATOP);
			}
			// Shown through FormatPhoneNumber.format, but callNumber receives the raw value.
			actionTitle.setText(FormatPhoneNumber.format(contact.getExtension()));
			actionSubTitle.setText(R.string.extension);

			// User Presence Image
			ImageView userPresence = (ImageView)child.findViewById(R.id.contact_details_item_presence);
			// The presence indicator appears only on the extension row; the other number rows
			// leave it as the item layout defines it.
			userPresence.setImageResource(contact.getPresenceColor());

			numberLayout.addView(child);
		}

		// Work # Contact Item
		if (!"".equals(contact.getWorkNumber())) {
			View child = inflater.inflate(R.layout.item_contact_details, container, false);
			// Action Image
			ImageView actionImage = (ImageView) child.findViewById(R.id.contact_details_item_image);
			// Action Title
			TextView actionTitle = (TextView) child.findViewById(R.id.contact_details_item_title);
			// Action Subtitle
			TextView actionSubTitle = (TextView) child.findViewById(R.id.contact_details_item_subtitle);
			// Full Item Layout
			RelativeLayout actionLayout = (RelativeLayout) child.findViewById(R.id.contact_details_item_layout);
			actionLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					callNumber(contact.getWorkNumber());
				}
			});

			// If no extension row was added, the work row becomes the first and takes the call
			// icon.
			if (!phoneImageShown) {
				phoneImageShown = true;
				actionImage.setVisibility(View.VISIBLE);
				actionImage.setImageResource(R.drawable.ic_call_black_24dp);
				actionImage.setColorFilter(ContextCompat.getColor(getActivity(),R.color.material_fade), android.graphics.PorterDuff.Mode.SRC_ATOP);
			}
			actionTitle.setText(FormatPhoneNumber.format(contact.getWorkNumber()));
			actionSubTitle.setText(R.string.work_number);

			numberLayout.addView(child);
		}


		// Cell # Contact Item
		if (!"".equals(contact.getCellNumber())) {
			View child = inflater.inflate(R.layout.item_contact_details, container, false);
			// Action Image
			ImageView actionImage = (ImageView) child.findViewById(R.id.contact_details_item_image);
			// Action Title
			TextView actionTitle = (TextView) child.findViewById(R.id.contact_details_item_title);
			// Action Subtitle
			TextView actionSubTitle = (TextView) child.findViewById(R.id.contact_details_item_subtitle);
			// Full Item Layout
			RelativeLayout actionLayout = (RelativeLayout) child.findViewById(R.id.contact_details_item_layout);
			actionLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					callNumber(contact.getCellNumber());
				}
			});

			// Gets the call icon only when neither an extension nor a work number produced a row.
			if (!phoneImageShown) {
				phoneImageShown = true;
				actionImage.setVisibility(View.VISIBLE);
				actionImage.setImageResource(R.drawable.ic_call_black_24dp);
				actionImage.setColorFilter(ContextCompat.getColor(getActivity(),R.color.material_fade), android.graphics.PorterDuff.Mode.SRC_ATOP);
			}
			actionTitle.setText(FormatPhoneNumber.format(contact.getCellNumber()));
			actionSubTitle.setText(R.string.cell_number);

			numberLayout.addView(child);
		}


		// Home # Contact Item
		if (!"".equals(contact.getHomeNumber())) {
			View child = inflater.inflate(R.layout.item_contact_details, container, false);
			// Action Image
			ImageView actionImage = (ImageView) child.findViewById(R.id.contact_details_item_image);
			// Action Title
			TextView actionTitle = (TextView) child.findViewById(R.id.contact_details_item_title);
			// Action Subtitle
			TextView actionSubTitle = (TextView) child.findViewById(R.id.contact_details_item_subtitle);
			// Full Item Layout
			RelativeLayout actionLayout = (RelativeLayout) child.findViewById(R.id.contact_details_item_layout);
			actionLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					callNumber(contact.getHomeNumber());
				}
			});

			// Gets the call icon only when it is the sole number row.
			if (!phoneImageShown) {
				phoneImageShown = true;
				actionImage.setVisibility(View.VISIBLE);
				actionImage.setImageResource(R.drawable.ic_call_black_24dp);
				actionImage.setColorFilter(ContextCompat.getColor(getActivity(),R.color.material_fade), android.graphics.PorterDuff.Mode.SRC_ATOP);
			}
			actionTitle.setText(FormatPhoneNumber.format(contact.getHomeNumber()));
			actionSubTitle.setText(R.string.home_number);

			numberLayout.addView(child);
		}


		// Email Contact Items
		if (contact.email.size() > 0) {
			for (int i = 0; i<contact.email.size(); i++) {
				View child = inflater.inflate(R.layout.item_contact_details, container, false);
				// Shows the divider above the email section. It is set on every pass, which has
				// the same effect as setting it once.
				view.findViewById(R.id.AnsweringRuleLine).setVisibility(View.VISIBLE);
				// Action Image
				ImageView actionImage = (ImageView) child.findViewById(R.id.contact_details_item_image);
				// Action Title
				TextView actionTitle = (TextView) child.findViewById(R.id.contact_details_item_title);
				// Action Subtitle
				TextView actionSubTitle = (TextView) child.findViewById(R.id.contact_details_item_subtitle);
				// Full Item Layout
				RelativeLayout actionLayout = (RelativeLayout) child.findViewById(R.id.contact_details_item_layout);
				// Copy of the loop index fixed for the anonymous listener. Each row opens its own
				// address rather than the loop's final value.
				final int j = i;
				actionLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showEmail(contact.email.get(j));
					}
				});

				// Only the first email row carries the email icon, following the same
				// one-icon-per-group rule as the numbers.
				if (!emailImageShown) {
					emailImageShown = true;
					actionImage.setVisibility(View.VISIBLE);
					actionImage.setImageResource(R.drawable.ic_email_black_24dp);
					actionImage.setColorFilter(ContextCompat.getColor(getActivity(),R.color.material_fade), android.graphics.PorterDuff.Mode.SRC_ATOP);
				}
				actionTitle.setText(contact.email.get(i));
				actionSubTitle.setText(R.string.email);

				emailLayout.addView(child);
			}
		}


		// If phone contact -- show phone contact extra data

		if (!serverContact) {
			// Work Address Contact Item
			if (!"".equals(((PhoneContact) contact).getWorkAddress())) {
				View child = inflater.inflate(R.layout.item_contact_details, container, false);
				// Action Image
				ImageView actionImage = (ImageView) child.findViewById(R.id.contact_details_item_image);
				// Action Title
				TextView actionTitle = (TextView) child.findViewById(R.id.contact_details_item_title);
				// Action Subtitle
				TextView actionSubTitle = (TextView) child.findViewById(R.id.contact_details_item_subtitle);
				// Full Item Layout
				RelativeLayout actionLayout = (RelativeLayout) child.findViewById(R.id.contact_details_item_layout);
				actionLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showAddress(((PhoneContact)contact).getWorkAddress());
					}
				});

				// The first address row both shows the place icon and reveals the address divider;
				// home gets them only when there is no work address row.
				if (!addressImageShown) {
					addressImageShown = true;
					view.findViewById(R.id.contact_details_address_line).setVisibility(View.VISIBLE);
					actionImage.setVisibility(View.VISIBLE);
					actionImage.setImageResource(R.drawable.ic_place_black_24dp);
					actionImage.setColorFilter(ContextCompat.getColor(getActivity(),R.color.material_fade), android.graphics.PorterDuff.Mode.SRC_ATOP);
				}
				actionTitle.setText(((PhoneContact) contact).getWorkAddress());
				actionSubTitle.setText(R.string.work_address);

				addressLayout.addView(child);
			}

			// Home Address Contact Item
			if (!"".equals(((PhoneContact) contact).getHomeAddress())) {
				View child = inflater.inflate(R.layout.item_contact_details, container, false);
				// Action Image
				ImageView actionImage = (ImageView) child.findViewById(R.id.contact_details_item_image);
				// Action Title
				TextView actionTitle = (TextView) child.findViewById(R.id.contact_details_item_title);
				// Action Subtitle
				TextView actionSubTitle = (TextView) child.findViewById(R.id.contact_details_item_subtitle);
				// Full Item Layout
				RelativeLayout actionLayout = (RelativeLayout) child.findViewById(R.id.contact_details_item_layout);
				actionLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showAddress(((PhoneContact)contact).getHomeAddress());
					}
				});

				if (!addressImageShown) {
					addressImageShown = true;
					view.findViewById(R.id.contact_details_address_line).setVisibility(View.VISIBLE);
					actionImage.setVisibility(View.VISIBLE);
					actionImage.setImageResource(R.drawable.ic_place_black_24dp);
					actionImage.setColorFilter(ContextCompat.getColor(getActivity(),R.color.material_fade), android.graphics.PorterDuff.Mode.SRC_ATOP);
				}
				actionTitle.setText(((PhoneContact) contact).getHomeAddress());
				actionSubTitle.setText(R.string.home_address);

				addressLayout.addView(child);
			}

			// Website Contact Items
			if (((PhoneContact) contact).website.size() > 0) {
				for (int i = 0; i<((PhoneContact)contact).website.size(); i++) {
					View child = inflater.inflate(R.layout.item_contact_details, container, false);
					view.findViewById(R.id.contact_details_web_line).setVisibility(View.VISIBLE);
					// Action Title
					TextView actionTitle = (TextView) child.findViewById(R.id.contact_details_item_title);
					// Action Subtitle
					TextView actionSubTitle = (TextView) child.findViewById(R.id.contact_details_item_subtitle);
					// Full Item Layout
					RelativeLayout actionLayout = (RelativeLayout) child.findViewById(R.id.contact_details_item_layout);
					// Fixed copy of the index so each row opens its own website.
					final int j = i;
					actionLayout.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							showWebsite(((PhoneContact)contact).website.get(j));
						}
					});
					// No image for website

					actionTitle.setText(((PhoneContact) contact).website.get(i));
					actionSubTitle.setText(R.string.any_website);

					webLayout.addView(child);
				}
			}

			// Company Name & Position Contact Item
			if (!"".equals(((PhoneContact) contact).getCompanyName())) {
				View child = inflater.inflate(R.layout.item_contact_details, container, false);
				view.findViewById(R.id.contact_details_extras_line).setVisibility(View.VISIBLE);
				// Action Title
				TextView actionTitle = (TextView) child.findViewById(R.id.contact_details_item_title);
				// Action Subtitle
				TextView actionSubTitle = (TextView) child.findViewById(R.id.contact_details_item_subtitle);
				// No image for company

				actionTitle.setText(((PhoneContact) contact).getCompanyName());
				if (!"".equals(((PhoneContact) contact).getCompanyTitle()))
					actionSubTitle.setText(((PhoneContact) contact).getCompanyTitle());
				else
					actionSubTitle.setText(R.string.company_name);

				extrasLayout.addView(child);
			}

		}



		// If server contact -- show Edit Contact, and Delete Contact if presence is -1

		if (serverContact) {
			View child = inflater.inflate(R.layout.item_contact_details, container, false);
			view.findViewById(R.id.contact_details_extras_line).setVisibility(View.VISIBLE);
			// Action Image
			ImageView actionImage = (ImageView) child.findViewById(R.id.contact_details_item_image);
			// Action Title
			TextView actionTitle = (TextView) child.findViewById(R.id.contact_details_item_title);
			// Action Subtitle
			TextView actionSubTitle = (TextView) child.findViewById(R.id.contact_details_item_subtitle);
			// Full Item Layout
			RelativeLayout actionLayout = (RelativeLayout) child.findViewById(R.id.contact_details_item_layout);
			actionLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showEditContact();
				}
			});
			actionImage.setVisibility(View.VISIBLE);
			actionImage.setImageResource(R.drawable.ic_edit_black_24dp);
			actionTitle.setText(R.string.edit_contact);
			// Subtitle is first and last name joined by one space; an empty first name leaves a
			// leading space.
			String subtitle = contact.getFirstName()+" "+contact.getLastName();
			actionSubTitle.setText(subtitle);

			extrasLayout.addView(child);
		}

		// Delete row appears only for server contacts whose presence equals ServerContact.NONE,
		// and it goes in its own section below extras.
		if (serverContact && contact.presence == ServerContact.NONE) {
			View child = inflater.inflate(R.layout.item_contact_details, container, false);
			view.findViewById(R.id.contact_details_delete_line).setVisibility(View.VISIBLE);
			// Action Image
			ImageView actionImage = (ImageView) child.findViewById(R.id.contact_details_item_image);
			// Action Title
			TextView actionTitle = (TextView) child.findViewById(R.id.contact_details_item_title);
			// Action Subtitle
			TextView actionSubTitle = (TextView) child.findViewById(R.id.contact_details_item_subtitle);
			// Full Item Layout
			RelativeLayout actionLayout = (RelativeLayout) child.findViewById(R.id.contact_details_item_layout);
			actionLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showDeleteContact();
				}
			});
			actionImage.setVisibility(View.VISIBLE);
			actionImage.setImageResource(R.drawable.ic_delete_black_24dp);
			actionTitle.setText(R.string.delete_contact);
			String subtitle = contact.getFirstName()+" "+contact.getLastName();
			actionSubTitle.setText(subtitle);

			deleteLayout.addView(child);
		}

		return view;
	}


	// Call Number from Phone (Any)
	private void callNumber(String number) {
		favoriteFab.setVisibility(View.GONE);
		((MainActivityTabbed)getActivity()).callNumber(number);
	}



	// Email Address (Any)
	private void showEmail(String email) {
		favoriteFab.setVisibility(View.GONE);
		// A mailto SENDTO intent, so only apps that handle mailto links are offered, with the
		// address pre-filled.
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email, null));
		startActivity(emailIntent);
	}


	// Show Location in Maps (Any)
	private void showAddress(String address) {
		// Hides the star button before leaving, like the other row actions.
		favoriteFab.setVisibility(View.GONE);
		Intent mapIntent = new Intent(Intent.ACTION_VIEW);
		// A geo query centred on 0,0 searches for the address text itself rather than a
		// coordinate. The address is encoded before it is appended.
		Uri uriAddress = Uri.parse("geo:0,0?q="+Uri.encode(address));
		mapIntent.setData(uriAddress);
		// Restricts the intent to the maps app package rather than letting any geo handler answer.
		mapIntent.setPackage("com.google.android.apps.maps");
		startActivity(mapIntent);
	}


	// Load Website (Any)
	private void showWebsite(String website) {
		favoriteFab.setVisibility(View.GONE);
		if (!(website.startsWith("http://") || website.startsWith("https://"))){
			if (!(website.startsWith("http://") || website.startsWith("https://")))
				website = "http://"+website;
			else
				website = "http://www."+website;
		}
		// The parsed URL is opened by whatever app handles ACTION_VIEW for it.
		Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(website));
		startActivity(webIntent);
	}


	// Bring Up the Edit Contact Screen (Server Only)
	private void showEditContact() {
		favoriteFab.setVisibility(View.GONE);
		Log.e(TAG, "Editing Contact");
		((MainActivityTabbed)getActivity()).showEditContact(contactPosition);
	}


	// Bring Up the Delete Contact Screen (Server Only)
	private void showDeleteContact() {
		Log.e(TAG, "Prompting to Delete Contact");
		AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
		adb.setTitle(getString(R.string.delete_contact));
		adb.setMessage(getString(R.string.delete_contact_message));
		adb.setPositiveButton(R.string.okay, new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int _which) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						// Remove from server
						new ServerContact.AddUpDelServerContact().execute("delete", contact, "notUpdating");

						// Remove from local list
						ServerContact.serverContacts.remove(contact);
						ContactFragment.serverAdapter.notifyDataSetChanged();

						// Show confirmation and go back to contact list
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(getActivity(), getString(R.string.contact_deleted), Toast.LENGTH_SHORT).show();
								// Back navigation leaves the details screen and returns to the
								// previous one.
								getActivity().onBackPressed();
							}
						});

                        mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Contact Details")
                                .setAction("Contact Deleted")
                                .build());

					}
				}).run();
				// Hidden after the delete sequence, because the fragment is being left.
				favoriteFab.setVisibility(View.GONE);
			}
		});
		adb.setNegativeButton(R.string.cancel, new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		adb.create().show();
	}


	@Override
	public void onResume() {
		// Failures from the cast or the action bar are caught and printed, so the rest of onResume
		// still runs.
		try {
			((MainActivityTabbed)getActivity()).getSupportActionBar().show();
			((MainActivityTabbed)getActivity()).getSupportActionBar().setTitle(contact.getFirstName() + " " + contact.getLastName());
		} catch (Exception e) { e.printStackTrace(); }
        Spinner actionSpinner = (Spinner) getActivity().findViewById(R.id.nav_spinner);
        // The spinner lives in the activity layout and may be absent, hence the null check.
        if(actionSpinner != null)
            actionSpinner.setVisibility(View.GONE);

		// Cleared so that a rebuilt view puts the call, email and address icons on their first rows again.
		emailImageShown = false;
		phoneImageShown = false;
		addressImageShown = false;

		// Undoes the GONE set by row actions once the user returns to this screen.
		if (serverContact)
			favoriteFab.setVisibility(View.VISIBLE);
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		favoriteFab.setVisibility(View.GONE);
        inDetailsFragment = false;
	}
}
