/*
 * Keeps answering rules in one static list and turns each server record into icons, per-day time
 * ranges and readable forward targets for display. GetAnsweringRulesTask reads the rules over the
 * API and clears the list. It builds each rule through the constructor, which adds itself to the
 * list and starts a GetForwardDetailsTask per forward icon to fill that icon's text later. It then
 * sorts by order and calls onUpdate on the activity. To reorder, setPrimary changes each rule's
 * order and sorts, and ReorderAnsweringRulesTask sends the priorities to the server and, on
 * success, copies order into priority.
 */
package com.lanralin.snapmobileandroid.objects;

import android.content.Context;
import android.os.AsyncTask;

import com.lanralin.instavoip.android.softphone.MainActivityTabbed;
import com.lanralin.snapmobileandroid.R;
import com.lanralin.snapmobileandroid.SNAPApplication;
import com.lanralin.snapmobileandroid.fragments.drawer.AnsweringRuleFragment;
import com.lanralin.snapmobileandroid.utilities.MutableInteger;

import java.security.InvalidParameterException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

 /** 
  AnsweringRule

*/
public class AnsweringRule implements Comparable<AnsweringRule> {
	private static final String TAG = AnsweringRule.class.getSimpleName();

	public String name;
	/**
	 * Position the server assigned; only overwritten from order after a successful
	 * ReorderAnsweringRulesTask.
	 */
	public int priority;
	/**
	 * Sort key used by compareTo; starts equal to priority and is changed by setPrimary before the
	 * server confirms the new order.
	 */
	public int order;
	public boolean isDisabled;
	public boolean isActive;
	/**
	 * Drawable ids of the rule's actions, filled from slot 0 upward; slots at or past numOfIcons
	 * stay 0 and match no case in the constructor's switch.
	 */
	public int[] icons;
	public String[] timeFrames;
	/**
	 * Display text per icon slot; forward slots are filled later by GetForwardDetailsTask, so they
	 * can be null right after construction.
	 */
	public String[] parameters;
	/**
	 * Date ranges as "from to to" strings, added by GetAnsweringRulesTask after the constructor
	 * returns.
	 */
	public ArrayList<String> specificDates;
	/**
	 * Set by each GetAnsweringRulesTask run and read by the constructor for the localized
	 * all-devices label.
	 */
	private static Context context;

	/**
	 * Sim-ring targets that contain a semicolon, each appended as ", token", so a non-empty value
	 * starts with a comma.
	 */
	public String delayParams;

	/**
	 * Count of icons used, which is also the next free slot while the constructor fills icons.
	 */
	public int numOfIcons = 0;
	
	/**
	 * Shared by all rules: every constructed rule appends itself here, and setPrimary and the
	 * tasks read, reorder or clear it.
	 */
	public static ArrayList<AnsweringRule> myAnsweringRules = new ArrayList<AnsweringRule>();

	/**
	 * Positions within forwardParameters; the constructor's literal indices 0 to 5 use the same
	 * order.
	 */
	public static final int simIndex = 0;
	public static final int offlineIndex = 1;
	public static final int unansweredIndex = 2;
	public static final int busyIndex = 3;
	public static final int alwaysIndex = 4;
	public static final int onActiveIndex = 5;
	
