/*
 * Runs the app's main screen: a tab host in the shared content container, a navigation drawer and
 * a floating action button, with other screens swapped into the same container and pushed onto the
 * back stack. onCreate builds the views, then a back-stack listener switches the toolbar between
 * drawer mode (no entries) and back-arrow mode (one or more entries), hiding the FAB and spinner
 * on pushed screens. onResume rechecks the account and security config and sends the user to the
 * login screen when they fail. Outgoing numbers go through callNumber, which either posts a
 * place-call event on the EventBus or starts a click-to-call API request on a background thread.
 * Public static fields (pd, vmailOrGreetingPlaying, onPSTNCall, mobileNumber) are shared state
 * open to any class, and setup order matters: the drawer toggle and navigation view must exist
 * before later steps use them.
 */
package com.lanralin.instavoip.android.softphone;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListAdapter;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListItem;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.govoip1.R;
import com.lanralin.instavoip.android.softphone.call.CallActiveFragmentBase;
import com.lanralin.instavoip.android.softphone.db.DatabaseManager;
import com.lanralin.instavoip.android.softphone.debug.DebugFragment;
import com.lanralin.instavoip.android.softphone.dialpad.DialerFragment;
import com.lanralin.instavoip.android.softphone.dialpad.DialerTextFragment;
import com.lanralin.instavoip.android.softphone.events.ActivityDebugOptionsUIEvent;
import com.lanralin.instavoip.android.softphone.events.ui.AccountReconfigureUIEvent;
import com.lanralin.instavoip.android.softphone.events.ui.CallTransferUIEvent;
import com.lanralin.instavoip.android.softphone.events.ui.PlaceCallUIEvent;
import com.lanralin.instavoip.android.softphone.service.IVService;
import com.lanralin.instavoip.android.softphone.service.InstavoipManager;
import com.lanralin.instavoip.android.softphone.utils.AppLog;
import com.lanralin.snapmobileandroid.LoginActivity;
import com.lanralin.snapmobileandroid.SNAPApplication;
import com.lanralin.snapmobileandroid.fragments.TabFragment;
import com.lanralin.snapmobileandroid.fragments.drawer.AboutFragment;
import com.lanralin.snapmobileandroid.fragments.drawer.AnsweringRuleFragment;
import com.lanralin.snapmobileandroid.fragments.drawer.EditUserProfileFragment;
import com.lanralin.snapmobileandroid.fragments.drawer.GreetingsFragment;
import com.lanralin.snapmobileandroid.fragments.drawer.PreferencesFragment;
import com.lanralin.snapmobileandroid.fragments.tabs.AddEditContactFragment;
import com.lanralin.snapmobileandroid.fragments.tabs.ContactFragment;
import com.lanralin.snapmobileandroid.fragments.tabs.details.ContactDetailsFragment;
import com.lanralin.snapmobileandroid.objects.AnsweringRule;
import com.lanralin.snapmobileandroid.objects.User;
import com.lanralin.snapmobileandroid.utilities.AppConstants;
import com.lanralin.snapmobileandroid.utilities.FormatPhoneNumber;
import com.lanralin.snapmobileandroid.utilities.helpers.LocalizationHelper;

import de.greenrobot.event.EventBus;

import org.acra.ACRA;

public class MainActivityTabbed extends MainActivity {
    private final String TAG = "MainActivityTabbed";

    /**
     * Bottom buttons and layouts from the call button bar, used only in add-or-transfer mode:
     * onResume shows the end-call and back buttons and hides the rest, and callNumber hides the
     * right-hand layout.
     */
    private FloatingActionButton mButtonEndCall;
    private FloatingActionButton mButtonBack;
    private RelativeLayout rightButtonLayout;
    private View mEndCallButtonView;

    /**
     * Static, so only one cellular-call wait dialog is referenced at a time; a new call to
     * placeCellularCall replaces it. onPause and a ten-second background timer both dismiss it.
     */
    public static ProgressDialog pd;
    /**
     * While no phone lines are engaged, onKeyDown sends the volume keys to the music stream when
     * this is true and to the ring stream otherwise.
     */
    public static boolean vmailOrGreetingPlaying = false;
    private static boolean noPromptIsChecked = false;
    public static boolean onPSTNCall = false;
    /**
     * Set by checkMobile to the formatted SIM line number, or to null when the device reports
     * none. placeCellularCall strips the formatting and sends it as the click-to-call origination.
     */
    public static String mobileNumber = null;


    ActionBarDrawerToggle mDrawerToggle;
    DrawerLayout mDrawerLayout;
    NavigationView mNavigationView;
    Toolbar toolbar;
    /**
     * Analytics tracker taken from the application object in onCreate. The drawer, FAB, menu and
     * bug-report handlers use it to send screen and event hits.
     */
    protected Tracker mTracker;
    /**
     * Kept in step by the drawer toggle's open and close callbacks, so onBackPressed can close an
     * open drawer before it pops fragments or leaves.
     */
    private boolean drawerOpen = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and before any view is inflated, so the
        // layout picks it up.
        SNAPApplication.setTheme(this);

