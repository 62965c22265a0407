/*
 * Shows the open-source component list and the Apache license text, read from a raw resource, in
 * two TextViews.
 */
package com.lanralin.instavoip.android.softphone.settings;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.govoip1.R;

import java.io.IOException;
import java.io.InputStream;

public class AboutOpenSource extends Activity {
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.about_open_source);
        
        TextView aboutList = (TextView) findViewById(R.id.about_open_source_list);
        TextView aboutLicense = (TextView) findViewById(R.id.about_open_source_license);

        aboutList.setText(R.string.about_open_source_list);

        try {
            InputStream rawResource = getResources().openRawResource(R.raw.apachelicense);
            // The buffer is sized from available() and filled by one read call.
            byte[] b = new byte [rawResource.available()];
            rawResource.read(b);
            // For example, "line one\n    line two" becomes "line oneline two"; a newline followed
            // by fewer than two whitespace characters is kept.
            String s = new String(b).replaceAll("[\t\n]\\s{2,}", ""); // Strip out leading tabs, line returns, and spaces
            aboutLicense.setText(s);
        }
        catch (IOException ioe) {}
    }
}