  /** AnsweringRule.AnsweringRule 
   * Constructor
   *@param forwardParameters  parameters per forward type (sim, offline, unanswered, busy, always, on active)
   *@param daySchedule        schedule per day of the week
   */
	public AnsweringRule(String name, int priority, boolean isDisabled, boolean isActive, 
			boolean fSimRing, boolean fOffline, boolean fUnanswered, boolean fBusy, 
			boolean fAlways, boolean fScreen, boolean fDND, String[] forwardParameters, String[] daySchedule, boolean forActive) {
		
		specificDates = new ArrayList<String>();
		this.name = name;
		this.priority = priority;
		this.order = priority;
		this.isDisabled = isDisabled;
		this.isActive = isActive;
		
		this.icons = new int[6];
		for (int i = 0; i < icons.length; i++) {
			icons[i] = 0;
		}
		// Do not disturb hides every other icon, and forward always hides the conditional forwards
		// and sim ring; screening can sit beside either of the latter. At most five of the six
		// slots get used, e.g. screen, on active, unanswered, offline and sim ring.
		if (fDND) {
			icons[numOfIcons++] = R.drawable.ic_ns_rule_dnd;
		}
		else {
			if (fScreen) {
				icons[numOfIcons++] = R.drawable.ic_ns_rule_screen;
			}
			if (fAlways) {
				icons[numOfIcons++] = R.drawable.ic_ns_rule_forward;
			}
			else {
				if (forActive) {
					icons[numOfIcons++] = R.drawable.ic_ns_rule_on_active;
				}
				if (fBusy) {
					icons[numOfIcons++] = R.drawable.ic_ns_rule_busy;
				}
				if (fUnanswered) {
					icons[numOfIcons++] = R.drawable.ic_ns_rule_unanswered;
				}
				if (fOffline) {
					icons[numOfIcons++] = R.drawable.ic_ns_rule_offline;
				}
				// Sim ring only gets an icon when busy forwarding is off.
				if (!fBusy) {
					if (fSimRing) {
						icons[numOfIcons++] = R.drawable.ic_ns_rule_simring;
					}
				}
			}
		}
		
		// Days with no entry in daySchedule stay null.
		this.timeFrames = new String[7];
		// daySchedule must have at most 7 entries, or this throws.
		for (int i = 0; i < daySchedule.length; i++) {
			this.timeFrames[i] = daySchedule[i];
		}

		this.parameters = new String[6];
		
		this.delayParams = "";
		String delim = ";";
		
		// parameters is indexed by icon slot, not by forward type. forwardParameters is indexed by type: 0 sim,
		// 1 offline, 2 unanswered, 3 busy, 4 always, 5 on active.
		for (int i = 0; i < icons.length; i++) {
			switch (icons[i]){
			case R.drawable.ic_ns_rule_dnd:
				break;
			case R.drawable.ic_ns_rule_screen:
				break;
			case R.drawable.ic_ns_rule_forward:
				// Each forward task first stores the raw match rule in this slot and later
				// replaces it with the server's plan description.
				new GetForwardDetailsTask().execute(forwardParameters[4], Integer.toString(i));
				break;
			case R.drawable.ic_ns_rule_on_active:
				new GetForwardDetailsTask().execute(forwardParameters[5], Integer.toString(i));
				break;
			case R.drawable.ic_ns_rule_busy:
				new GetForwardDetailsTask().execute(forwardParameters[3], Integer.toString(i));
				break;
			case R.drawable.ic_ns_rule_unanswered:
				new GetForwardDetailsTask().execute(forwardParameters[2], Integer.toString(i));
				break;
			case R.drawable.ic_ns_rule_offline:
				new GetForwardDetailsTask().execute(forwardParameters[1], Integer.toString(i));
				break;
			case R.drawable.ic_ns_rule_simring:
				// Sim-ring parameters are space-separated tokens; the text starts with the user's
				// extension and each token is appended as ", token", except that a token with a
				// semicolon goes to delayParams and a confirm_ prefix is dropped. Example: "201
				// confirm_5551234 300;15" gives "<ext>, 201, 5551234" and delayParams ", 300;15".
				String[] tmpArray = forwardParameters[0].split(" ");
				this.parameters[i] = User.getExtension();
				for (int b = 0; b < tmpArray.length; b++) {
					// The all-devices label overwrites whatever was built so far, and later tokens
					// are appended after it.
					if ((tmpArray[b]).equals("<OwnDevices>")) {
			        	// If context has not been set yet the call throws and the English fallback
			        	// is used.
			        	try {
			        		this.parameters[i] = context.getString(R.string.all_my_devices);
			        	}
			        	catch (Exception e) {
				        	e.printStackTrace();
				        	this.parameters[i] = "All My Devices";
			        	}
		        	}
					else {
						// Only tokens longer than 8 characters are checked for the prefix, so a
						// bare "confirm_" is kept as is.
						if (tmpArray[b].length() > 8) {
							if (tmpArray[b].substring(0,8).equals("confirm_")) {
								if ((tmpArray[b]).contains(delim)) {
					        		this.delayParams = this.delayParams.concat(", " + tmpArray[b].substring(8));
					        	}
					        	else {
					        		this.parameters[i] = this.parameters[i] + ", " + tmpArray[b].substring(8);
					        	}	
							}
							else {
								if ((tmpArray[b]).contains(delim)) {
					        		this.delayParams = this.delayParams.concat(", " + tmpArray[b]);
					        	}
					        	else {
					        		this.parameters[i] = this.parameters[i] + ", " + tmpArray[b];
					        	}
							}
						}
						else {
							if ((tmpArray[b]).contains(delim)) {
				        		this.delayParams = this.delayParams.concat(", " + tmpArray[b]);
				        	}
				        	else {
				        		this.parameters[i] = this.parameters[i] + ", " + tmpArray[b];
				        	}
						}
					}
				}
				break;
			default:
				break;
			}
		}
		
		// Registers the rule in the shared list, so callers must not add it again;
		// GetAnsweringRulesTask relies on this.
		myAnsweringRules.add(this);
	}

