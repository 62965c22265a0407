package com.lanralin.instavoip.android.softphone.objects;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.lanralin.instavoip.android.softphone.exception.KeyNotFoundException;
import com.lanralin.instavoip.android.softphone.utils.AppLog;

import java.util.ArrayList;
import java.util.Map;

/**
 * Stores objects as Gson JSON in the default SharedPreferences. Single classes use one key: the
 * prefix plus an optional annotation name. Multiple classes use an index per name. For prefix
 * "voip.account" and name "work", "voip.account.1.name" holds "work" and "voip.account.1.data"
 * holds the JSON.
 */
public class PersistenceManager
{

	// Static data
	public static final String KeySeparator = ".";
	public static final String KeyName = "name";
	public static final String KeyData = "data";

	static private String TAG = "PersistenceManager";

	// ////////////////////////////////////////////
	// Static Inner Class: Prefix data
	// ////////////////////////////////////////////
	public static class Prefix
	{
		public boolean multiple;
		public String generalPrefix;
		public String multiPrefixName;
		public String multiPrefixData;
	}

	// ////////////////////////////////////////////
	// Helpers
	// ///////////////////////////////////////////
	private static void saveValue(Context context, Prefix prefix, String name, String value)
	{
		// For multiple classes the name key and the data key go into one commit. This keeps an
		// index's name and data together.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = sp.edit();

		// OK, save
		if (prefix.multiple)
		{
			edit.putString(prefix.multiPrefixName, name);
			edit.putString(prefix.multiPrefixData, value);
		}
		else
		{
			edit.putString(prefix.generalPrefix, value);
		}
		edit.commit();
	}

	/**
	 * Builds preference keys for clazz from its Persistable annotation. A non-empty key picks or
	 * allocates an index, but only when allowMultiple is set; otherwise the key is ignored.
	 */
	private static <T> Prefix getPrefixKey(Class<T> clazz, Context context, String key) throws ClassNotFoundException
	{
		// Ok, strategy is as follows: [Only checked if we _allow_ (anno. may have multiple = true) multiple values]
		//
		//  - Scan preferences for values with prefix.generalPrefix
		//  - If key is found load its index, if no key is found fetch the next available index
		Prefix prefix = new Prefix();
		
		try
        {
            // Loads through this class's loader. A ClassNotFoundException is rethrown with a
            // message naming the class.
            Class<?> c = PersistenceManager.class.getClassLoader().loadClass(clazz.getName());
            Persistable anno = c.getAnnotation(Persistable.class);
            
            // OK
			prefix.generalPrefix = anno.prefixString();

			// Multiple or not ?
	        if (anno.allowMultiple() == true)
	        {
	        	// Going for key 
	        	String eName;
	        	
	        	if ((key != null) && (key.length() > 0))
	        	{
	        		eName = key;
	    	        prefix.multiple = true;

    	        	// Find next index
	        		int nextIndex = findNextIndexForKey(prefix.generalPrefix, context, eName);
	    	        // Index 2 under "voip.account" gives "voip.account.2.name" and
	    	        // "voip.account.2.data".
	    	        String multiPrefix = prefix.generalPrefix + KeySeparator + nextIndex;
	    	        
	    	        prefix.multiPrefixName = multiPrefix + KeySeparator + KeyName;
	    	        prefix.multiPrefixData = multiPrefix + KeySeparator + KeyData;
	        	}
	        	else
	        	{
	        		// Take the name from anno.name() ! (always return multiple = true)
	        		eName = anno.name();
		    		prefix.generalPrefix += (eName == "" ? "" : KeySeparator + eName);
	    	        prefix.multiple = true;

	    	        // Without a key there is no indexed slot. loadAllObjects uses only
	    	        // generalPrefix from this result.
	    	        prefix.multiPrefixName = null;
	    	        prefix.multiPrefixData = null;
	        	}
	        	
	        }
	        else 
	        {
	        	// Take the name from anno.name() ! (always return multiple = false, independent of key)
        		String eName = anno.name();
	    		prefix.generalPrefix += (eName == "" ? "" : KeySeparator + eName);
    	        prefix.multiple = false;

    	        prefix.multiPrefixName = null;
    	        prefix.multiPrefixData = null;
	        }
        }
        catch (java.lang.ClassNotFoundException e)
        {
            throw new ClassNotFoundException(clazz.toString() + " must annotate Persistable and implement PersistableObject");
        }
		
        return prefix;
	}

	/**
	 * Removes the same keys saveValue writes. A name with no stored entry maps to an unused index,
	 * so nothing is removed.
	 */
	private static void removeKey(Context context, Prefix prefix)
	{
		// Delete
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = sp.edit();

		// OK, remove
		if (prefix.multiple)
		{
			edit.remove(prefix.multiPrefixName);
			edit.remove(prefix.multiPrefixData);
		}
		else
		{
			edit.remove(prefix.generalPrefix);
		}
		edit.commit();		
	}

	/**
	 * Returns the index whose stored name equals name, ignoring case. Otherwise it returns one
	 * above the highest index seen, starting at 1 when none exist. With indexes 1 and 3 present, a
	 * new name gets 4.
	 */
	private static int findNextIndexForKey(String key, Context context, String name)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

    	int maxValue = 0;
    	boolean found = false;		// Flag: key was found
    	
