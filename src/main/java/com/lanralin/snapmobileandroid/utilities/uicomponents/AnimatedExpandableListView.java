package com.lanralin.snapmobileandroid.utilities.uicomponents;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * An ExpandableListView whose child rows drop in with a short fade-and-grow animation when their
 * group is opened. Callers use it as a plain ExpandableListView (expandGroup, collapseGroup,
 * isGroupExpanded, listeners); the animation is done by the adapter, which must extend
 * AnimatedExpandableListAdapter. Collapsing is immediate.
 */
public class AnimatedExpandableListView extends ExpandableListView {

    /**
     * Length of the expand animation in milliseconds.
     */
    public static final int ANIMATION_DURATION = 200;

    public AnimatedExpandableListView(Context context) {
        super(context);
    }

    public AnimatedExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimatedExpandableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Adapter for AnimatedExpandableListView. Subclasses give their child rows through
     * getRealChildView and their counts through getRealChildrenCount; this class hands them to the
     * list and animates the rows of a group the first time they are shown after it opens.
     */
    public static abstract class AnimatedExpandableListAdapter extends BaseExpandableListAdapter {

        /**
         * The group opened last whose rows have not all been animated yet, or -1.
         */
        private int animatingGroup = -1;
        /**
         * The child rows of animatingGroup still to be animated, one bit per child position (only
         * the first 64 children are animated).
         */
        private long childrenToAnimate = 0;

        public abstract View getRealChildView(int groupPosition, int childPosition, boolean isLastChild,
                                              View convertView, ViewGroup parent);

        public abstract int getRealChildrenCount(int groupPosition);

        @Override
        public final int getChildrenCount(int groupPosition) {
            return getRealChildrenCount(groupPosition);
        }

        @Override
        public final View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                                       View convertView, ViewGroup parent) {
            View view = getRealChildView(groupPosition, childPosition, isLastChild, convertView, parent);
            if (groupPosition == animatingGroup && childPosition < 64
                    && (childrenToAnimate & (1L << childPosition)) != 0) {
                // Each row animates once per expand, so scrolling back to it later does not
                // replay the animation.
                childrenToAnimate &= ~(1L << childPosition);
                if (childrenToAnimate == 0) {
                    animatingGroup = -1;
                }
                view.startAnimation(createExpandAnimation());
            }
            return view;
        }

        /**
         * Called by the list whenever a group opens, by a tap or by expandGroup.
         */
        @Override
        public void onGroupExpanded(int groupPosition) {
            super.onGroupExpanded(groupPosition);
            int count = Math.min(getRealChildrenCount(groupPosition), 64);
            animatingGroup = groupPosition;
            childrenToAnimate = count == 64 ? -1L : (1L << count) - 1;
        }

        @Override
        public void onGroupCollapsed(int groupPosition) {
            super.onGroupCollapsed(groupPosition);
            if (groupPosition == animatingGroup) {
                animatingGroup = -1;
                childrenToAnimate = 0;
            }
        }

        private static Animation createExpandAnimation() {
            AnimationSet set = new AnimationSet(true);
            // Grows down from the row's top edge while fading in.
            set.addAnimation(new ScaleAnimation(1f, 1f, 0f, 1f,
                    Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f));
            set.addAnimation(new AlphaAnimation(0f, 1f));
            set.setDuration(ANIMATION_DURATION);
            return set;
        }
    }
}