	public int getOrder() {
		return order;
	}

	public String getName() {
		return name;
	}


  /** AnsweringRule.setPrimary 
   * set the primary rule
   *@param w index of the rule to move to the top
   */
	public static void setPrimary(int w) {
		// Assumes the list is sorted by order with order still equal to priority. Rules before w
		// each take the next rule's priority and rule w takes the first one, so w moves to the top
		// and the others shift down one. Example: priorities 10, 20, 30 and w = 2 give orders 20,
		// 30, 10, which sort to rule 2, rule 0, rule 1. w = 0 changes nothing and a w outside the
		// list throws.
		int tempOrder = myAnsweringRules.get(0).priority;
		for (int i = 0; i < w; i++) {
			myAnsweringRules.get(i).order = myAnsweringRules.get(i+1).priority;
		}
		myAnsweringRules.get(w).order = tempOrder;
		
		Collections.sort(AnsweringRule.myAnsweringRules);
	}

	@Override
	public int compareTo(AnsweringRule comparerule) {
		// Ascending by order, so the smallest order comes first after Collections.sort.
		return this.order - comparerule.order;
	}

	
  /** AnsweringRule.destroyAnsweringRules 
		remove all the Answering Rules
	*/
	public static void destroyAnsweringRules() {
		// Rules are only dropped from the shared list; a forward detail task still running keeps
		// writing to its own rule's parameters.
		AnsweringRule.myAnsweringRules.clear();
	}
	
	
  /** AnsweringRule.GetForwardDetailsTask
	 * Async task to get the Forward info 
	 * params: match rule, index into parameters
   */
	private class GetForwardDetailsTask extends AsyncTask<String, Void, JSONObject> {

		/**
		 * Slot in the outer rule's parameters; set in doInBackground and read in onPostExecute.
		 */
		int arrayIndex;
		
