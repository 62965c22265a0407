/*
 * Holds device audio settings as text and merges one set onto another. overlay walks the fields
 * declared by this object's runtime class and looks up a public field of the same name on the
 * argument. It copies that value only when it is a non-empty string, so empty fields mean "not
 * specified" and never erase a value.
 */
package com.lanralin.instavoip.android.softphone.devices;

import com.lanralin.instavoip.android.softphone.utils.AppLog;

import java.lang.reflect.Field;

public class DeviceProperties {
  
  public String driver = "";
  public String samplingRate = "";
  public String echoCanceller = "";
  public String audioSource = "";
  public String streamType = "";
  public String txAudioGain = "";
  public String rxAudioGain = "";
  
  public DeviceProperties(){
    rxAudioGain = "";
  }
  
  public void overlay(DeviceProperties dps){
    try{
      Field[] fields = this.getClass().getDeclaredFields();
      
      for(Field f : fields) {
        try {
          // A field the argument lacks raises NoSuchFieldException, which is printed and skipped
          // so the remaining fields still merge.
          Field f2 = dps.getClass().getField(f.getName());
          String dps_str = (String)f2.get(dps);
          
          if(dps_str != null && dps_str.length()>0) {
            f.set(this, dps_str);
          }
        } catch (IllegalAccessException e) {
          e.printStackTrace();
        } catch (IllegalArgumentException e) {
          e.printStackTrace();
        } catch (NoSuchFieldException e) {
          e.printStackTrace();
        }
      }//for f: fields
    }catch(Exception e){
        AppLog.e("DeviceProperties", "Error reflecting class fields for device DB");
    }
  }//overlay
  
}//class DeviceProperties