        // Window features have to be requested before content is set; this comes ahead of
        // setContentView.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);
        SNAPApplication.loggingIn = false;
        // kickToLogin only starts LoginActivity and does not finish this one, so onCreate keeps
        // going and builds its views even when the account check fails.
        testForActiveAccount();
        setContentView(R.layout.main_activity_layout);
        // Setup the tabbed view
        FragmentTransaction mFragmentTransaction = getSupportFragmentManager().beginTransaction();
        // The tab host is committed without addToBackStack, so it is the root. A back-stack count
        // of zero therefore means the top level, and the listener below depends on that.
        mFragmentTransaction.replace(R.id.containerView, new TabFragment()).commit();


        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        // Get Google Analytics tracker
        mTracker = AndroidSoftphone.androidSoftphone.getDefaultTracker();

        // Fills mobileNumber early, and forces the stored call type to SIP when the device reports
        // no line number.
        checkMobile();

        // The order of the next calls matters. setupToolbarDrawer needs mDrawerLayout, found
        // above, and creates mDrawerToggle, which the back-stack listener and onPostCreate use.
        // setupNavigationViewClickEvents assigns mNavigationView, which setupNavigationHeader and
        // setupNavigationMenu dereference.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        setupToolbarDrawer(toolbar);
        setupNavigationViewClickEvents();
        setupNavigationHeader();
        setupNavigationMenu();
        setupFAB();

        mEndCallButtonView = findViewById(R.id.call_button_outer_layout);
        mButtonEndCall = (FloatingActionButton) findViewById(R.id.call_bottom_left_button);
        mButtonBack = (FloatingActionButton) findViewById(R.id.call_bottom_right_button);
        rightButtonLayout = (RelativeLayout) findViewById(R.id.call_bottom_right_layout);

        // Manage the drawer, search icon, spinner and FAB as the back stack changes
        getSupportFragmentManager().addOnBackStackChangedListener(
               new FragmentManager.OnBackStackChangedListener() {
                   @Override
                   public void onBackStackChanged() {
                       // Zero entries means only the root tab host is showing. Any pushed screen
                       // locks the drawer closed and turns the toggle's icon into a back arrow,
                       // whose clicks go to onBackPressed.
                       int backStackEntryCount = getSupportFragmentManager().getBackStackEntryCount();
                       if (backStackEntryCount > 0) {
                           // A fragment is present (is not the 'top-level' fragment)
                           mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                           mDrawerToggle.setDrawerIndicatorEnabled(false);

                           try {
                               // TabFragment.menu is a static field filled in by the tab host. The
                               // catch absorbs failures such as the menu not being created yet, so
                               // the rest of the toolbar switch still runs.
                               if (TabFragment.menu.findItem(R.id.action_bar_search) != null) {
                                   TabFragment.menu.findItem(R.id.action_bar_search).collapseActionView();
                               }
                           } catch (Exception e) {
                               e.printStackTrace();
                           }

                           Spinner actionSpinner = (Spinner) findViewById(R.id.nav_spinner);

                           if (actionSpinner != null) {
                               actionSpinner.setVisibility(View.GONE);
                           }

                           // Pushed screens show a toolbar title, which some of them set
                           // themselves (showAbout, for example); the top level hides it and shows
                           // the navigation spinner instead.
                           getSupportActionBar().setDisplayShowTitleEnabled(true);

                           // Hiding the FAB on pushed screens keeps it from opening a second
                           // dialer or the call screen on top of them; it reappears only at the
                           // top level.
                           findViewById(R.id.fab).setVisibility(View.GONE);
                       } else {
                           // Back at the top level
                           mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                           mDrawerToggle.setDrawerIndicatorEnabled(true);
                           // The title is reset to the app name before being hidden, so a title
                           // set by a pushed screen does not linger.
                           getSupportActionBar().setTitle(getString(R.string.app_name));

                           getSupportActionBar().setDisplayShowTitleEnabled(false);
                           getSupportActionBar().show();

                           Spinner actionSpinner = (Spinner) findViewById(R.id.nav_spinner);

                           if (actionSpinner != null) {
                               actionSpinner.setVisibility(View.VISIBLE);
                           }
                           findViewById(R.id.toolbar_dropshadow).setVisibility(View.GONE);
                           findViewById(R.id.fab).setVisibility(View.VISIBLE);
                       }
                   }
               }
        );

