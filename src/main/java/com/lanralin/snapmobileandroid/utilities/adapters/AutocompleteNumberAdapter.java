/*
 * Adapter for the pick-a-number list, backed by the list it is given. getView inflates a row only
 * when the list has no recycled one and keeps that row's icon and text views in a Holder stored as
 * its tag, so a reused row skips the findViewById lookups. It then binds the
 * AutocompleteDialogNumber at the position.
 */
package com.lanralin.snapmobileandroid.utilities.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanralin.snapmobileandroid.R;
import com.lanralin.snapmobileandroid.objects.AutocompleteDialogNumber;

import java.util.ArrayList;

/**
 * Rows of the pick-a-number dialog: the number's icon and the number itself. getItem returns the
 * AutocompleteDialogNumber, so callers can cast getItemAtPosition to it.
 */
public class AutocompleteNumberAdapter extends ArrayAdapter<AutocompleteDialogNumber> {
    public static final String TAG = "AutocompleteNumberAdapter";

    private LayoutInflater inflater;

    public AutocompleteNumberAdapter(Activity activity, ArrayList<AutocompleteDialogNumber> numbers) {
        super(activity, R.layout.item_autocomplete_number, numbers);
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        Holder holder;
        // A null convertView means no recycled row; otherwise the row's tag is a Holder set below.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_autocomplete_number, parent, false);
            holder = new Holder();
            holder.icon = (ImageView) convertView.findViewById(R.id.autocomplete_number_icon);
            holder.number = (TextView) convertView.findViewById(R.id.autocomplete_number_text);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        AutocompleteDialogNumber item = getItem(position);
        holder.icon.setImageDrawable(item.getIcon());
        holder.number.setText(item.getNumber());
        return convertView;
    }

    /**
     * Static, so it keeps no reference to the adapter; each inflated row has exactly one.
     */
    private static class Holder {
        ImageView icon;
        TextView number;
    }
}