		@Override
		protected JSONObject doInBackground (String...params) throws InvalidParameterException
		{
	        JSONObject jobject = null;
	        arrayIndex = Integer.parseInt(params[1]);
			// The raw match rule is shown until the lookup below succeeds, and it stays if the
			// lookup fails or returns nothing.
			parameters[arrayIndex] = params[0];
			String oauth_api_url = SNAPApplication.hostname + "/ns-api/";
			String addl = "object=dialrule&action=read&format=json";
			addl += "&domain="+User.getDomain();
	        addl += "&user="+User.getExtension();
	        addl += "&dialplan="+User.getDialplan();
	        // Reads the dial rule whose match rule is this forward's parameter, within the user's
	        // domain and dial plan.
	        addl += "&matchrule="+params[0];
			
	        try {
	        	MutableInteger response = new MutableInteger(-1);
				String retValue = SNAPApplication.getApiData(oauth_api_url, addl, response);

	        	// Only the first entry is used; an empty array leaves jobject null so
	        	// onPostExecute changes nothing.
	        	JSONArray jarray = new JSONArray(retValue);
	        	if (jarray.length() > 0) {
                	jobject = jarray.getJSONObject(0);
              	}
             }
             catch (Exception e)
             {
            	e.printStackTrace();
            	System.err.println(R.string.general_exception_dob_get_forward_details);
             }

	        return jobject;

		}

		@Override
		protected void onPostExecute(JSONObject jobject)
		{
			if (jobject != null)
            {
          		try {
          			String planDescription = jobject.getString("plan_description");
          			// Keeps the text after the first 16 characters; a shorter description throws,
          			// is caught, and the raw match rule stays.
          			String assignParam = planDescription.substring(16);
          			parameters[arrayIndex] = assignParam;
          		}
          		catch(Exception e){
          			e.printStackTrace();
          		}
			}
		}
		
	}

  /** AnsweringRule.ReorderAnsweringRulesTask
	 * Async task to re order the Rules
	 * params: AnsweringRuleFragment, MainActivityTabbed
   */
	public static class ReorderAnsweringRulesTask extends AsyncTask<Object, Boolean, Boolean> {
		
		MainActivityTabbed ma;
		AnsweringRuleFragment frag;

