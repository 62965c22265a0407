/*
 * Shows one voicemail, chosen by the "pos" argument from the new or saved list held in
 * VoicemailFragment's static adapters, and lets the user call back, save, forward, delete or open
 * the matching contact. onCreate resolves the voicemail and the matching server contact and builds
 * every click listener; onCreateView then fills the layout and attaches those listeners, so it
 * depends on onCreate having run first. The handlers change the shared static lists and adapters
 * of VoicemailFragment and ContactFragment directly, and each one re-reads the item at pos from
 * whichever list is being viewed when it runs.
 */
package com.lanralin.snapmobileandroid.fragments.tabs.details;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.lanralin.instavoip.android.softphone.AndroidSoftphone;
import com.lanralin.instavoip.android.softphone.MainActivityTabbed;
import com.lanralin.snapmobileandroid.R;
import com.lanralin.snapmobileandroid.SNAPApplication;
import com.lanralin.snapmobileandroid.fragments.tabs.ContactFragment;
import com.lanralin.snapmobileandroid.fragments.tabs.VoicemailFragment;
import com.lanralin.snapmobileandroid.objects.Contact;
import com.lanralin.snapmobileandroid.objects.ServerContact;
import com.lanralin.snapmobileandroid.objects.Voicemail;
import com.lanralin.snapmobileandroid.objects.VoicemailHelper;
import com.lanralin.snapmobileandroid.utilities.FormatPhoneNumber;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Collections;

public class VoicemailDetailsFragment extends Fragment
{
	public static final String TAG = "VoicemailDetailsFrag";

    //Member Fields
    private Voicemail voicemail;   //Voicemail object being viewed
    /**
     * True only after a contact row is picked in the forward dialog; typing in the search field
     * resets it, and the Forward button refuses to send while it is false.
     */
    private boolean contactClicked;
    /**
     * Index of the matched contact in ServerContact.serverContacts, passed on under the key
     * "Contact Position" when the contact row is tapped.
     */
    private int contactPosition;
    /**
     * Stays null when no server contact matches the sender; onCreateView then hides the contact
     * row and the presence circle.
     */
    private Contact contact = null;

	private RelativeLayout saveLayout;
	private RelativeLayout forwardLayout;

	private Activity activity;
	/**
	 * Index into the new or saved voicemail list, depending on which one VoicemailFragment is
	 * showing.
	 */
	private int pos;
	SNAPApplication app;
	private LayoutInflater inflater;
	protected Tracker mTracker;

	/**
	 * Filled by typing, by submitting a query or by tapping a contact row, but only the row-tap
	 * path can reach the forward task.
	 */
	private String forwardExtension;    //Extension to forward the voicemail to

	//OnClick Listeners
	private View.OnClickListener callBackOnClick;
	private View.OnClickListener contactOnClick;
	private View.OnClickListener deleteOnClick;
	private View.OnClickListener saveOnClick;
	private View.OnClickListener forwardOnClick;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setHasOptionsMenu(true);

		activity = this.getActivity();

		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Bundle.getInt returns 0 when "pos" is missing, so the first voicemail would be shown.
		pos = getArguments().getInt("pos");

		// Initialize the voicemail.
		if(VoicemailFragment.isViewingNewVoicemail())
		{
			voicemail = (Voicemail) VoicemailFragment.newVoicemailAdapter.getData().get(pos);
		}
		else
		{
			voicemail = (Voicemail) VoicemailFragment.savedVoicemailAdapter.getData().get(pos);
		}

		// Do we have this contact?
		for(int j = 0; j < ServerContact.serverContacts.size(); ++j)
		{
			ServerContact tmp = (ServerContact) ServerContact.serverContacts.get(j);

			if ((tmp.getFirstName() + " " + tmp.getLastName()).contentEquals(voicemail.fromName) ||
					(tmp.getCellNumber().contentEquals(voicemail.fromNumber)) ||
					(tmp.getHomeNumber().contentEquals(voicemail.fromNumber)) ||
					(tmp.getWorkNumber().contentEquals(voicemail.fromNumber)) ||
					(tmp.getExtension().contentEquals(voicemail.fromNumber)) )
			{
				contact = tmp;
				contactPosition = j;
				break;
			}
		}