    	Map<String, ?> keys = sp.getAll();

		// Loop over, find highest value
		for (String s : keys.keySet())
		{
			if ((s != null) && (s.startsWith(key) && s.endsWith(KeyName)))
			{
				String currentKeyName = (String)keys.get(s);
				
				if (currentKeyName == null)
				{
					continue;
				}
				
				if (currentKeyName.compareToIgnoreCase(name) == 0)
				{
					// Found
					found = true;
				}
				
				// Skips the prefix and its separator, so "voip.account.3.name" yields "3".
				int iStartIndex = key.length() + 1;
				String strIndex = s.substring(iStartIndex, s.lastIndexOf(KeySeparator));	
				AppLog.d(TAG, "Found tag with pattern: " + strIndex);
				
				// Parse
				int index = Integer.valueOf(strIndex);
				
				if (found == true)
				{
					maxValue = index;

					// OK, leave
					break;
				}
				
				maxValue = Math.max(index, maxValue);
			}
		}

		if (found == false)
		{
			maxValue = maxValue + 1;
		}
		
		return maxValue;
	}
	
	// ////////////////////////////////////////////
	// Delete an object
	// ///////////////////////////////////////////
	public static <T> void deleteObject(Class<T> clazz, Context context) throws ClassNotFoundException
	{
		deleteObject(clazz, context, null);
	}

	/**
	 * With a name, removes that name's indexed slot; without one, removes the single key.
	 */
	public static <T> void deleteObject(Class<T> clazz, Context context, String name) throws ClassNotFoundException
	{
		// Just fetch prefix
		Prefix p = getPrefixKey(clazz, context, name);
		removeKey(context, p);
	}

	
	// ////////////////////////////////////////////
	// Save an object
	// ///////////////////////////////////////////
	public static <T> void saveObject(Class<T> clazz, Object obj, Context context) throws ClassNotFoundException
	{
		saveObject(clazz, obj, context, null);
	}
	
	/**
	 * Saving under an existing name (any case) overwrites its slot; a new name gets the next
	 * index.
	 */
	public static <T> void saveObject(Class<T> clazz, Object obj, Context context, String name) throws ClassNotFoundException
	{
		// Ok, strategy is as follows: [Only checked if we _allow_ (anno. may have multiple = true) multiple values]
		//
		//  - Scan preferences for values with prefix.generalPrefix
		//  - If key is found load its index, if no key is found fetch the next available index

		// Get key
		Prefix p = getPrefixKey(clazz, context, name);
		
		Gson gson = new Gson();
		String saveString = gson.toJson(obj);
		
		// OK, save
		saveValue(context, p, name, saveString);
	}

	// ////////////////////////////////////////////
	// Load ALL objects belonging to a certain name
	// ///////////////////////////////////////////
	public static <T> ArrayList<T> loadAllObjects(Class<T> clazz, Context context) throws ClassNotFoundException, KeyNotFoundException
	{
		// Returns null for classes without allowMultiple. Otherwise it returns every key under the
		// prefix ending in "data", in the map's iteration order, not by index.
		ArrayList<T> results = new ArrayList<T>();
		Prefix prefix = new Prefix();
		
		// Retrieve prefix
		prefix = getPrefixKey(clazz, context, null);
	
		// Multiple ?
		if (prefix.multiple != true)
		{
			// This call is ridiculous, we're a single element -->  don't allow that
			results = null;
		}
		else
		{
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			Map<String, ?> keys = sp.getAll();

			for (Map.Entry<String, ?> entry: keys.entrySet())
			{
				// found an instance of generalPrefix ending with data ? -->  Load
				if ((entry.getKey().startsWith(prefix.generalPrefix)) && 
					(entry.getKey().endsWith(KeyData)))
				{
					String data = (String)entry.getValue();
					
					// OK, load
					Gson gson = new Gson();	
					T obj = gson.fromJson(data, clazz);	
					results.add(obj);
				}
			}
		}
			
		return results;
	}
	
	/**
	 * No name is passed, so this form suits single classes.
	 */
	public static <T> T loadObject(Class<T> clazz, Context context) throws ClassNotFoundException, KeyNotFoundException
	{
		return loadObject(clazz, context, null);
	}		

	// ////////////////////////////////////////////
	// Load an object
	// ///////////////////////////////////////////
	public static <T> T loadObject(Class<T> clazz, Context context, String name) throws ClassNotFoundException, KeyNotFoundException
	{
		// An empty stored string counts as missing and throws KeyNotFoundException naming the key
		// looked up. A name never saved also ends there, since its fresh index has no data.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

		Prefix prefix = getPrefixKey(clazz, context, name);
		
		// OK, load
		String data;
		
		if (prefix.multiple == true)
		{
			// We access a multiple key and are supposed to extract it's data (<index>.data)
			data = sp.getString(prefix.multiPrefixData, "");
		}
		else
		{
			data = sp.getString(prefix.generalPrefix, "");				
		}
		
		// exist ?
		if (data.length() == 0)
		{
			// Not found
			throw new KeyNotFoundException((prefix.multiple) ? prefix.multiPrefixData : prefix.generalPrefix);
		}

		
		Gson gson = new Gson();	
		return gson.fromJson(data, clazz);
	}
}
