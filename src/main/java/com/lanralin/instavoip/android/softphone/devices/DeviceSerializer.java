/*
 * Gson serializer that writes a Device as a flat JSON object by reflection. It first emits every
 * field Device declares itself, whether empty or not. It then emits the public fields visible
 * through DeviceProperties, but only when their string value is non-empty.
 */
package com.lanralin.instavoip.android.softphone.devices;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Field;
import java.lang.reflect.Type;

public class DeviceSerializer implements JsonSerializer<Device> {
  @Override
  public JsonElement serialize(Device json, Type typeOfSrc, JsonSerializationContext context) {
      JsonObject object = new JsonObject();
      
      // Declared fields include non-public ones, but getField finds only public fields, so
      // non-public ones raise NoSuchFieldException and are left out.
      Field[] fields = Device.class.getDeclaredFields();
      Field field2;
      
      for(Field f : fields){
        try {
          field2 = json.getClass().getField(f.getName());
          
          String value = (String)field2.get(json);
          object.addProperty(f.getName(), value);
        } catch (NoSuchFieldException e) {
          e.printStackTrace();
        } catch (IllegalAccessException e) {
          e.printStackTrace();
        } catch (IllegalArgumentException e) {
          e.printStackTrace();
        }
      }
      
      // getFields returns only public fields, inherited ones included. Empty settings are omitted:
      // a Device whose echoCanceller is "" gets no echoCanceller key.
      fields = DeviceProperties.class.getFields();
      for( Field f : fields ){
        try {
          field2 = json.getClass().getField(f.getName());
          
          String value = (String)field2.get(json);
          if(value.length()>0) {
            object.addProperty(f.getName(), value);
          }
        } catch (NoSuchFieldException e) {
          e.printStackTrace();
        } catch (IllegalAccessException e) {
          e.printStackTrace();
        } catch (IllegalArgumentException e) {
          e.printStackTrace();
        }
      }
      
      return object;
    }//serialize
}//class DeviceSerializer
