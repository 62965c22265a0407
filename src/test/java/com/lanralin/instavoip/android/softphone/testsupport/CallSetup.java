package com.lanralin.instavoip.android.softphone.testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.lanralin.instavoip.android.softphone.CallActivity;
import com.lanralin.instavoip.android.softphone.MainActivityTabbed;
import com.lanralin.instavoip.android.softphone.base.ServiceAttachedActivity;
import com.lanralin.instavoip.android.softphone.db.DatabaseManager;
import com.lanralin.instavoip.android.softphone.events.AccountStatusChangeEvent;
import com.lanralin.instavoip.android.softphone.exception.IVServiceNotConnectedException;
import com.lanralin.instavoip.android.softphone.service.IVService;
import com.lanralin.instavoip.android.softphone.service.InstavoipManager;
import com.lanralin.snapmobileandroid.LoginActivity;
import com.lanralin.snapmobileandroid.fragments.tabs.ContactFragment;
import com.lanralin.snapmobileandroid.testsupport.BehindLicence;
import com.lanralin.snapmobileandroid.testsupport.MainLooper;
import com.minovex.instavoip.callmgr.Account;
import com.minovex.instavoip.standin.FarEnd;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * Shared setup for the call tests: behind the licence, on the main screen, VoIP service bound,
 * SIP account registered on the engine stand-in.
 *
 * <pre>
 *   private CallSetup setup;
 *   &#64;Before public void setUp() { setup = CallSetup.start(); }   // alice (1001m@acme.example)
 *   &#64;After public void tearDown() { setup.finish(); }
 *
 *   setup.main.callNumber("1002");                       // the program's own call path
 *   CallActivity call = setup.awaitCallScreen();         // the call screen the app started
 *   FarEnd.answer(setup.mgr().getForegroundLineID());    // far end (engine stand-in control)
 *   CallSetup.shown(call, CallActiveFragment.class);     // the call fragment showing, or null
 *   setup.awaitUntil(() -> ..., "what");                 // idle until a condition holds
 * </pre>
 *
 * start() runs, in order: BehindLicence.login (LoginActivity, the stand-in API server) →
 * MainActivityTabbed from the intent the login started (onCreate starts IVService) → the system
 * part Robolectric leaves out: IVService is created and started with the intent MainActivity
 * sent, and its binder is what later bindService calls (MainActivity, CallActivity) connect to →
 * the main screen resumes and binds → waits until the engine reported PROXY_REGISTERED for the
 * default account (InstavoipManager.getLastKnownStatusEvent).
 *
 * finish() pauses and destroys the activities this class built, destroys the service (which
 * shuts the engine down), waits until the app's AsyncTasks are done, and drops the default
 * EventBus, since the bus is static and would carry this test's subscribers into the next test of
 * the class. Each start() inits one engine handler: keep at most 10 tests per class.
 */
public final class CallSetup {

    /** Default waiting time for engine and UI work. */
    public static final long TIMEOUT_MS = 30000;

    public final Application app;
    public final ActivityController<MainActivityTabbed> mainController;
    public final MainActivityTabbed main;
    public final ServiceController<IVService> serviceController;
    public final IVService service;

    private final List<ActivityController<?>> built = new ArrayList<>();

    private CallSetup(ActivityController<MainActivityTabbed> mainController, ServiceController<IVService> serviceController) {
        this.app = RuntimeEnvironment.getApplication();
        this.mainController = mainController;
        this.main = mainController.get();
        this.serviceController = serviceController;
        this.service = serviceController.get();
        built.add(mainController);
    }

    /** Logs alice in behind the licence and brings up the main screen with a registered account. */
    public static CallSetup start() {
        return start("alice@acme.example", "Alice2026pw", "acme");
    }

    /** As start(), for another subscriber of the stand-in server's seed data. */
    public static CallSetup start(String username, String password, String serverName) {
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        BehindLicence.Outcome outcome = BehindLicence.login(login.get(), username, password, serverName);
        if (outcome.startedActivity == null) {
            throw new IllegalStateException("login did not reach the main screen: " + outcome.dialogMessage());
        }
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).clearNextStartedActivities();

        ActivityController<MainActivityTabbed> mainController =
                Robolectric.buildActivity(MainActivityTabbed.class, outcome.startedActivity).create();

