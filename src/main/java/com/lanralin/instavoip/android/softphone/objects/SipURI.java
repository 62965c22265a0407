package com.lanralin.instavoip.android.softphone.objects;

import android.util.Log;

import com.lanralin.instavoip.android.softphone.exception.InvalidSipURIException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SipURI {
    private static final String TAG = "SipURI";

    private String displayName;
    private String user;
    private String host;

    public SipURI(String uri) throws InvalidSipURIException {
        Pattern pattern = Pattern.compile("(.*) <sip[s]?:(.*)@(.*)>");
        Matcher matcher = pattern.matcher(uri);
        matcher.find();
        try {
            // matches() requires the whole string to fit the pattern, so any text after the
            // closing bracket sends parsing to the bare form.
            if (matcher.matches()) {
                this.displayName = matcher.group(1);
                this.user = matcher.group(2);
                this.host = matcher.group(3);
            } else {
                pattern = Pattern.compile("sip[s]?:(.*)@(.*)");
                matcher = pattern.matcher(uri);
                matcher.find();

                this.displayName = "";
                // If find found nothing, group throws IllegalStateException, which the catch turns
                // into InvalidSipURIException.
                this.user = matcher.group(1);
                this.host = matcher.group(2);
            }
        } catch (IllegalStateException e) {
            Log.w(TAG, "Caught illegal state exception parsing uri: " + uri, e);
            throw new InvalidSipURIException();
        }

    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }
}
