/*
 * Describes a dialog title and message, each given either as literal text or as a string resource
 * ID. They are resolved either into an AlertDialog.Builder or into strings through a Context. An
 * ID of 0 means no resource, so the matching string field is used instead; Android does not assign
 * 0 as a resource ID, which makes it a usable marker.
 */
package com.lanralin.instavoip.android.softphone.events;

import android.app.AlertDialog;
import android.content.Context;

public class ShowUIMessageEvent {

    private String message;
    private String title;
    /**
     * The constructors set either the ID or the string for each part, so the unused one stays 0 or
     * null.
     */
    private int titleID = 0;
    private int messageID = 0;

    public ShowUIMessageEvent(String title, String message) {
        this.title = title;
        this.message = message;
    }

    public ShowUIMessageEvent(int titleId, int messageId) {
        super();
        titleID = titleId;
        messageID = messageId;
    }

    public ShowUIMessageEvent(int titleId, String message) {
        super();
        titleID = titleId;
        this.message = message;
    }

    public ShowUIMessageEvent(String title, int messageId) {
        super();
        this.title = title;
        messageID = messageId;
    }

    public String getMessage() {
        return message;
    }

    public String getTitle() {
        return title;
    }

    public int getTitleID() {
        return titleID;
    }

    public int getMessageID() {
        return messageID;
    }

    /**
     * Each part uses the resource overload when its ID is non-zero; for example, new
     * ShowUIMessageEvent(titleId, "Busy") takes the title from the resource and the message from
     * the literal text.
     */
    public void populateBuilder(AlertDialog.Builder builder) {
        if (titleID == 0) {
            builder.setTitle(title);
        }
        else {
            builder.setTitle(titleID);
        }

        if (messageID == 0) {
            builder.setMessage(message);
        }
        else {
            builder.setMessage(messageID);
        }
    }

    /**
     * Falls back to the string field when no ID is set, so a title passed as null comes back as
     * null; the message getter below works the same way.
     */
    public String getTitle(Context context) {
        if (titleID == 0) {
            return title;
        } else {
            return context.getResources().getString(titleID);
        }
    }

    public String getMessage(Context context) {
        if (messageID == 0) {
            return message;
        } else {
            return context.getResources().getString(messageID);
        }
    }
}
