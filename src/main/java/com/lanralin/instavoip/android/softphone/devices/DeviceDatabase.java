/*
 * Loads a bundled JSON table of manufacturers, products and device models and resolves the audio
 * properties for the phone the app runs on. loadProperties parses the raw resource into a
 * DeviceDatabase with Gson. getDeviceProperties then matches Build.MANUFACTURER and Build.MODEL
 * against the lists, starts from InstavoipManager defaults and overlays the matches from least to
 * most specific. The result is cached in the static currentDevice, which every instance shares.
 */
package com.lanralin.instavoip.android.softphone.devices;

import android.content.Context;
import android.os.Build;

import com.google.gson.Gson;
import com.govoip1.R;
import com.lanralin.instavoip.android.softphone.AndroidSoftphone;
import com.lanralin.instavoip.android.softphone.exception.DevicePropertiesNotLoadedException;
import com.lanralin.instavoip.android.softphone.service.InstavoipManager;
import com.lanralin.instavoip.android.softphone.utils.AppLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class DeviceDatabase {
  
  public final static String TAG = "DeviceDatabase";
  
  /**
   * Gson fills these three lists from the JSON keys with the same names. The element types are
   * DeviceProperties subtypes, so each matched entry can be overlaid directly.
   */
  public ArrayList<Manufacturer> manufacturerList = new ArrayList<Manufacturer>();
  public ArrayList<Product> productList = new ArrayList<Product>();
  public ArrayList<Device> deviceList = new ArrayList<Device>();
  
  /**
   * Static cache: once it is set, every later call on any instance returns this object without
   * reading Build or the lists again.
   */
  public static DeviceProperties currentDevice = null;
  
  
  public static DeviceDatabase loadProperties(Context context) {
    DeviceDatabase dd = new DeviceDatabase();
    InputStream stream = null;

    try {
      
      // The whole resource is read into one array sized by available(), then decoded with the
      // platform default charset before Gson maps it.
      stream = context.getResources().openRawResource(R.raw.devicedatabase);
      byte[] b = new byte[stream.available()];
      stream.read(b);
      
      String jsonStr = new String(b);
      
      Gson gson = new Gson();
      dd = gson.fromJson(jsonStr, DeviceDatabase.class);
      
    } catch (IOException ex) {
      // A read failure yields null rather than an empty database, so callers must check the
      // result.
      dd = null;
    } finally {
      if (stream != null) {
        try {
          stream.close();
        } catch (IOException e) {
        }
      }
    }

    return dd;
  }//loadProperties


  public synchronized DeviceProperties getDeviceProperties(){
    
    // An unloaded table is signalled by DevicePropertiesNotLoadedException. Only deviceList is
    // checked here.
    if(deviceList == null){
      throw new DevicePropertiesNotLoadedException();
    }
    
    if(currentDevice == null) {
      String model = Build.MODEL;
      String manufacturer = Build.MANUFACTURER;
      
      //Check for compatibility issues
      DeviceProperties manufacturerProperties = new DeviceProperties();
      // The manufacturer match is case-insensitive. With no match, the empty DeviceProperties
      // stays in place and overlays nothing later.
      for(Manufacturer mfr : DeviceDatabase.this.manufacturerList){
        if(mfr.name.compareToIgnoreCase(manufacturer)==0){
          manufacturerProperties = mfr;
          break;
        }//if
      }//for
      
      String productName = "";
      DeviceProperties deviceProperties = new DeviceProperties();
      for(Device dev : DeviceDatabase.this.deviceList){
        if(dev.model.equalsIgnoreCase(model)){
          productName = dev.product;
          deviceProperties = dev;
          break;
        }//if
      }//for
      
      DeviceProperties productProperties = new DeviceProperties();
      // The product is found only through the matched device's product name. This loop has no
      // break, so if several entries share the name, the last one wins.
      if(productName.length()>0){
        
        for(Product prod : DeviceDatabase.this.productList){
          if(prod.name.equalsIgnoreCase(productName)){
            productProperties = prod;
          }
        }
      }//if productName.length() > 0
      
      currentDevice = InstavoipManager.getDefaults();
      
      if(!AndroidSoftphone.haveCustomDeviceProperties()){
        AppLog.i(TAG, "We don't have local device custom properties, using values from device database, if any...");
        // Overlay most specific properties on top of less specific... (manufacturer<product<device)
        currentDevice.overlay(manufacturerProperties);
        currentDevice.overlay(productProperties);
        currentDevice.overlay(deviceProperties);
      }else{
        AppLog.i(TAG, "Found local device custom properties, using those values");
      }
    }
    
    return currentDevice;
  }//getDeviceProperties
  
}//class DeviceDatabase
