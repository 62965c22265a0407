/*
 * Builds one dialpad key as a compound view. The attribute constructor reads styled XML
 * attributes, picks one of four layouts by the button type, and fills in text, font and scaled
 * images. It then makes the inflated children non-clickable and non-focusable so that press, focus
 * and clicks land on the button itself. The digit layout is chosen from a boolean app property
 * read at construction time, so changing that property only affects buttons inflated afterwards.
 * The one- and three-argument constructors only call super and inflate nothing.
 */
package com.lanralin.instavoip.android.softphone.dialpad;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanralin.instavoip.android.softphone.AndroidSoftphone;
import com.lanralin.instavoip.android.softphone.AppConstants;
import com.lanralin.snapmobileandroid.R;

public class DialpadButton extends RelativeLayout {

    /**
     * Values of the buttonType attribute; each one selects one layout branch in the attribute
     * constructor.
     */
    public static final int DIGIT = 0;
    public static final int TEXT = 1;
    public static final int IMAGE = 2;
    public static final int IMAGEANDTEXT = 3;
    /**
     * Root of the inflated subtree; because inflate is called with attachToRoot true it returns
     * this button itself, so layout and this are the same view.
     */
    RelativeLayout layout = null;

    public DialpadButton(Context context) {
        super(context);
    }