        // What the system does for MainActivity.onCreate's startService, and for the bindService
        // calls that follow.
        Intent startIntent = shadowOf(app).getNextStartedService();
        if (startIntent == null || !IVService.class.getName().equals(startIntent.getComponent().getClassName())) {
            throw new IllegalStateException("main screen did not start IVService: " + startIntent);
        }
        ServiceController<IVService> serviceController = Robolectric.buildService(IVService.class, startIntent).create().startCommand(0, 1);
        IBinder binder = serviceController.get().onBind(startIntent);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, IVService.class), binder);

        mainController.start().postCreate(null).resume().visible();
        CallSetup setup = new CallSetup(mainController, serviceController);
        setup.awaitUntil(() -> bound(setup.main) && setup.registered(), "the SIP account to register");
        shadowOf(app).clearNextStartedActivities();
        return setup;
    }

    /** The VoIP manager the service owns. */
    public InstavoipManager mgr() {
        return IVService.getInstavoipMgr();
    }

    /** True once the engine reported the default account as registered with the proxy. */
    public boolean registered() {
        try {
            int sipId = DatabaseManager.getInstance().getSipIDForDefaultAccount();
            AccountStatusChangeEvent e = mgr() == null ? null : mgr().getLastKnownStatusEvent(sipId);
            return e != null && !e.isError() && e.getStatus() == Account.Status.PROXY_REGISTERED;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Idles the main looper (EventBus main-thread deliveries, bindService connections, AsyncTask
     * results) until the condition holds, after the engine stand-in has delivered its queued
     * events; fails after TIMEOUT_MS.
     */
    public void awaitUntil(BooleanSupplier condition, String what) {
        MainLooper.idleUntil(() -> {
            FarEnd.awaitIdle(100);
            return condition.getAsBoolean();
        }, TIMEOUT_MS, what);
    }

    /** Lets queued engine events and main-thread work run for a while (for things that must not happen). */
    public void settle() {
        FarEnd.awaitIdle((int) TIMEOUT_MS);
        MainLooper.idleFor(300);
    }

    /**
     * Waits until the app started CallActivity (MainActivity or IVService does, on a call status),
     * and builds the latest such start up to visible. The screen then binds to the service. The
     * main screen stays resumed (pause it with mainController where the test needs the call screen
     * to cover it).
     */
    public CallActivity awaitCallScreen() {
        final Intent[] found = new Intent[1];
        awaitUntil(() -> {
            Intent i;
            while ((i = shadowOf(app).getNextStartedActivity()) != null) {
                if (i.getComponent() != null && CallActivity.class.getName().equals(i.getComponent().getClassName())) {
                    found[0] = i;
                }
            }
            return found[0] != null;
        }, "the call screen to be started");
        ActivityController<CallActivity> c = Robolectric.buildActivity(CallActivity.class, found[0]).setup();
        built.add(c);
        final CallActivity call = c.get();
        awaitUntil(() -> bound(call), "the call screen to bind the service");
        return call;
    }

    /** The call screen's fragment of the given type that is showing, or null. */
    public static <T extends Fragment> T shown(CallActivity call, Class<T> type) {
        for (Fragment f : call.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.isVisible()) {
                return type.cast(f);
            }
        }
        return null;
    }

    /** True once the activity's bindService has connected. */
    public static boolean bound(ServiceAttachedActivity activity) {
        try {
            return activity.getService() != null;
        } catch (IVServiceNotConnectedException e) {
            return false;
        }
    }

    /** Tears down what start() and awaitCallScreen() built; see the class comment. */
    public void finish() {
        // A contacts read landing after the tab's onDestroy would leave the tab's static state at
        // DATA, and the next main screen would skip its first read: let it land while the tab is up.
        MainLooper.idleUntil(() -> finished(ContactFragment.serverContactsTask), TIMEOUT_MS, "the contacts read in flight");
        for (ActivityController<?> c : built) {
            try {
                c.pause();
            } catch (RuntimeException ignored) {
                // already paused by the test
            }
            try {
                c.stop();
            } catch (RuntimeException ignored) {
                // already stopped
            }
            try {
                c.destroy();
            } catch (RuntimeException ignored) {
                // already destroyed by the test
            }
        }
        try {
            serviceController.destroy();
        } catch (RuntimeException ignored) {
            // already destroyed by the test
        }
        FarEnd.awaitIdle((int) TIMEOUT_MS);
        // AsyncTask's executor outlives the test: wait until every AsyncTask is done and its result
        // has run. Left queued, the tasks would reach the server in the next test (detail reads
        // queued before a logout fail their token refresh there and fail the next login), and
        // since Robolectric empties the main looper between tests, a list read whose result is
        // still queued would stay RUNNING in its static field, so the next test's tab would never
        // start a new read.
        MainLooper.idleUntil(() -> asyncTasksDone() && shadowOf(Looper.getMainLooper()).isIdle(), TIMEOUT_MS,
                "the app's AsyncTasks");
        try {
            Field f = EventBus.class.getDeclaredField("defaultInstance");
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** True when no AsyncTask is queued or running on AsyncTask's default (serial) executor. */
    private static boolean asyncTasksDone() {
        Executor serial = AsyncTask.SERIAL_EXECUTOR;
        try {
            Field tasks = serial.getClass().getDeclaredField("mTasks");
            Field active = serial.getClass().getDeclaredField("mActive");
            tasks.setAccessible(true);
            active.setAccessible(true);
            synchronized (serial) {
                return ((Collection<?>) tasks.get(serial)).isEmpty() && active.get(serial) == null;
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean finished(AsyncTask<?, ?, ?> task) {
        return task == null || task.getStatus() == AsyncTask.Status.FINISHED;
    }
}