        // Build the API Client
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }

    } // onCreate

    @Override
    public void onResume() {
        super.onResume();

        // The account and header are checked again on every resume, because the login state and
        // user profile can change while another activity or screen is in front.
        testForActiveAccount();
        setupNavigationHeader();
        // Reads the static answering-rule list, which may still be empty if the fetch started in
        // setupNavigationMenu has not finished.
        onUpdate(); // Refresh the answering rule shown in the navigation header

        // mAddOrTransferCall is an inherited flag. Both FABs share addCallButtonListener, and
        // showDialer pushes a new dialer entry onto the back stack each time this branch runs.
        if (mAddOrTransferCall) {  // If the current active call is on hold and the user wants to call or transfer
            mEndCallButtonView.setVisibility(View.GONE);
            rightButtonLayout.setVisibility(View.GONE);        // Right side button array
            mButtonBack.setVisibility(View.VISIBLE);
            mButtonEndCall.setVisibility(View.VISIBLE);

            // Assign image and listener
            mButtonEndCall.setImageResource(R.drawable.ic_call_end_white_36dp);
            mButtonBack.setImageResource(R.drawable.ic_arrow_back_white_36dp);
            mButtonEndCall.setOnClickListener(addCallButtonListener);
            mButtonBack.setOnClickListener(addCallButtonListener);

            // show dialer by default
            showDialer();
        } else {
            mEndCallButtonView.setVisibility(View.GONE);
            rightButtonLayout.setVisibility(View.GONE);
            mButtonBack.setVisibility(View.GONE);
            mButtonEndCall.setVisibility(View.GONE);
        }

        LocalizationHelper.setupCountryCode(this);

        // Check legacy / secure values
        String security = User.checkUIConfig("PORTAL_LEGACY_WINDOW_BEHAVIOR", null);
        if ("force_reset".equals(security) && User.getSecurityLegacyMode()) {
            kickToLogin();
        } else if ("reject_and_email".equals(security) && User.getSecurityLegacyMode()) {
            kickToLogin();
        } else if (User.getSecurityNullScope()) {
            // Scope in user info is null -- force user to log out
            kickToLogin();
        } else {
            // Check Scope for "secure"
            boolean secure = User.isSecure();
            // Inform user with warn
            if ("warn".equals(security) && !secure) {
                // Not cancelable, so the warning can only be cleared with the OK button, whose
                // listener does nothing beyond closing the dialog.
                AlertDialog.Builder adb = new AlertDialog.Builder(this);
                adb.setTitle(getResources().getString(R.string.android_legacy_login_error_title));
                adb.setMessage(getResources().getString(R.string.android_legacy_login_warn));
                adb.setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                adb.setCancelable(false);
                adb.create().show();
            }

            // Reset security values
            User.resetSecurityValues(false);
        }
    } // onResume()

    @Override
    protected void onStart() {
        // Paired with onStop: the client connects on each start and disconnects on each stop, so
        // location callbacks arrive only while the activity is visible.
        mGoogleApiClient.connect();
        super.onStart();
    }

    @Override
    protected void onStop() {
        mGoogleApiClient.disconnect();
        super.onStop();
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // getLastLocation can return null when there is no cached fix. The country code is then
        // set up only by onResume, which calls setupCountryCode whatever the location.
        mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        if (mLastLocation != null) {
            LocalizationHelper.setupCountryCode(this);
        }
    }

    /**
     * Connection failures and suspensions are ignored, so mLastLocation keeps whatever value it
     * last had.
     */
    @Override
    public void onConnectionFailed(ConnectionResult result) {}

    @Override
    public void onConnectionSuspended(int connection) {}

    @Override
    public void onPause() {
        // The wait dialog belongs to this activity's window, so it is dismissed before the
        // activity leaves the foreground. The field is static and may still hold a dialog from an
        // earlier call.
        if (pd != null) {
            pd.dismiss();
        }
        super.onPause();
    }

    @Override
    public void onBackPressed() {

        // If Add Contact Fragment is active or there is text in an edit text field
        if (AddEditContactFragment.addingOrEditing) {

            //attempt to hide the keyboard if it is active before displaying alert box
            if (this.getCurrentFocus() != null) {
                // The keyboard is hidden first, so it does not cover the discard dialog.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
            }

            // Display alert dialog with a discard or cancel option
            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            adb.setMessage(getString(R.string.discard_changes));
            adb.setPositiveButton(R.string.discard, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    // The flag is cleared before popping; otherwise the next back press would
                    // prompt again for a screen that is already gone.
                    AddEditContactFragment.addingOrEditing = false;
                    getSupportFragmentManager().popBackStack();
                }
            });
            adb.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // do nothing
                }
            });
            adb.create().show();
        } else {    // Otherwise execute

            // If the Dialer Fragment is present and the user is on a call
            int count = getSupportFragmentManager().getBackStackEntryCount();
            // The dialer is matched by type, either variant, in the shared container. With a call
            // up, back returns to the call state instead of popping the dialer.
            if (((getSupportFragmentManager().findFragmentById(R.id.containerView) instanceof DialerFragment)
                    || (getSupportFragmentManager().findFragmentById(R.id.containerView) instanceof DialerTextFragment))
                    && onCall()) {
                checkCallStatus();
                // A call placed from the add-call dial pad has left add-call mode before this
                // back, so its assisted transfer stays pending.
                if (mAddOrTransferCall) CallActiveFragmentBase.assistTransfer = false;
                // Add-or-transfer mode ends here, so the next onResume restores the normal button
                // bar instead of reopening the dialer.
                mAddOrTransferCall = false;
            } else {
                // Else If the Drawer Menu is open
                if (drawerOpen) {
                    mDrawerLayout.closeDrawers();
                } else {
                    // Else if a fragment is on the back stack
                    if (count > 0) {
                        // The title is hidden before the pop; the back-stack listener then sets it
                        // again for whatever screen is left.
                        getSupportActionBar().setDisplayShowTitleEnabled(false);
                        getSupportFragmentManager().popBackStack();
                    } else {
                        // elseIf on a call -- end the call and kill off the call screen
                        if (onCall()) {
                            // With nothing on the back stack and a call still up, back returns to
                            // the call instead of leaving the activity.
                            checkCallStatus();
                            mAddOrTransferCall = false;
                        } else {
                            //Else do the standard
                            super.onBackPressed();
                        }
                    }
                }
            }
        }
    } // onBackPressed

    // If the user is logged out, or detects bad creds due to password change, we need to mash them back to the login screen
    public void testForActiveAccount() {
        // Both branches go to login; the account count only decides which comment applies. The
        // credential check below runs independently, so a missing account with an empty username
        // calls kickToLogin twice.
        if (!DatabaseManager.getInstance().haveActiveAccount()) {
            if (DatabaseManager.getInstance().getAccountCount() == 0) {
                // Account doesn't exist. Start the LoginActivity.
                kickToLogin();
            } else {
                // Account does exist, but it must be INactive.
                kickToLogin();
            }
        }

        // Only empty strings match: "".equals(null) is false, so a null username, password or
        // domain does not trigger a redirect here.
        if ( ("".equals(User.getUsername())) || ("".equals(User.getPassword())) || ("".equals(User.getDomain())) ) {
            kickToLogin();
        }
    }

    /**
     * Starts LoginActivity without finishing this activity or clearing the task, so this activity
     * stays beneath it. The same log line is written whatever the cause.
     */
    private void kickToLogin() {
        Log.e(TAG, "No account found. returning to LoginActivity.");
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        // The contact screen's state machine is reset so that it starts fresh after the user logs
        // back in.
        ContactFragment.resetStateMachine(); // clean up loose ends
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Run after state restore, so the toggle icon matches whether the drawer came back open or
        // closed.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggle
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Activate Navigation Drawers and other toolbar menu
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        if (item.getItemId() == R.id.action_bar_add_contact) {
            Bundle data = new Bundle();
            // -1 goes in the "Contact Position" key for the add action, while showEditContact puts
            // a real list position under the same key.
            data.putInt("Contact Position", -1);
            showAddContact(data);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // Updates the answering rule shown in the navigation header. Called in onResume.
    public void onUpdate() {
        int size = AnsweringRule.myAnsweringRules.size();
        if (size > 0) {
            boolean activeRule = false;
            for (int i = 0; i < size; i++) {
                if (AnsweringRule.myAnsweringRules.get(i).isActive) {
                    activeRule = true;
                    ((TextView) mNavigationView.getHeaderView(0).
                            findViewById(R.id.nav_answering_rule)).setText(AnsweringRule.myAnsweringRules.get(i).name);
                }
            }   // endfor over all answering rules
            if (!activeRule) {
                ((TextView) mNavigationView.getHeaderView(0).
                        findViewById(R.id.nav_answering_rule)).setText(AnsweringRule.myAnsweringRules.get(0).name);
            }
        } else if (size == 0) {
            // No rules found
            ((TextView) mNavigationView.getHeaderView(0).
                    findViewById(R.id.nav_answering_rule)).setText(getString(R.string.no_answering_rules));
        }
    }

    // Handle nav menu click events
    public void setupNavigationViewClickEvents() {
        // Assigns mNavigationView; setupNavigationHeader, setupNavigationMenu and onUpdate all
        // read it afterwards.
        mNavigationView = (NavigationView) findViewById(R.id.navview);
        mNavigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                // The drawer closes before the chosen screen is pushed; pushing it also locks the
                // drawer through the back-stack listener.
                mDrawerLayout.closeDrawers();

                switch (menuItem.getItemId()) {
                    case R.id.nav_item_answering_rules:
                        showAnsweringRules();
                        break;
                    case R.id.nav_item_greetings:
                        showGreetings();
                        break;
                    case R.id.nav_item_settings:
                        showSettings();
                        break;
                    case R.id.nav_item_about:
                        showAbout();
                        break;
                    case R.id.nav_item_bug_report:
                        showBugReport();
                        break;
                    case R.id.nav_item_logout:
                        showLogout();
                        break;
                    default:
                        break;
                }
                // Returning false tells NavigationView not to show the tapped item as selected, so
                // no item stays highlighted after its screen is closed.
                return false;
            }
        });
    }

    /**
     * Builds the name and initials from whichever of the first and last names are non-null and
     * non-empty. Example: first "Ann" and last "Bell" give "Ann Bell" and "AB"; only "Bell" gives
     * "Bell" and "B"; neither leaves both blank.
     */
    public void setupNavigationHeader() {
        String fullName = "";
        String initials = "";
        String login = "";

        View headerView = mNavigationView.getHeaderView(0);

        // Check for names
        if (User.getFirstName() != null && User.getFirstName().length() >= 1) {
            if (User.getLastName() != null && User.getLastName().length() >= 1) {
                // User has first and last names
                fullName = User.getFirstName() + " " + User.getLastName();
                initials = User.getFirstName().charAt(0) + "" + User.getLastName().charAt(0);
            } else {
                // User only has first names
                fullName = User.getFirstName();
                initials = User.getFirstName().charAt(0) + "";
            }
        } else {
            if (User.getLastName() != null && User.getLastName().length() >= 1) {
                // User only has last names
                fullName = User.getLastName();
                initials = User.getLastName().charAt(0) + "";
            }
        }

        // Username in all situations
        if (User.getExtension() != null) {
            login = User.getExtension();
        }
        ((TextView) headerView.findViewById(R.id.header_user_full_name)).setText(fullName);
        ((TextView) headerView.findViewById(R.id.header_user_image_initials)).setText(initials);
        ((TextView) headerView.findViewById(R.id.header_user_login)).setText(login);

        // Open User Profile on click
        View.OnClickListener navHeaderClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showUserProfile();
            }
        };
        headerView.findViewById(R.id.header_user_profile_layout).setOnClickListener(navHeaderClickListener);
        headerView.findViewById(R.id.header_user_circle_image).setOnClickListener(navHeaderClickListener);
    }

    private void setupNavigationMenu() {
        // Answering Rules
        if (User.checkBoolUIConfig("MOBILE_ANDROID_ENABLE_ANSWERING_RULES", true)) {
            AnsweringRuleFragment.getAnsweringRulesTask = new AnsweringRule.GetAnsweringRulesTask().execute(this, this);

            mNavigationView.getHeaderView(0).findViewById(R.id.answering_rule_navigation_drawer).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showAnsweringRules();
                    }
            });
        } else {
            // Hide the answering rule stuff from the navigation drawer
            mNavigationView.getHeaderView(0).findViewById(R.id.answering_rule_navigation_drawer).setVisibility(View.GONE);
            mNavigationView.getMenu().removeItem(R.id.nav_item_answering_rules);
        }

        // Greetings should stay hidden from the navigation drawer if UIConfig is set to false
        if (!User.checkBoolUIConfig("MOBILE_ANDROID_ENABLE_GREETING_RECORD", true)) {
            mNavigationView.getMenu().removeItem(R.id.nav_item_greetings);
        }
    }

    public void setupToolbarDrawer(Toolbar toolbar) {
        // The app name is used as both the open and the close accessibility description.
        mDrawerToggle = new ActionBarDrawerToggle(
                this,
                mDrawerLayout,
                toolbar,
                R.string.app_name,
                R.string.app_name
        ) {
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                drawerOpen = false;

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // After opening, the slide offset is reset to 0, as in onDrawerSlide below, so the
                // hamburger icon stays a hamburger and never turns into an arrow.
                super.onDrawerSlide(drawerView, 0);
                drawerOpen = true;

                Log.i(TAG, "Setting screen name: " + "Nav Menu");
                mTracker.setScreenName("Nav Menu Screen");
                mTracker.send(new HitBuilders.ScreenViewBuilder().build());
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // The real offset is replaced by 0, so dragging the drawer does not animate the
                // toggle icon.
                super.onDrawerSlide(drawerView, 0);
            }
        };
        // Once the indicator is turned off, the toolbar's navigation icon is a back arrow, and its
        // clicks run the same logic as the hardware back key.
        mDrawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // The toggle is registered as the drawer listener, so the open and close overrides above
        // keep drawerOpen current.
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        mDrawerToggle.syncState();
    } // setupToolbarDrawer


    public void setupFAB() {
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        final Context tabbed = this;
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // if the Search Icon is not null
                if (TabFragment.menu != null && TabFragment.menu.findItem(R.id.action_bar_search) != null) {
                    TabFragment.menu.findItem(R.id.action_bar_search).collapseActionView();
                }
                mTracker.send(new HitBuilders.EventBuilder().setCategory("FAB").setAction("Selected").build());

                // With a call up, the FAB brings the call screen forward; REORDER_TO_FRONT reuses
                // an existing instance of it instead of starting a new one. Otherwise it opens the
                // dialer.
                if (onCall()) {
                    checkCallStatus();
                    Intent intent = new Intent(tabbed, CallActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(intent);
                } else {
                    showDialer();
                }
            } // onClick
        }); // setOnClickListener
    }  // setupFAB

    public void showDialer() {

        // Refreshes mobileNumber and the fallback call type before the dialer can place a call.
        checkMobile();

        // The transfer flags and line ID are passed in from inherited fields, so a dialer opened
        // during a transfer carries them along.
        DialerTextFragment dtf = DialerTextFragment.newInstance(false, mTransferCall, mTransferLineID, -1);
        findViewById(R.id.toolbar_dropshadow).setVisibility(View.GONE);

        // Pushed under the tag "DialerTextFragment" and added to the back stack, which triggers
        // the listener's pushed-screen mode.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.containerView, dtf, "DialerTextFragment")
                .addToBackStack(null)
                .commit();
    }

    /**
     * Toggles the debug screen: 306# on the dial pad opens its options, "Disable Debug" closes it.
     */
    @SuppressWarnings({"unused", "UnusedParameters"})
    public void onEventMainThread(ActivityDebugOptionsUIEvent event) {
        // greenrobot EventBus delivers this on the main thread, based on the method name. Without
        // a debug screen it pushes one under DebugFragment.TAG; with one present it pops by that
        // name, inclusive, which also removes any entries pushed above it.
        if (getSupportFragmentManager().findFragmentByTag(DebugFragment.TAG) == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.containerView, DebugFragment.newInstance(""), DebugFragment.TAG)
                    .addToBackStack(DebugFragment.TAG)
                    .commit();
        } else {
            getSupportFragmentManager().popBackStack(DebugFragment.TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    public void callNumber(final String number) {

        // Set up to call phone number

        final SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(this);
        // With no stored value, the call type is SIP.
        final int callType = SP.getInt("calltype.enable", AppConstants.CALL_TYPE_SIP);

        // Nothing happens, and no feedback is given, when calling is not allowed or the number is
        // null or empty.
        if (SNAPApplication.ableToPlaceCall(this)) {
            if (number != null && number.length() > 0) {

                // If we make an outgoing call with a call already in progress, we are Blind transfering
                if (onCall()) {
                    // Hide the right side button
                    rightButtonLayout.setVisibility(View.GONE);

                    AppLog.d(TAG, "UI event to place call to number: " + number);
                    EventBus.getDefault().post(new PlaceCallUIEvent(number));

                } else {   // not currently in a call

                    // calltype == 0 -- call with softphone
                    // calltype == 1 -- cellular call
                    // calltype == 2 -- prompt the user
                    switch (callType) {
                        case AppConstants.CALL_TYPE_SIP: {
                            rightButtonLayout.setVisibility(View.GONE);

                            AppLog.d(TAG, "UI event to place call to number: " + number);
                            EventBus.getDefault().post(new PlaceCallUIEvent(number));

                            break;
                        }
                        case AppConstants.CALL_TYPE_CELL: {
                            placeCellularCall(number);
                            break;
                        }
                        case AppConstants.CALL_TYPE_PROMPT: {
                            // Set icons for dialog
                            Drawable d = getResources().getDrawable(R.drawable.ic_phone_android_black_24dp);
                            Drawable drawerDrawable = getResources().getDrawable(R.drawable.ic_dialer_sip_black_24dp);

                            // Set Alpha
                            try {
                                d.setAlpha(138);
                                drawerDrawable.setAlpha(138);
                            } catch (NullPointerException ignore) {
                            }

                            MaterialSimpleListAdapter adapter = new MaterialSimpleListAdapter(new MaterialSimpleListAdapter.Callback() {
                                @Override
                                public void onMaterialListItemSelected(MaterialDialog dialog, int index, MaterialSimpleListItem item) {
                                    // Index 0 is the softphone entry and index 1 the cellular
                                    // entry, in the order they are added below.
                                    switch (index) {
                                        case 0:
                                            // When "don't ask again" is ticked, the chosen route
                                            // is saved as the call type, so later calls skip this
                                            // prompt and go straight to that case.
                                            if (SP.getBoolean("call_prompt_disabled", false)) {
                                                SP.edit().putInt("calltype.enable", AppConstants.CALL_TYPE_SIP).apply();
                                            }
                                            rightButtonLayout.setVisibility(View.GONE);

                                            AppLog.d(TAG, "UI event to place call to number: " + number);
                                            EventBus.getDefault().post(new PlaceCallUIEvent(number));
                                            dialog.dismiss();
                                            break;
                                        case 1:
                                            if (SP.getBoolean("call_prompt_disabled", false)) {
                                                SP.edit().putInt("calltype.enable", AppConstants.CALL_TYPE_CELL).apply();
                                            }
                                            placeCellularCall(number);
                                            dialog.dismiss();
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            });

                            adapter.add(new MaterialSimpleListItem.Builder(this)
                                    .content("Call via " + getString(R.string.app_name))
                                    .icon(drawerDrawable)
                                    .backgroundColor(Color.WHITE)
                                    .build());
                            adapter.add(new MaterialSimpleListItem.Builder(this)
                                    .content("Call via Cellular")
                                    .icon(d)
                                    .backgroundColor(Color.WHITE)
                                    .build());

                            MaterialDialog dialog = new MaterialDialog.Builder(this)
                                    .title(R.string.cell_prompt_dialog)
                                    .adapter(adapter, null)
                                    .checkBoxPromptRes(R.string.dont_ask_again, false, new CompoundButton.OnCheckedChangeListener() {
                                        @Override
                                        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                                            SP.edit().putBoolean("call_prompt_disabled", b).apply();
                                        }
                                    })
                                    .build();
                            dialog.show();

                            break;
                        } // case 2
                        default: break;
                    }  // switch on (enumerated) call type

                } // else (not currently in a call)
            }
        }
    } // callNumber()


    public void transferNumber(int lineID, String dest) {
        // Only posts the transfer request; whichever subscriber handles CallTransferUIEvent
        // carries it out.
        EventBus.getDefault().post(new CallTransferUIEvent(lineID, dest));
    }

    private void placeCellularCall(final String destination) {
        // Replaces the static dialog reference. The dialog is cancelable, so the user can dismiss
        // it early without stopping the request.
        pd = new ProgressDialog(this);
        pd.setMessage(getString(R.string.cellular_call_wait_message_1) + " " + FormatPhoneNumber.format(destination)
                + "." + "\n" + getString(R.string.cellular_call_wait_message_2));
        pd.setIndeterminate(true);
        pd.setCancelable(true);
        pd.show();

        // Make API call for external call
        Thread call = new Thread(new Runnable() {
            public void run() {

                // Prepares a Looper for this worker thread so that code which needs one on the
                // current thread can run here. The loop itself is never started.
                Looper.prepare(); //For Preparing Message Pool for the child Thread in order to supress error
                // Set up call detail
                String user = User.getExtension() + "@" + User.getDomain();
                // The call ID is "mobileClick2Call_" plus the domain plus the current time in
                // milliseconds, e.g. "mobileClick2Call_example.com_<millis>".
                String callid = "mobileClick2Call_" + User.getDomain() + "_" + Long.toString(System.currentTimeMillis());
                String dest = destination;
                String orig = mobileNumber;
                orig = FormatPhoneNumber.removeFormat(orig);

                String addl = "callid=" + callid +
                        "&uid=" + user +
                        "&destination=" + "sip:" + dest + "@" + SNAPApplication.hostname +
                        "&origination=" + orig;

                SNAPApplication.getApiData("call", "call", addl);
            }
        });
        call.start();

        // Dismiss the progress dialog after a delay
        new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(10000);
                    if (pd != null) {
                        pd.dismiss();
                    }
                } catch (InterruptedException e) {
                    // Do Nothing
                }
            }
        }).start();
    }


    // The following generally come from the Contacts Tab.
    /**
     * Calls FragmentTransaction to display the addContact fragment
     *
     * @param bundle contains the contact's information to pre-fill data fields
     */
    public void showAddContact(Bundle bundle) {
        // Each of these screens replaces the shared container and is added to the back stack, so
        // the listener locks the drawer and hides the FAB while it shows.
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        AddEditContactFragment cf = new AddEditContactFragment();
        cf.setArguments(bundle);
        fragmentTransaction.replace(R.id.containerView, cf, "AddEditContactFragment")
                .addToBackStack(null)
                .commit();
    }


    /**
     * Displays the contactDetails fragment for a selected contact.
     *
     * @param bundle contains integer key indicating the contact's position in the list
     */
    public void showContactDetails(Bundle bundle) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        ContactDetailsFragment cf = new ContactDetailsFragment();
        cf.setArguments(bundle);
        fragmentTransaction.replace(R.id.containerView, cf, "ContactDetailsFragment")
                .addToBackStack(null).commit();
    }


    /**
     * Displays the editContact fragment
     *
     * @param position provides integer indicating the contact's position in the list
     */
    public void showEditContact(int position) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        AddEditContactFragment cf = new AddEditContactFragment();
        Bundle args = new Bundle();
        // Same "Contact Position" key as the add action in onOptionsItemSelected, here holding a
        // real list position.
        args.putInt("Contact Position", position);
        cf.setArguments(args);
        fragmentTransaction.replace(R.id.containerView, cf, "AddEditContactFragment")
                .addToBackStack(null)
                .commit();
    }

    // These methods are for handling the drawer menu options
    public void showUserProfile() {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // Each drawer screen sends a "Nav Menu" analytics event before its transaction is
        // committed.
        mTracker.send(new HitBuilders.EventBuilder().setCategory("Nav Menu").setAction("User Profile Shown").build());
        fragmentTransaction.replace(R.id.containerView,
                new EditUserProfileFragment(),
                "EditUserProfileFragment").addToBackStack(null).commit();
    }


    private void showAnsweringRules() {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        mTracker.send(new HitBuilders.EventBuilder().setCategory("Nav Menu").setAction("Answering Rules Selected").build());
        fragmentTransaction.replace(R.id.containerView,
                new AnsweringRuleFragment(),
                "AnsweringRuleFragment").addToBackStack(null).commit();
    }


    private void showGreetings() {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        mTracker.send(new HitBuilders.EventBuilder().setCategory("Nav Menu").setAction("Greetings Selected").build());
        fragmentTransaction.replace(R.id.containerView,
                new GreetingsFragment(),
                "GreetingsFragment").addToBackStack(null).commit();
    }


    private void showSettings() {
        // Refreshes mobileNumber and the call-type fallback before the preferences screen is
        // shown.
        checkMobile();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        mTracker.send(new HitBuilders.EventBuilder().setCategory("Nav Menu").setAction("Settings Selected").build());
        fragmentTransaction.replace(R.id.containerView,
                new PreferencesFragment(),
                "PreferencesFragment").addToBackStack(null).commit();
    }

    private void showAbout() {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.containerView,
                new AboutFragment(),
                "AboutFragment").addToBackStack(null).commit();
        try {
            // Set right after commit. The try absorbs a failure such as a missing action bar, and
            // the back-stack listener turns on title display for pushed screens.
            getSupportActionBar().setTitle(getString(R.string.title_about));
        } catch (Exception ignore) {}

        mTracker.send(new HitBuilders.EventBuilder().setCategory("Nav Menu").setAction("About Selected").build());
    }


    public void showBugReport() {
        final EditText input = new EditText(this);
        input.setMaxLines(4);

        // Layout parameters of the input bug report
        FrameLayout container = new FrameLayout(this);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT. The margins are given in dp and turned into
        // pixels by the screen density: at density 2.0, 19 and 14 become 38 and 28 pixels.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -2);
        float d = getResources().getDisplayMetrics().density;
        params.leftMargin = (int) (19.0f * d);
        params.rightMargin = (int) (14.0f * d);
        input.setLayoutParams(params);

        container.addView(input);
        final Context tabbed = this;

        //The following block builds the the bug report layout
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.settings_submit_log_title))
                .setMessage(getString(R.string.settings_submit_log_message))
                .setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        try {
                            // The exception is thrown and caught at once, only to get an exception
                            // object for ACRA's handleSilentException, which sends a report
                            // without crashing the app. The user's notes are recorded as a
                            // breadcrumb before the report goes out.
                            throw new RuntimeException("User submitted log file.");
                        } catch (Exception caughtException) {
                            SNAPApplication.trackBreadcrumb("User notes: " + input.getText().toString());
                            ACRA.getErrorReporter().handleSilentException(caughtException);
                            String thanks = tabbed.getString(R.string.settings_submit_log_thanks);

                            // Track report selection
                            mTracker.send(new HitBuilders.EventBuilder().setCategory("Nav Menu").setAction("Log File Sent").build());
                            Toast.makeText(tabbed.getApplicationContext(), thanks, Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .create();

        input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // The keyboard is forced visible once the notes field has focus, so the user
                    // can type at once.
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
        // Assign container to dialog and show
        dialog.setView(container);
        dialog.show();
    }


    private void showLogout() {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle(getString(R.string.logout));
        adb.setMessage(getString(R.string.settings_logout_confirm));
        adb.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                mTracker.send(new HitBuilders.EventBuilder().setCategory("Nav Menu").setAction("Logout performed").build());
                // false is passed for autologin on a logout the user chose from the menu.
                performLogout(false);
            }
        }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // do nothing
            }
        });
        adb.create().show();
    }

    public void performLogout(boolean autologin) {
        // The user data and accounts are removed, and the reconfigure event is posted, before the
        // login screen is launched.
        User.user.destroyUser(getApplicationContext(), autologin);
        SNAPApplication.deleteAccounts();
        EventBus.getDefault().post(new AccountReconfigureUIEvent());

        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
        // NEW_TASK together with CLEAR_TASK makes LoginActivity the only activity in a fresh task,
        // so back cannot return to the logged-in screens.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);

        // mIVService is an inherited service reference and must be bound here, or this line fails.
        mIVService.stopForeground(true);
        finish();
    }

    private void optionShowStop() {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle(getString(R.string.disconnect));
        adb.setMessage(getString(R.string.main_menu_stop_confirm));
        adb.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                optionPerformStop();
            }
        }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // do nothing
            }
        });
        adb.create().show();
    }

    private void optionPerformStop() {
        // Order: shut down the VoIP manager, drop foreground status, unbind, then stop. A service
        // with bound clients keeps running after stopService, so the unbind comes first.
        IVService.getInstavoipMgr().shutdown();
        mIVService.stopForeground(true);
        doUnbindService();

        stopService(new Intent(this, IVService.class));
        finish();
    }

    public void optionRestartAccount() {
        Toast.makeText(this, getString(R.string.restarting_account), Toast.LENGTH_SHORT).show();
        IVService.getInstavoipMgr();
        // Every account line is restarted through the manager's phone line manager; the toast is
        // shown first, since the restart itself gives no feedback here.
        InstavoipManager.getInstaVoIP().phoneLineManager().restartAllAccounts();
    }
    /*
     * Volume controls
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean eventHandled = true;

        // Volume keys are handled here only when no phone line is in use; during a call every key
        // goes to the superclass.
        if (IVService.getInstavoipMgr().linesInUseCount() == 0) {
            // When there are no engaged phone lines, we handle the Volume keys here
            AudioManager audio = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
            switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_UP: {
                    if (!vmailOrGreetingPlaying) {
                        // FLAG_SHOW_UI shows the system volume panel. Returning true for these
                        // keys stops the default volume handling from running as well.
                        audio.adjustStreamVolume(AudioManager.STREAM_RING, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                    } else {
                        audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                    }
                    break;
                }

                case KeyEvent.KEYCODE_VOLUME_DOWN: {
                    if (!vmailOrGreetingPlaying) {
                        audio.adjustStreamVolume(AudioManager.STREAM_RING, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                    } else {
                        audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                    }
                    break;
                }

                default:
                    eventHandled = super.onKeyDown(keyCode, event);
                    break;
            }
        } else {
            eventHandled = super.onKeyDown(keyCode, event);
        }

        return eventHandled;
    }

    public void checkMobile() {
        try {
            // getLine1Number may return null or an empty string. Any exception, including one from
            // missing permission, is swallowed and leaves mobileNumber and the preference as they
            // were.
            TelephonyManager tMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            String mPhoneNumber = tMgr.getLine1Number();
            if ("".equals(mPhoneNumber) || mPhoneNumber == null) {
                mobileNumber = null;
                SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(AndroidSoftphone.androidSoftphone);
                // placeCellularCall sends mobileNumber as the origination, so without a device
                // number the stored call type falls back to SIP.
                SP.edit().putInt("calltype.enable", AppConstants.CALL_TYPE_SIP).apply();
            } else {
                mobileNumber = FormatPhoneNumber.format(mPhoneNumber);
            }
        } catch (Exception ignore) {
        }
    }
}
