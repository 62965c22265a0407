package com.lanralin.instavoip.android.softphone.objects;

/**
 * One record of the legacy file-based call history, written as a JSON line.
 */
@Deprecated
public class HistoryItem {
}
