/*
 * Builds a plain-text device report for debugging: one "label: value" line per android.os.Build
 * and Build.VERSION field, then the current connection type from ConnectionMonitor, echo-canceller
 * availability and the low-latency audio feature flag. The text is assembled in one StringBuffer
 * and returned, and the method keeps no state between calls.
 */
package com.lanralin.instavoip.android.softphone.debug;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.audiofx.AcousticEchoCanceler;
import android.os.Build;

import com.lanralin.instavoip.android.softphone.service.ConnectionMonitor;

public class DebugUtils {
  
  /**
   * Lint's NewApi warnings are suppressed for the whole method, and the API 16 call below is
   * guarded at runtime by the SDK_INT check instead.
   */
  @SuppressLint("NewApi")
  public static String getDeviceDebugInfo(Context context) {
    StringBuffer sb = new StringBuffer();
    
    sb.append("Build.MANUFACTURER: " + Build.MANUFACTURER );sb.append("\n");
    sb.append("Build.MODEL: "+ Build.MODEL);sb.append("\n");
    sb.append("Build.BOARD: "+ Build.BOARD);sb.append("\n");
    sb.append("Build.BOOTLOADER: "+ Build.BOOTLOADER);sb.append("\n");
    sb.append("Build.BRAND: "+ Build.BRAND);sb.append("\n");
    sb.append("Build.CPU_API: "+ Build.CPU_ABI);sb.append("\n");
    sb.append("Build.CPU_API2: "+ Build.CPU_ABI2);sb.append("\n");
    sb.append("Build.DEVICE: "+ Build.DEVICE);sb.append("\n");
    sb.append("Build.DISPLAY: "+ Build.DISPLAY);sb.append("\n");
    sb.append("Build.FINGERPRINT: "+ Build.FINGERPRINT);sb.append("\n");
    sb.append("Build.HARDWARE: "+ Build.HARDWARE);sb.append("\n");
    sb.append("Build.HOST: "+ Build.HOST);sb.append("\n");
    sb.append("Build.PRODUCT: "+ Build.PRODUCT);sb.append("\n");
    sb.append("Build.RADIO: "+ Build.RADIO);sb.append("\n");
    sb.append("Build.SERIAL: "+ Build.SERIAL);sb.append("\n");
    sb.append("Build.TAGS: "+ Build.TAGS);sb.append("\n");
    sb.append("Build.TIME: "+ Build.TIME);sb.append("\n");
    sb.append("Build.TYPE: "+ Build.TYPE);sb.append("\n");
    sb.append("Build.USER: "+ Build.USER);sb.append("\n");
    
    sb.append("Build.VERSION.CODENAME: "+ Build.VERSION.CODENAME);sb.append("\n");
    sb.append("Build.VERSION.INCREMENTAL: "+ Build.VERSION.INCREMENTAL);sb.append("\n");
    sb.append("Build.VERSION.RELEASE: "+ Build.VERSION.RELEASE);sb.append("\n");
    sb.append("Build.VERSION.SDK: "+ Build.VERSION.SDK);sb.append("\n");
    sb.append("Build.VERSION.SDK_INT: "+ Build.VERSION.SDK_INT);sb.append("\n");
    
    // A blank line separates the build fields from the network and audio section.
    sb.append("\n");
    
    sb.append("CurrentConnectionType: "+ ConnectionMonitor.getConnectionType(context).toString());
    sb.append("\n");
    
    // AcousticEchoCanceler exists only from API 16, so older devices omit this line entirely
    // rather than failing.
    if(Build.VERSION.SDK_INT >= 16) {
      sb.append("android.media.audiofx.AcousticEchoCanceler.isAvailable: "+ AcousticEchoCanceler.isAvailable());
      sb.append("\n");
      sb.append("\n");
    }
  
    // The final entry gets no trailing newline, so the report ends on this line without an empty
    // last line.
    boolean FEATURE_AUDIO_LOW_LATENCY = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_AUDIO_LOW_LATENCY);
    sb.append("FEATURE_AUDIO_LOW_LATENCY: "+ FEATURE_AUDIO_LOW_LATENCY);
    
    return sb.toString();
  }
}