		@Override
		protected Boolean doInBackground(Object...params) throws InvalidParameterException {
			// Expects the fragment first and the activity second; another order fails the casts.
			frag = (AnsweringRuleFragment)params[0];
			ma = (MainActivityTabbed)params[1];
	        
			String oauth_api_url = SNAPApplication.hostname + "/ns-api/";

			String addl = "object=answerrule&action=reorder";
			addl += "&domain="+User.getDomain();
	        addl += "&user="+User.getExtension();
	        // Sends the current priorities in the list's present order, one indexed entry per
	        // rule. After setPrimary on priorities 10, 20, 30 with w = 2, the list is rule 2, rule
	        // 0, rule 1, so this sends 30, 10, 20.
	        for (int i = 0; i < myAnsweringRules.size(); i++) {
	        	addl += "&priority["+i+"]="+Integer.toString(myAnsweringRules.get(i).priority);
	        }
	        
			try {
 	        	MutableInteger response = new MutableInteger(-1);
				SNAPApplication.getApiData(oauth_api_url, addl, response);
	        }
	        catch (Exception e) {
	        	e.printStackTrace();
	        	System.err.println(R.string.general_exception_dob_reorder_answering_rules);
	        	// On failure the orders set by setPrimary stay, priorities keep their old values,
	        	// and onUpdate is not called.
	        	return false;
	        }
            
			 // Runs only when the request did not throw. The task then returns true, so onUpdate
			 // follows.
			 for (int i = 0; i < myAnsweringRules.size(); i++) {
				 myAnsweringRules.get(i).priority = myAnsweringRules.get(i).order;
			 }
			 
	        return true;
		}
		
		
		
		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				// Runs on the UI thread, so the activity can redraw the new order.
				ma.onUpdate();
			}
		}
		
	}

  /** AnsweringRule.GetAnsweringRulesTask
	 * Async task
   */
	public static class GetAnsweringRulesTask extends AsyncTask<Object, Void, JSONArray> {

		MainActivityTabbed frag;
    
		AnsweringRuleFragment arf;

		
		@Override
		protected JSONArray doInBackground(Object...params) throws InvalidParameterException
		{
            // Params are the activity, a context and optionally the fragment; the context goes
            // into the static field the constructor reads.
            frag = (MainActivityTabbed)params[0];
            context = (Context)params[1];
			arf = null;
            if (params.length >= 3) {
            	arf = (AnsweringRuleFragment)params[2];
            }
            JSONArray JSONholder = null;

			String oauth_api_url = SNAPApplication.hostname + "/ns-api/";
			String addl = "object=answerrule";
			
			addl += "&action=read";
	        addl += "&domain="+User.getDomain();
	        addl += "&user="+User.getExtension();
	        addl += "&format=json";
	        
          
            try {

            	MutableInteger response = new MutableInteger(-1);
				String retValue = SNAPApplication.getApiData(oauth_api_url, addl, response);
		            
                 JSONholder = new JSONArray(retValue);
                 
            }
            catch (JSONException e) {
            	// Either failure returns null, which makes onPostExecute keep the current list but
            	// still sort it and call onUpdate.
            	JSONholder = null;
            	System.err.println(context.getString(R.string.no_data_read_get_answering_rules));
            }
            catch (Exception e) {
            	e.printStackTrace();
            	System.err.println(context.getString(R.string.general_exception_dob_get_answering_rules));
            }
            return JSONholder;
            
		}

		@Override
		protected void onPostExecute(JSONArray jarray)
		{
          // Times arrive as 24-hour HH:mm and are shown in 12-hour form, e.g. 13:30 becomes 01:30
          // followed by the locale's PM marker.
          SimpleDateFormat _24HourSDF = new SimpleDateFormat("HH:mm");
          SimpleDateFormat _12HourSDF = new SimpleDateFormat("hh:mm a");
          @SuppressWarnings("unused")
          SimpleDateFormat inputFullSDF = new SimpleDateFormat("MMMM dd, yyyy");
          SimpleDateFormat inputSpecificSDF = new SimpleDateFormat("yyyy-mm-dd");
          
          // Both arrays are reused for every rule, so they are reset each pass; this works because
          // the constructor copies daySchedule and reads parameters before returning.
          String[] parameters = new String[6];
          String[] daySchedule = new String[7];

			if (jarray != null)
            {
				try {
	                // The list is rebuilt only when the read succeeded; each constructor call adds
	                // its own rule.
	                myAnsweringRules.clear();
	                for(Integer i=0; i < jarray.length(); i++)
					{
		                JSONObject obj = jarray.getJSONObject(i);
		                
		                JSONArray timeRangeData = null;
		                
		                if(obj.has("time_range_data")) {
		                	timeRangeData = obj.getJSONArray("time_range_data");
		                }
		                
		                for(Integer integer = 0; integer < daySchedule.length; integer++) {
		                	daySchedule[integer] = null;
		                }
		                
		                for (int j = 0; timeRangeData!=null && j < timeRangeData.length(); j++) {
		                	JSONObject timeData = timeRangeData.getJSONObject(j);
		                	
		                	// Entries with a single day value fill that weekday's slot; "*"
		                	// entries are specific date ranges, handled once the rule exists.
		                	if (!timeData.getString("days").contentEquals("*")) {
		                		
		                		String fromDate = timeData.getString("tod_from");
		                		String toDate = timeData.getString("tod_to");
		                		
		                		Date _24HourDtFrom = _24HourSDF.parse(fromDate);
		                		Date _24HourDtTo = _24HourSDF.parse(toDate);
		                		// days is the index into the seven day slots; a second range on
		                		// the same day is added on a new line.
		                		if (daySchedule[timeData.getInt("days")] == null) {
		                			daySchedule[timeData.getInt("days")] = _12HourSDF.format(_24HourDtFrom) + " to " + _12HourSDF.format(_24HourDtTo);
		                		}
		                		else {
		                			daySchedule[timeData.getInt("days")] += "\n" + _12HourSDF.format(_24HourDtFrom) + " to " + _12HourSDF.format(_24HourDtTo);
		                		}
		                		
		                	}
		                	
		                }
		                
		                // A time frame of "*" is shown with the default rule name.
		                String n = obj.getString("time_frame");
	                	
		                parameters[0] = "";
		                parameters[1] = "";
		                parameters[2] = "";
		                parameters[3] = "";
		                parameters[4] = "";
		                parameters[5] = "";
	                	
		                if (obj.has("sim_parameters")) {
	                		parameters[0] = obj.getString("sim_parameters");
	                	}
	                	if (obj.has("fnr_parameters")) {
	                		parameters[1] = obj.getString("fnr_parameters");
	                	}
	                	if (obj.has("fna_parameters")) {
	                		parameters[2] = obj.getString("fna_parameters");
	                	}
	                	if (obj.has("fbu_parameters")) {
	                		parameters[3] = obj.getString("fbu_parameters");
	                	}
	                	if (obj.has("for_parameters")) {
	                		parameters[4] = obj.getString("for_parameters");
	                	}
	                	if (obj.has("foa_parameters")) {
	                		parameters[5] = obj.getString("foa_parameters");
	                	}
	                	
		                // A missing active or control field counts as false; a control is on only
		                // when its value is "e".
		                boolean activeRule = (obj.has("active")) && obj.getBoolean("active");
		                boolean foa_control = (obj.has("foa_control")) && obj.getString("foa_control").contentEquals("e");
		                
		                // The priority key is read from a string resource, and enable set to "no"
		                // marks the rule disabled.
		                AnsweringRule r = new AnsweringRule((n.contentEquals("*") ? context.getString(R.string.answering_rules_default_name) : n), 
								obj.getInt(context.getString(R.string.answering_rules_priority)), 
								obj.getString("enable").contentEquals("no"), 
								activeRule,
								(obj.has("sim_control")) && obj.getString("sim_control").contentEquals("e"),
								(obj.has("fnr_control")) && obj.getString("fnr_control").contentEquals("e"),
								(obj.has("fna_control")) && obj.getString("fna_control").contentEquals("e"),
								(obj.has("fbu_control")) && obj.getString("fbu_control").contentEquals("e"),
								(obj.has("for_control")) && obj.getString("for_control").contentEquals("e"),
								(obj.has("scr_control")) && obj.getString("scr_control").contentEquals("e"), 
								(obj.has("dnd_control")) && obj.getString("dnd_control").contentEquals("e"),
								parameters, 
								daySchedule,
								foa_control);
		                
		                
		                // Runs after construction because specificDates belongs to the new rule;
		                // ranges starting "now" are skipped.
		                for (int j = 0; timeRangeData!=null && j < timeRangeData.length(); j++) {
		                	JSONObject timeData = timeRangeData.getJSONObject(j);
		                	
		                	if (timeData.getString("days").contentEquals("*") && !timeData.getString("date_from").contentEquals("now")) {
		                		
		                		String fromDate = timeData.getString("date_from");
		                		String toDate = timeData.getString("date_to");
		                		
		                		// parsed only to validate the dates
		                		inputSpecificSDF.parse(String.format(fromDate));
		                		inputSpecificSDF.parse(String.format(toDate));
		                		
		                		r.specificDates.add(fromDate + " to " + toDate);
		                	}
		                	
		                }
		                
					}

                }
				catch (JSONException e) {
                	// A JSON or parse error stops the loop; rules built before it stay in the list
                	// and are still sorted and shown.
                	e.printStackTrace();
                }
				catch (ParseException e) {
					e.printStackTrace();
				}

            }
            // Sorting by order happens even when nothing was read, then the activity is told to
            // refresh.
            Collections.sort(myAnsweringRules);
            frag.onUpdate();
		}
	}

}
