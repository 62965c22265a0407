/*
 * Subclass of CallActiveFragmentBase that adds no behaviour of its own; because it is concrete,
 * the base class must supply the methods for the listener interfaces it declares.
 */
package com.garnelio.call;

import android.hardware.SensorEventListener;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;

import com.lanralin.instavoip.android.softphone.call.CallActiveFragmentBase;

public class CallActiveFragment extends CallActiveFragmentBase implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, SensorEventListener {

    private static final String TAG = "CallActiveFragmentBase";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
