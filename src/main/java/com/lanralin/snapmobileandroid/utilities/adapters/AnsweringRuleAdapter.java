/*
 * Shows the shared static list AnsweringRule.myAnsweringRules as draggable rows, copying it into
 * the adapter's own list at construction so the base ArrayAdapter can reorder it. getView reads
 * rules from the static list by position, while getItem and getItemId read the adapter's copy, so
 * swapItems swaps both lists to keep them aligned. Taps on a row's info area or grip go to the
 * AnsweringRuleFragment passed in, which gets the row position from the tapped view's tag.
 */
package com.lanralin.snapmobileandroid.utilities.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanralin.snapmobileandroid.R;
import com.lanralin.snapmobileandroid.fragments.drawer.AnsweringRuleFragment;
import com.lanralin.snapmobileandroid.objects.AnsweringRule;
import com.nhaarman.listviewanimations.ArrayAdapter;

public class AnsweringRuleAdapter extends ArrayAdapter<AnsweringRule> {
    private LayoutInflater inflater;
    private Context context;

    /**
     * Slots fill in this order, so a rule's first icon lands in R.id.icon3 and its fourth in
     * R.id.icon0, and no rule shows more than four icons.
     */
    private static int [] iconIds = {R.id.icon3, R.id.icon2,R.id.icon1,R.id.icon0};

    private AnsweringRuleFragment answeringRuleFragment;

    public AnsweringRuleAdapter(Context context, AnsweringRuleFragment answeringRuleFragment) {
        super();
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.answeringRuleFragment = answeringRuleFragment;
        for (int i = 0; i < AnsweringRule.myAnsweringRules.size(); i++) {
            add(i, AnsweringRule.myAnsweringRules.get(i));
        }

    }

    /**
     * The id comes from the rule object itself rather than its position, so together with
     * hasStableIds an id follows a rule through swaps.
     */
    public long getItemId(int position) {
        return getItem(position).hashCode();
    }

    public boolean hasStableIds() {
        return true;
    }


    public View getView(final int position, View convertView, ViewGroup parent) {
        final Holder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_answering_rule, parent, false);
            holder = new Holder();
            holder.title = (TextView) convertView.findViewById(R.id.answeringRuleTitle);
            holder.linearLayout = (LinearLayout) convertView.findViewById(R.id.answeringRuleInfo);
            holder.grip = (ImageButton) convertView.findViewById(R.id.answeringRuleGrip);
            holder.timeDescription = (TextView) convertView.findViewById(R.id.answeringRuleTimeDescription);
            holder.status = (ImageView) convertView.findViewById(R.id.answering_rule_item_status_image);
            holder.icon = null;
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        AnsweringRule  answeringRule = AnsweringRule.myAnsweringRules.get(position);
        holder.title.setText(AnsweringRule.myAnsweringRules.get(position).getName());
        holder.linearLayout.setOnClickListener(answeringRuleFragment);
        // Both the info area and the grip carry the row position, which is how the fragment's
        // click handler tells which rule was tapped.
        holder.linearLayout.setTag(position);
        holder.grip.setOnClickListener(answeringRuleFragment);
        holder.grip.setTag(position);

        // A rule counts as having time frames only if at least one entry is non-null and
        // non-empty, so an array holding only empty strings counts as having none.
        boolean hasTimeFrames = false;
        for (String tf : answeringRule.timeFrames) {
            if (tf != null && !tf.contentEquals("")) {
                hasTimeFrames = true;
                break;
            }
        }
        boolean timeCardEmpty = answeringRule.specificDates.isEmpty() && !hasTimeFrames;

        // The two flags give four texts: neither gives "always", time frames alone give days and
        // times, dates alone give specific dates, and both give the combined text.
        if (timeCardEmpty) {
            holder.timeDescription.setText(R.string.answering_rules_always);
        } else if (answeringRule.specificDates.isEmpty()) {
            holder.timeDescription.setText(R.string.answering_rules_days_and_times);
        } else if (!hasTimeFrames) {
            holder.timeDescription.setText(R.string.answering_rules_specific_dates);
        } else {
            holder.timeDescription.setText(R.string.answering_rules_days_and_specific_dates);
        }

        // A recycled row may still show another rule's icons, so all four slots are cleared and
        // hidden before this rule's icons are drawn.
        for (int id : iconIds) {
            ImageView unusedIcon = (ImageView) convertView.findViewById(id);
            unusedIcon.setImageDrawable(null);
            unusedIcon.setVisibility(View.GONE);
        }

        // Icons are shown from index 0 up to the first zero resource id; for icons {a, b, 0, c}
        // only a and b appear, in icon3 and icon2.
        for(int i = 0; i < answeringRule.icons.length && i < iconIds.length; i++) {
            if (answeringRule.icons[i] != 0 ) {
                holder.icon = (ImageView) convertView.findViewById(iconIds[i]);
                holder.icon.setImageResource(answeringRule.icons[i]);
                holder.icon.setVisibility(View.VISIBLE);
            } else {
                break;
            }
        }

        // Active wins over disabled when both are set; with neither, the badge is INVISIBLE and
        // still keeps its space in the row.
        if (answeringRule.isActive) {
            holder.status.setImageResource(R.drawable.ic_ns_rule_active_16dp);
            holder.status.setVisibility(View.VISIBLE);
        } else if (answeringRule.isDisabled) {
            holder.status.setImageResource(R.drawable.ic_ns_rule_disabled_16dp);
            holder.status.setVisibility(View.VISIBLE);
        } else {
            holder.status.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }

    /**
     * getItem(positionTwo) is read before super.swapItems, while the adapter's copy still holds
     * the old order, and the base class then swaps that copy so getView and getItem agree again.
     */
    @Override
    public void swapItems(int positionOne, int positionTwo) {

        AnsweringRule bAlsoCopy = AnsweringRule.myAnsweringRules.get(positionTwo);

        AnsweringRule aReplaced = AnsweringRule.myAnsweringRules.set(positionOne, getItem(positionTwo));

        this.notifyDataSetChanged();

        AnsweringRule.myAnsweringRules.set(positionTwo, aReplaced);

        // The order values move with the swap: if A at positionOne had order 1 and B had order 2,
        // afterwards B holds 1 and A holds 2.
        int tmp = bAlsoCopy.order;
        bAlsoCopy.order = aReplaced.order;
        aReplaced.order = tmp;

        super.swapItems(positionOne, positionTwo);
    }

    /**
     * Holds the row's child views in the row's tag so recycled rows skip the findViewById lookups;
     * icon is only a scratch reference.
     */
    private static class Holder {
        TextView title;
        TextView timeDescription;
        LinearLayout linearLayout;
        ImageButton grip;
        ImageView status;
        ImageView icon;
    }
}