    /**
     * defStyle is not passed on and no attributes are read, so a button built this way has no
     * inflated content.
     */
    public DialpadButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
    }

    public DialpadButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Read the XML attributes
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.DialpadButton);
        // Attributes are read by position in the DialpadButton styleable array, so these indices
        // must follow the attribute declaration order; the type defaults to DIGIT and the scale to
        // 0.
        int buttonType = typedArray.getInt(0, 0);
        String largeText = typedArray.getString(1);
        String smallText = typedArray.getString(2);
        String additionalText = typedArray.getString(3);
        Drawable drawableLeft = typedArray.getDrawable(4);
        // The scale multiplies a drawable's intrinsic width and height in the branches that resize
        // images.
        Float drawableScale = typedArray.getFloat(5, 0);
        Drawable imageSrc = typedArray.getDrawable(6);

        // Create the new widget tree
        LayoutInflater li = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The font is loaded from assets on each construction and applied to the large text only
        // in the DIGIT and IMAGEANDTEXT branches.
        Typeface dialpadFont = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Medium.ttf");

        if (buttonType == DIGIT) {
            // Chooses between the plain digit layout and the one with an extra text line, falling
            // back to the app constant when the property is not set.
            boolean useInternational = AndroidSoftphone.getBooleanProperty("use_international_dialpad", AppConstants.DEFAULT_USE_INTERNATIOINAL_DIALPAD_BUTTONS);

            if (useInternational) {
                layout = (RelativeLayout)li.inflate(com.govoip1.R.layout.dialpad_button_digit_additional, this, true);
            }
            else {
                layout = (RelativeLayout)li.inflate(com.govoip1.R.layout.dialpad_button_digit, this, true);
            }

            TextView tv1 = (TextView)layout.findViewById(com.govoip1.R.id.dialpad_button_text_large);
            TextView tv2 = (TextView)layout.findViewById(com.govoip1.R.id.dialpad_button_text_small);
            TextView tv3 = (TextView)layout.findViewById(com.govoip1.R.id.dialpad_button_text_additional);
            tv1.setText(largeText);
            tv1.setTypeface(dialpadFont);
            tv2.setText(smallText);
            // The extra line is set only for the international layout and only when the attribute
            // is given; otherwise the layout's own text is left in place.
            if (useInternational && (additionalText != null)) {
                tv3.setText(additionalText);
            }
        }
        else if (buttonType == TEXT) {
            layout = (RelativeLayout)li.inflate(com.govoip1.R.layout.dialpad_button_text, this, true);
            TextView tv = (TextView)layout.findViewById(com.govoip1.R.id.dialpad_button_text_large);
            tv.setVisibility(View.VISIBLE);
            tv.setText(largeText);

            // Scales the left drawable and truncates the result, for example a 40x30 image with
            // scale 1.5 becomes 60x45; the cast requires the attribute to reference a bitmap
            // drawable.
            if (drawableLeft != null) {

                int newHeight = (int) (drawableLeft.getIntrinsicHeight() * drawableScale);
                int newWidth = (int) (drawableLeft.getIntrinsicWidth() * drawableScale);

                Bitmap b = ((BitmapDrawable)drawableLeft).getBitmap();
                Bitmap bitmapResized = Bitmap.createScaledBitmap(b, newWidth, newHeight, true);

                Drawable d = new BitmapDrawable(getResources(), bitmapResized);

                // Using intrinsic bounds makes the scaled bitmap's own size its drawn size, placed
                // to the left of the text.
                tv.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
            }
        }
        else if (buttonType == IMAGE) {
            layout = (RelativeLayout)li.inflate(com.govoip1.R.layout.dialpad_button_image, this, true);
            // A non-empty additionalText replaces the image with a text label and hides the image
            // view, so imageSrc is not read in that case.
            if ((additionalText != null) && (additionalText.length() > 0)) {
                TextView tv = (TextView)layout.findViewById(com.govoip1.R.id.dialpad_button_text_large);
                ImageView iv = (ImageView)layout.findViewById(com.govoip1.R.id.dialpad_button_image);
                tv.setText(additionalText);
                tv.setVisibility(View.VISIBLE);
                iv.setVisibility(View.GONE);
            }
            else {
                // Without replacement text the image is required: its bitmap is scaled the same
                // way as the left drawable and shown.
                ImageView iv = (ImageView)layout.findViewById(com.govoip1.R.id.dialpad_button_image);
                int newHeight = (int) (imageSrc.getIntrinsicHeight() * drawableScale);
                int newWidth = (int) (imageSrc.getIntrinsicWidth() * drawableScale);

                Bitmap b = ((BitmapDrawable)imageSrc).getBitmap();
                Bitmap bitmapResized = Bitmap.createScaledBitmap(b, newWidth, newHeight, true);

                Drawable d = new BitmapDrawable(getResources(), bitmapResized);

                iv.setImageDrawable(d);
                iv.setVisibility(View.VISIBLE);
            }
        }
        else if (buttonType == IMAGEANDTEXT) {

            // Reuses the text layout, which also holds the image view, and keeps the image hidden
            // unless a source is given.
            layout = (RelativeLayout)li.inflate(com.govoip1.R.layout.dialpad_button_text, this, true);
            TextView tv = (TextView)layout.findViewById(com.govoip1.R.id.dialpad_button_text_large);
            tv.setText(largeText);
            tv.setTypeface(dialpadFont);

            if (imageSrc != null) {
                ImageView iv = (ImageView)layout.findViewById(com.govoip1.R.id.dialpad_button_image);

                int newHeight = (int) (imageSrc.getIntrinsicHeight() * drawableScale);
                int newWidth = (int) (imageSrc.getIntrinsicWidth() * drawableScale);

                Bitmap b = ((BitmapDrawable)imageSrc).getBitmap();
                Bitmap bitmapResized = Bitmap.createScaledBitmap(b, newWidth, newHeight, true);

                Drawable d = new BitmapDrawable(getResources(), bitmapResized);

                iv.setImageDrawable(d);
                iv.setVisibility(View.VISIBLE);
            }
        }

        // loop over children making them non-clickable and non-focusable
        int count = layout.getChildCount();
        for (int x=0; x<count; ++x) {
            View vChild = layout.getChildAt(x);

            vChild.setClickable(false);
            vChild.setFocusable(false);
            vChild.setFocusableInTouchMode(false);
        }

        // The button takes focus for keys and accessibility but not in touch mode, so a tap clicks
        // it without first moving focus.
        setClickable(true);
        setEnabled(true);
        setFocusable(true);
        setFocusableInTouchMode(false);

        // cleanup
        typedArray.recycle();
    }

    @Override
    public boolean performClick() {
        // Calls the super implementation, which generates an AccessibilityEvent
        // and calls the onClick() listener on the view, if any
        return super.performClick();
    }
}
