package com.lanralin.snapmobileandroid.objects;

import android.graphics.drawable.Drawable;

/**
 * One row of the pick-a-number dialog: a contact's number and the icon of its kind (work, home or
 * cell).
 */
public class AutocompleteDialogNumber {
    private String number;
    private Drawable icon;

    public AutocompleteDialogNumber(String number, Drawable icon) {
        this.number = number;
        this.icon = icon;
    }

    public String getNumber() {
        return number;
    }

    public Drawable getIcon() {
        return icon;
    }
}