		// Dials the sender's raw fromNumber through the hosting activity.
		callBackOnClick = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				((MainActivityTabbed) getActivity()).callNumber(voicemail.fromNumber);
			}
		};

		//  Save Voicemail
		saveOnClick = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mTracker = AndroidSoftphone.androidSoftphone.getDefaultTracker();
				mTracker.send(new HitBuilders.EventBuilder()
						.setCategory("Voicemail")
						.setAction("Moved a Voicemail From New to Saved")
						.build());

				// Asks the server to update the voicemail first, then moves it locally. The folder
				// is "vmail/new", because the save row is only shown while new voicemails are
				// viewed.
				new VoicemailHelper.UpdateDeleteVoicemailTask().execute(VoicemailFragment.newVoicemailAdapter.getData().get(pos),"update", (VoicemailFragment.isViewingNewVoicemail() ? "vmail/new" : "vmail/save"));

				// Copies the item into the saved list before removing it. Removing first would
				// shift the next voicemail into pos, and that one would be saved instead.
				VoicemailFragment.savedVoicemails.add(VoicemailFragment.newVoicemailAdapter.getData().get(pos));
				VoicemailFragment.newVoicemailAdapter.getData().remove(pos);

				// Collections.sort uses Voicemail's natural ordering, so both lists keep their
				// display order after the move.
				Collections.sort(VoicemailFragment.newVoicemails);
				Collections.sort(VoicemailFragment.savedVoicemails);

				VoicemailFragment.savedVoicemailAdapter.notifyDataSetChanged();
				VoicemailFragment.newVoicemailAdapter.notifyDataSetChanged();

				Toast.makeText(getActivity(), R.string.saved_voicemail, Toast.LENGTH_SHORT).show();

				// Leaves the details screen, because pos now points at a different voicemail.
				getActivity().onBackPressed();
			}
		};

		forwardOnClick = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				//Set the boolean for this fragment's state
				contactClicked = false;

				// Resets the state on each opening, so a pick from an earlier dialog cannot be
				// forwarded.
				forwardExtension = "";

				mTracker = AndroidSoftphone.androidSoftphone.getDefaultTracker();

				mTracker.send(new HitBuilders.EventBuilder()
						.setCategory("Voicemail")
						.setAction("Forwarded a Voicemail")
						.build());

				final AlertDialog.Builder adb = new AlertDialog.Builder(activity);
				adb.setTitle(R.string.forward_voicemail_title);

				final View view = inflater.inflate(R.layout.dialog_forward_voicemail, null);

				ListView listV = (ListView) view.findViewById(R.id.contact_data_forward_voicemail);
				// Reuses the contacts tab's own adapter, so any filter applied here also affects
				// that tab. This is why every exit path filters it with "" again.
				listV.setAdapter(ContactFragment.serverAdapter);

				SearchManager searchManager = (SearchManager) activity.getSystemService(Context.SEARCH_SERVICE);
				final SearchView textSearch = (SearchView) view.findViewById(R.id.forwardVoicemailSearch);
				SearchableInfo searchInfo = searchManager.getSearchableInfo(activity.getComponentName());
				textSearch.setSearchableInfo(searchInfo);

				try
				{
					textSearch.findViewById(R.id.lv);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

				//Set Listeners for both views
				SearchView.OnQueryTextListener qtListener = new SearchView.OnQueryTextListener()
				{
					@Override
					public boolean onQueryTextChange(String newText)
					{
						// Filters the contact list as the user types. It also clears
						// contactClicked, so a typed extension alone never passes the Forward
						// check.
						ContactFragment.serverAdapter.getFilter().filter(newText);

						forwardExtension = newText;

						contactClicked = false;
						return true;
					}

					@Override
					public boolean onQueryTextSubmit(String query)
					{
						forwardExtension = query;
						hideSoftKeyboard(textSearch);
						return true;
					}
				};

				textSearch.setOnQueryTextListener(qtListener);
				textSearch.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						textSearch.setIconified(false);
					}
				});

				AdapterView.OnItemClickListener cListener = new AdapterView.OnItemClickListener()
				{
					@Override
					public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
					{
						view.setSelected(true);
						// Reads the extension at row i of the adapter's current data.
						forwardExtension = ((Contact) ContactFragment.serverAdapter.getData().get(i)).getExtension();
						// setQuery fires onQueryTextChange, which sets contactClicked back to
						// false. Because submit is true, it also fires onQueryTextSubmit, which
						// hides the keyboard. This is why contactClicked is set to true only after
						// this call.
						textSearch.setQuery(forwardExtension, true);
						// Hides the search field once a contact is chosen, so typing cannot
						// overwrite the picked extension.
						textSearch.setVisibility(View.GONE);
						contactClicked = true;
					}
				};

				listV.setOnItemClickListener(cListener);
				listV.setClickable(false);

				adb.setView(view);
				adb.setPositiveButton(R.string.forward, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						//Empty on click listener so the dialog does not close before checking
					}
				});

				// Clears the shared filter and refreshes the voicemail screen, the same as the
				// cancel listener below does for back-press or outside taps.
				adb.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						//Clear the filter applied to the original array adapter
						ContactFragment.serverAdapter.getFilter().filter("");
						VoicemailFragment.refreshStateUI();
					}
				});

				final AlertDialog dialog = adb.create();
				// Covers dismissal by back-press or an outside tap, which does not go through the
				// negative button.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface d)
					{
						//Clear the filter applied to the original array adapter
						ContactFragment.serverAdapter.getFilter().filter("");
						VoicemailFragment.refreshStateUI();
					}
				});
				dialog.show();

				// getButton returns the button only after show(). Replacing its listener skips the
				// dialog's automatic dismiss, so the dialog stays open on error and dismiss is
				// called only on success.
				Button posButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
				posButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						if(contactClicked)
						{
							// Picks the list that pos refers to. The folder strings here are
							// "new"/"save", not the "vmail/..." paths used by the update and
							// delete tasks.
							if(VoicemailFragment.isViewingNewVoicemail())
							{
								new VoicemailHelper.ForwardVoicemailTask().execute(VoicemailFragment.newVoicemailAdapter.getData().get(pos), forwardExtension, (VoicemailFragment.isViewingNewVoicemail() ? "new" : "save"));
							}
							else
							{
								new VoicemailHelper.ForwardVoicemailTask().execute(VoicemailFragment.savedVoicemailAdapter.getData().get(pos), forwardExtension, (VoicemailFragment.isViewingNewVoicemail() ? "new" : "save"));
							}

							Toast.makeText(activity, activity.getString(R.string.forwarded_voicemail), Toast.LENGTH_SHORT).show();
							ContactFragment.serverAdapter.getFilter().filter("");
							VoicemailFragment.refreshStateUI();

							dialog.dismiss();
						}
						else
						{
							// The dialog stays open, so the user can pick a contact and press
							// Forward again.
							Toast.makeText(activity, activity.getString(R.string.forward_voicemail_contact_error), Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		};

		contactOnClick = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Only attached when a contact matched, so contactPosition is always a real index
				// when this runs.
				Bundle b = new Bundle();
				b.putInt("Contact Position", contactPosition);

				((MainActivityTabbed) getActivity()).showContactDetails(b);
			}
		};

		deleteOnClick = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Asks for confirmation; nothing is removed until Yes is pressed.
				AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
				adb.setTitle(R.string.delete_voicemail_title);
				adb.setMessage(R.string.delete_voicemail_message);

				adb.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Re-reads the item at pos from the list being viewed now, rather than
						// using the voicemail field.
						Voicemail voicemail;
						if(VoicemailFragment.isViewingNewVoicemail())
						{
							voicemail = (Voicemail) VoicemailFragment.newVoicemailAdapter.getData().get(pos);
							VoicemailFragment.newVoicemailAdapter.getData().remove(pos);
							VoicemailFragment.newVoicemailAdapter.notifyDataSetChanged();
						}
						else
						{
							voicemail = (Voicemail) VoicemailFragment.savedVoicemailAdapter.getData().get(pos);
							VoicemailFragment.savedVoicemailAdapter.getData().remove(pos);
							VoicemailFragment.savedVoicemailAdapter.notifyDataSetChanged();
						}

						// The item is removed locally and the adapter refreshed before the server
						// delete task is started. The folder is computed from the same view flag
						// that chose the list.
						new VoicemailHelper.UpdateDeleteVoicemailTask().execute(voicemail,"delete", (VoicemailFragment.isViewingNewVoicemail() ? "vmail/new" : "vmail/save"));

						Toast.makeText(getActivity(), getString(R.string.deleted_voicemail), Toast.LENGTH_SHORT).show();
						// Returns to the list, since pos no longer names a shown item.
						getActivity().onBackPressed();
					}
				});

				adb.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Cancelled.
					}
				});

				adb.create().show();
			}
		};
	}

	/**
	 * Uses the window token of the given view; from query submit, the search field in the dialog.
	 */
	public final void hideSoftKeyboard(View view)
	{
		// Passing 0 as the flags hides the keyboard without any extra conditions.
		InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(
				Context.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		((MainActivityTabbed) getActivity()).getSupportActionBar().setTitle(getActivity().getString(R.string.title_voicemail));

		View view = inflater.inflate(R.layout.fragment_voicemail_details, container, false);

		TextView contactInitials = (TextView) view.findViewById(R.id.voicemail_details_image_initials);

		// Contact name.
		TextView contactName = (TextView) view.findViewById(R.id.voicemail_details_name);
		TextView contactNumber = (TextView) view.findViewById(R.id.voicemail_details_number);
		TextView callBackName = (TextView) view.findViewById(R.id.voicemail_details_callback_title);

		// Set the name.
		if(!"".equals(voicemail.fromName))
		{
			// A one-character name is still shown at the end of this block, but it gets no
			// initials or callback title.
			if(voicemail.fromName.length() > 1)
			{
				String initials = voicemail.fromName.charAt(0) + "";
				// Builds two initials and uses the first word for the callback label. For example,
				// "Ann Lee" gives "AL" and "Call Ann". With "Ann", or with "Ann " where nothing
				// follows the space, the result is "A" and the whole name is used.
				if(voicemail.fromName.contains(" ") && voicemail.fromName.length() > voicemail.fromName.indexOf(" ") + 1)
				{
					initials += voicemail.fromName.charAt(voicemail.fromName.indexOf(" ") + 1);
					callBackName.setText(getString(R.string.call) + " " + voicemail.fromName.substring(0, voicemail.fromName.indexOf(" ")));
				}
				else
				{
					callBackName.setText(getString(R.string.call) + " " + voicemail.fromName);
				}
				contactInitials.setText(initials);
			}

			contactName.setText(voicemail.fromName);
		}
		// The number is always shown, formatted, even when no name is known.
		contactNumber.setText(FormatPhoneNumber.format(voicemail.fromNumber));

		// Date, duration and transcription
		TextView voicemailDate = (TextView) view.findViewById(R.id.voicemail_details_date);
		TextView voicemailDuration = (TextView) view.findViewById(R.id.voicemail_details_duration);
		TextView voicemailTranscription = (TextView) view.findViewById(R.id.voicemail_details_transcription);
		voicemailTranscription.setText(voicemail.getTranscription());
		voicemailDate.setText(voicemail.getReadableDate());

		//Format duration to have single digit seconds be formated 0:0(X)
		int tmpDuration = Integer.parseInt(voicemail.duration);
		String seconds;
		if((tmpDuration % 60) < 10)
		{
			seconds = "0" + tmpDuration % 60;
		}
		else
		{
			seconds = Integer.toString(tmpDuration % 60);
		}
		// Minutes are not padded, so durations over an hour show as, for example, "61:05".
		String stringDuration = (tmpDuration / 60) + ":" + seconds;
		voicemailDuration.setText(stringDuration);

		//If viewing saved voicemails hide the save layout
		if(!VoicemailFragment.isViewingNewVoicemail())
		{
			RelativeLayout saveLayout = (RelativeLayout) view.findViewById(R.id.voicemail_details_save_layout);
			saveLayout.setVisibility(View.INVISIBLE);
		}

		//User interactable items
		RelativeLayout callbackLayout = (RelativeLayout) view.findViewById(R.id.voicemail_details_callback_layout);
		callbackLayout.setOnClickListener(callBackOnClick);

		// Attached in both modes; the saved-list case hides the row below, so saving is offered
		// only for new voicemails.
		saveLayout = (RelativeLayout) view.findViewById(R.id.voicemail_details_save_layout);
		saveLayout.setOnClickListener(saveOnClick);

		//If you are viewing saved voricemails, hide the save layout.
		if(!VoicemailFragment.isViewingNewVoicemail())
		{
			saveLayout.setVisibility(View.GONE);
		}

		// Forwarding is offered for both new and saved voicemails.
		forwardLayout = (RelativeLayout) view.findViewById(R.id.voicemail_details_forward_layout);
		forwardLayout.setOnClickListener(forwardOnClick);

		//Contact layout
		RelativeLayout contactLayout = (RelativeLayout) view.findViewById(R.id.voicemail_details_contact_layout);
		CircleImageView availabilityCircle = (CircleImageView) view.findViewById(R.id.voicemail_details_availability_circle);

		// The presence circle uses the colour resource supplied by the matched contact.
		if(contact != null)
		{
			contactLayout.setOnClickListener(contactOnClick);
			contactLayout.setVisibility(View.VISIBLE);
			availabilityCircle.setImageResource(contact.getPresenceColor());
		}
		else
		{
			contactLayout.setVisibility(View.GONE);
			availabilityCircle.setVisibility(View.GONE);
			// Also hides the ring drawn around the presence circle, so no empty ring is left.
			view.findViewById(R.id.border_circle).setVisibility(View.GONE);
		}

		RelativeLayout deleteLayout = (RelativeLayout) view.findViewById(R.id.voicemail_details_delete_layout);
		// Delete works in both modes and uses the list that is being viewed when it is tapped.
		deleteLayout.setOnClickListener(deleteOnClick);

		return view;
	}

	@Override
	public void onResume()
	{
		// Shows the action bar again on each resume, in case another screen hid it.
		super.onResume();

		((MainActivityTabbed) getActivity()).getSupportActionBar().show();
	}
}
