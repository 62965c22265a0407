package com.lanralin.instavoip.android.softphone.devices;

/**
 * A device model of the device database. product names the Product whose properties it shares.
 */
public class Device extends DeviceProperties {
  
  public String model = "";
  public String product = "";
  
}
