/*
 * Applies database-driven settings to Android form views. It walks a view tree to collect each
 * view's resource name and id, and reduces every name to the part after ":id/" as the settings
 * key. It then hides or disables views according to a cached visibility map. Other methods fill
 * text fields and check boxes with stored default values, falling back to caller-supplied values
 * for an existing account.
 */
package com.lanralin.instavoip.android.softphone.utils;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lanralin.instavoip.android.softphone.db.DatabaseManager;
import com.lanralin.instavoip.android.softphone.db.dao.SettingsFieldVisibility;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SettingsUtils {

    /**
     * Loaded from DatabaseManager on first use and kept for the life of the process; nothing in
     * this class reloads it.
     */
    private static Map<String, Integer> settingsMap = null;

    private static Map<String, Integer> getSettingsMap() {
        if (settingsMap == null) {
            settingsMap = DatabaseManager.getInstance().getSettingsVisibilityAsMap();
        }
        return settingsMap;
    }

    /**
     * Recursive depth-first walk: a ViewGroup's descendants are added before the group itself, and
     * the result pairs each full resource name with its numeric id.
     */
    public static List<Pair<String, Integer>> getAvailableIds(ViewGroup view) {
        List<Pair<String, Integer>> idList = new ArrayList<>();
        int count = view.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = view.getChildAt(i);
            if (child instanceof ViewGroup) {
                List<Pair<String, Integer>> children = getAvailableIds((ViewGroup) child);
                idList.addAll(children);
            }
            try {
                // Views whose id has no resource name throw NotFoundException, which the catch
                // below absorbs, so such views are left out of the list.
                String s = child.getResources().getResourceName(child.getId());
                Pair<String, Integer> p = new Pair<>(s, child.getId());
                idList.add(p);
            }
            catch (Resources.NotFoundException e) {
                // views without a resource name are skipped
            }
        }
        return idList;
    }

    public static void adjustVisibility(ViewGroup view) {
        List<Pair<String, Integer>> idList = getAvailableIds(view);
        for (Pair<String, Integer> p : idList) {
            String s = p.getElement0();
            int index = s.indexOf(":id/");
            // A resource name such as "com.example:id/username" becomes the settings key
            // "username".
            String id = s.substring(index + 4);
            Integer setting = getSettingsMap().get(id);
            if (setting != null) {
                int resourceID = p.getElement1();
                View v = view.findViewById(resourceID);
                // Only hidden and view-only settings have an effect; any other value leaves the
                // view as it is.
                switch (setting) {
                    case SettingsFieldVisibility.VISIBILITY_HIDDEN: // hidden
                        v.setVisibility(View.GONE);
                        break;
                    case SettingsFieldVisibility.VISIBILITY_VIEW_ONLY: // disabled
                        v.setEnabled(false);
                        break;
                }
            }
        }
    }

    public static void setDefaultText(View view) {
        // take the .R file id and convert to reference from defaults db
        String idt = view.getResources().getResourceName(view.getId());
        int index = idt.indexOf(":id/");
        String id = idt.substring(index + 4);
        // Views whose key is not in the visibility map keep their current content.
        if (getSettingsMap().containsKey(id)) {
            String defaultValue = DatabaseManager.getInstance().getFieldDefaultValue(id);
            // CheckBox is a TextView, so it has to be checked first
            if (view instanceof CheckBox) {
                ((CheckBox) view).setChecked(Boolean.valueOf(defaultValue));
            } else if (view instanceof TextView) {
                ((TextView) view).setText(defaultValue);
            }
        }
    }

    /**
     * Unlike setDefaultText, the caller supplies the key, and no check is made against the
     * visibility map.
     */
    public static void setDefaultValue(View view, String id) {
        String defaultValue = DatabaseManager.getInstance().getFieldDefaultValue(id);
        if (view instanceof CheckBox) {
            ((CheckBox) view).setChecked(Boolean.valueOf(defaultValue));
        } else if (view instanceof TextView) {
            ((TextView) view).setText(defaultValue);
        }
    }

    /**
     * Returns null both when the key is missing from the visibility map and when the database has
     * no value, so callers cannot tell the two cases apart.
     */
    public static String getDefaultText(View view) {
        String defaultValue = null;
        // take the .R file id and convert to reference from defaults db
        String idt = view.getResources().getResourceName(view.getId());
        int index = idt.indexOf(":id/");
        String id = idt.substring(index + 4);
        if (getSettingsMap().containsKey(id)) {
            defaultValue = DatabaseManager.getInstance().getFieldDefaultValue(id);
        }
        return defaultValue;
    }

    /** Convenience method for setting the text for the given View - whether it be from the stored defaults or given argument */
    public static void setTextForView(Integer mAccountID, View view, String providedText) {
        if (!(view instanceof TextView)) {
            throw new RuntimeException("Attempting to set text on invalid view");
        }
        
        String text = SettingsUtils.getDefaultText(view);
		// The provided text is used only for an existing account (non-null id) with no stored
		// default; for a new account without a default the view gets null text.
		if (mAccountID != null && text == null) {
			text = providedText;
		}
		
        ((TextView)view).setText(text);
    }
 
    /** Convenience method for setting the checked property of the given CheckBox - whether it be from the stored defaults or the given argument */
    public static void setOptionForCheckBox(Integer mAccountID, CheckBox view, Boolean providedOption) {
        String enabledStr = SettingsUtils.getDefaultText(view);
        // Boolean.valueOf treats null or anything other than "true" (ignoring case) as false, so
        // with no default and a null account id the box ends up unchecked.
        boolean enabled = Boolean.valueOf(enabledStr);
        if (mAccountID != null && enabledStr == null) {
            enabled = providedOption;
        }

        view.setChecked(enabled);
    }


}
