package com.lanralin.instavoip.android.softphone.devices;

/**
 * A product of the device database, named by its devices.
 */
public class Product extends DeviceProperties {
  
  public String name = "";
  
}
