package com.lanralin.instavoip.android.softphone.call;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.garnelio.call.CallActiveFragment;
import com.govoip1.R;
import com.lanralin.instavoip.android.softphone.CallActivity;
import com.lanralin.instavoip.android.softphone.dialpad.DialerTextFragment;
import com.lanralin.instavoip.android.softphone.testsupport.CallSetup;

import java.util.ArrayList;
import java.util.List;

/**
 * What a user sees and touches on the call screens, for the in-call job tests: the
 * active call screen of a line, the dial pads, key presses, the pop-up lists of the call screen.
 */
final class CallScreens {

    private CallScreens() {
    }

    /** The active call screen of the line, once the call is up and the fragment resumed. */
    static CallActiveFragmentBase activeScreen(CallSetup setup, CallActivity call, int line) {
        final String tag = line == 0 ? CallActivity.TAG_LINE_0 : CallActivity.TAG_LINE_1;
        setup.awaitUntil(() -> {
            Fragment f = call.getSupportFragmentManager().findFragmentByTag(tag);
            return f instanceof CallActiveFragment && f.isResumed() && f.isVisible();
        }, "the active call screen of line " + line);
        return (CallActiveFragmentBase) call.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The dial pad the activity shows (the in-call keypad, or the main screen's dial pad). */
    static DialerTextFragment dialPad(CallSetup setup, FragmentActivity activity) {
        setup.awaitUntil(() -> findDialPad(activity) != null, "the dial pad");
        return findDialPad(activity);
    }

    private static DialerTextFragment findDialPad(FragmentActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialerTextFragment && f.isResumed()) {
                return (DialerTextFragment) f;
            }
        }
        return null;
    }

    /** A finger pressing and releasing a key (the in-call keypad sends its tones on touch). */
    static void press(View key) {
        long t = SystemClock.uptimeMillis();
        key.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        key.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    static void click(Fragment f, int id) {
        f.getView().findViewById(id).performClick();
    }

    /** Taps a number on the main screen's dial pad, then its call button. */
    static void dial(DialerTextFragment pad, String number) {
        int[] keys = {R.id.dialpadButton_dtmf_0, R.id.dialpadButton_dtmf_1, R.id.dialpadButton_dtmf_2,
                R.id.dialpadButton_dtmf_3, R.id.dialpadButton_dtmf_4, R.id.dialpadButton_dtmf_5,
                R.id.dialpadButton_dtmf_6, R.id.dialpadButton_dtmf_7, R.id.dialpadButton_dtmf_8,
                R.id.dialpadButton_dtmf_9};
        for (char c : number.toCharArray()) {
            click(pad, keys[c - '0']);
        }
        click(pad, R.id.dialpad_floating_call_button);
    }

    /**
     * What the system does with an activity start that reaches the running main screen
     * (REORDER_TO_FRONT): the main screen gets the intent and resumes. Returns the intent.
     */
    static Intent bringMainForward(CallSetup setup) {
        final Intent[] found = new Intent[1];
        setup.awaitUntil(() -> {
            Intent i;
            while ((i = shadowOf(setup.app).getNextStartedActivity()) != null) {
                if (i.getComponent() != null && setup.main.getClass().getName().equals(i.getComponent().getClassName())) {
                    found[0] = i;
                }
            }
            return found[0] != null;
        }, "the main screen to be started");
        setup.mainController.pause();
        setup.mainController.newIntent(found[0]);
        setup.mainController.resume();
        return found[0];
    }

    /** Taps the row of the pop-up list (ListPopupWindow) the call screen shows. */
    static void choosePopupItem(CallSetup setup, int position) {
        setup.awaitUntil(() -> popupList() != null, "the pop-up list");
        ListView list = popupList();
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
    }

    /** The text of a row of the pop-up list showing, or null when none shows. */
    static String popupItem(int position) {
        ListView list = popupList();
        return list == null ? null : String.valueOf(list.getAdapter().getItem(position));
    }

    private static ListView popupList() {
        for (View root : windowViews()) {
            ListView l = findList(root);
            if (l != null && l.getAdapter() != null && l.getAdapter().getCount() > 0 && l.isShown()) {
                return l;
            }
        }
        return null;
    }

    private static ListView findList(View v) {
        if (v instanceof ListView) {
            return (ListView) v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                ListView l = findList(g.getChildAt(i));
                if (l != null) {
                    return l;
                }
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static List<View> windowViews() {
        try {
            Class<?> c = Class.forName("android.view.WindowManagerGlobal");
            Object global = c.getMethod("getInstance").invoke(null);
            java.lang.reflect.Field f = c.getDeclaredField("mViews");
            f.setAccessible(true);
            List<View> views = new ArrayList<>((List<View>) f.get(global));
            java.util.Collections.reverse(views);
            return views;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
