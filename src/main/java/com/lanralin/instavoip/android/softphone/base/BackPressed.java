package com.lanralin.instavoip.android.softphone.base;

/**
 * Implemented by fragments that react to the back key.
 */
public interface BackPressed {
    void onBackPressed();
}
