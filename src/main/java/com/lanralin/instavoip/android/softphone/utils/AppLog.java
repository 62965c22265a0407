/*
 * Thin wrapper over android.util.Log that writes every message under the tag with IVA_ in front,
 * so tag "LineManager" logs as "IVA_LineManager". Both d overloads discard their arguments, so
 * debug calls elsewhere, such as in LineManager, produce no output. isLoggable and
 * getStackTraceString pass through to Log so callers need not import it.
 */
package com.lanralin.instavoip.android.softphone.utils;

import android.util.Log;

public class AppLog {
    
    private static final String prefix = "IVA_"; 
    
    /**
     * Every log call goes through this, so changing the prefix changes every tag at once.
     */
    private static String addTag(String tag) {
        return prefix + tag;
    }
    
    

    public static void e(String tag, String message){
        Log.e(addTag(tag), message);
    }

    public static void i(String tag, String message){
        Log.i(addTag(tag), message);
    }

    // Debug output is disabled
    public static void d(String tag, String message){
    }

    public static void w(String tag, String message){
        Log.w(addTag(tag), message);
    }
    
    public static void v(String tag, String message){
        Log.v(addTag(tag), message);
    }
    
    public static void wtf(String tag, String message){
        Log.wtf(addTag(tag), message);
    }
    
    
    public static void e(String tag, String message, Throwable tr){
        Log.e(addTag(tag), message, tr);
    }

    public static void i(String tag, String message, Throwable tr){
        Log.i(addTag(tag), message, tr);
    }

    public static void d(String tag, String message, Throwable tr){
    }

    public static void w(String tag, String message, Throwable tr){
        Log.w(addTag(tag), message, tr);
    }
    
    public static void v(String tag, String message, Throwable tr){
        Log.v(addTag(tag), message, tr);
    }
    
    public static void wtf(String tag, String message, Throwable tr){
        Log.wtf(addTag(tag), message, tr);
    }
    
    /**
     * Logs only the throwable, with no message, under the prefixed tag.
     */
    public static void wtf(String tag, Throwable t){
        Log.wtf(addTag(tag), t);
    }
    
    
    ////// Pass-throughs to Log for complete coverage
    
    public static boolean isLoggable(String tag, int level){
        // Checks the prefixed tag, the same one the log methods write under.
        return Log.isLoggable(addTag(tag), level);
    }
    
    
    /**
     * No tag is involved, so this is a direct pass-through.
     */
    public static String getStackTraceString(Throwable tr){
        return Log.getStackTraceString(tr);
    }
    
    
    
}
