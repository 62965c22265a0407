package com.lanralin.snapmobileandroid.objects;

import com.lanralin.snapmobileandroid.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A contact, with null-safe getters that return "" for unset fields.
 */
public abstract class Contact implements Comparable<Contact>{
	private String firstName, lastName;
	private String extension, workNumber, cellNumber, homeNumber, name;
	public String tags;
	public List<String> email = new ArrayList<String>();
    public int presence = -2;
    public boolean starred = false;
    String callHistoryFormattedNumber = "";

	public String getFirstName() {
		if(firstName==null){
			return "";
		} else{
			return firstName;
		}
	}
	public String getLastName() {
		if(lastName==null){
			return "";
		} else{
			return lastName;
		}
	}
	public String getWholeName(){
		return getFirstName()+" "+getLastName();
	}
    public String getTags(){
        if(tags==null){
            return "";
        } else{
            return tags;
        }
    }

    /**
     * Set the tags for this contact
     */
    public void setTags(String tags){
        //Sometimes the tag list can come across empty, in which case we don't want to display []
        if(!"[]".equals(tags)){
            this.tags = tags;
        } else{
            this.tags = "";
        }
    }
	
	/**
	 * Uses the getters to guard against null, then reads the fields, which are known to be
	 * non-empty by then.
	 */
	public String getInitials(){
		String ret = "";
		if(!"".equals(getFirstName())){
			ret+=firstName.substring(0, 1).toUpperCase();
		}
		if(!"".equals(getLastName())){
			ret+=lastName.substring(0, 1).toUpperCase();
		}
		return ret;
	}
	
	public String getExtension(){
		if(extension==null){
			return "";
		} else{
			return extension;
		}
	}
	
	public String getWorkNumber(){
		if(workNumber==null){
			return "";
		} else{
			return workNumber;
		}
	}
	
	public String getCellNumber(){
		if(cellNumber==null){
			return "";
		} else{
			return cellNumber;
		}
	}
	
	public String getHomeNumber(){
		if(homeNumber==null){
			return "";
		} else{
			return homeNumber;
		}
	}
	
	/**
	 * Priority order is extension, then work, then cell, then home; returns "" if none is set.
	 */
	public String getFirstAvailableNumber(){
		return (extension!=null&&!"".equals(extension)) ? 	 extension 	: 
			   (workNumber!=null&&!"".equals(workNumber)) ? 	 workNumber 	: 
			   (cellNumber!=null&&!"".equals(cellNumber)) ?     cellNumber 	: 
			   (homeNumber!=null&&!"".equals(homeNumber)) ? 	 homeNumber 	: "";
	}
	
	//setters
	
	public void setFirstName(String first){
		// An empty name is ignored, so any earlier value is kept.
		if(!"".equals(first)){
			firstName = first;
		}
	}
	public void setLastName(String last){
		if(!"".equals(last)){
			lastName = last;
		}
	}
	public void setExtension(String ext){
		extension = ext;
	}
	/**
	 * For example, "15551234567" is stored as "5551234567"; other lengths are stored unchanged.
	 */
	public void setWorkNumber(String work){
		//sometimes numbers are formatted with a leading 1 (11 digits). In this case, cut out the leading 1
		workNumber = (!"".equals(work)&&work.length()==11&&work.charAt(0)=='1') ? work.substring(1) : work;
	}
	public void setCellNumber(String cell){
		//sometimes numbers are formatted with a leading 1 (11 digits). In this case, cut out the leading 1
		cellNumber = (!"".equals(cell)&&cell.length()==11&&cell.charAt(0)=='1') ? cell.substring(1) : cell;
	}
	public void setHomeNumber(String home){
		//sometimes numbers are formatted with a leading 1 (11 digits). In this case, cut out the leading 1
		homeNumber = (!"".equals(home)&&home.length()==11&&home.charAt(0)=='1') ? home.substring(1) : home;
	}

	
	/**
	 * Provides a sorting method for classes that extend Contact.
	 * 
	 * Starred contacts come first. Among unstarred contacts with known presence, those with
	 * presence -1 go last. Otherwise contacts are sorted by last name alphabetically, ignoring case.
	 */
	@Override
	public int compareTo(Contact another) {
		// Starred contacts sort first. If either presence is still the default -2, only last names
		// are compared. Ties keep last-name order, ignoring case.
		int ret = -1;
        if(starred&&!another.starred){
            ret = -1;
        } else if(!starred&&another.starred){
            ret = 1;
        } else if(starred&&another.starred){
            String a = getLastName().toLowerCase();
            String b = another.getLastName().toLowerCase();
            ret = a.compareTo(b);
        } else if(presence!=-2&&another.presence!=-2) {
            if(presence==ServerContact.NONE&&another.presence!=ServerContact.NONE){
                ret = 1;
            } else if (presence!=ServerContact.NONE&&another.presence==ServerContact.NONE){
                ret = -1;
            } else{
                String a = getLastName().toLowerCase();
                String b = another.getLastName().toLowerCase();
                ret = a.compareTo(b);
            }
        } else{
		    String a = getLastName().toLowerCase();
            String b = another.getLastName().toLowerCase();
            ret = a.compareTo(b);
        }
		return ret;
	}
	
	//email
	
	protected void formatEmail(String emailToFormat){
		//the addresses come as a single semicolon-separated list
		if (!emailToFormat.isEmpty()){
		// For example, "a@x;b@y" gives two entries. An empty input leaves the previous list in
		// place.
		this.email = new ArrayList<String>(Arrays.asList(emailToFormat.split(";")));
		}
	}

    /**
     * Returns the presence color resource; transparent by default.
     * @return the color resource id
     */
    public int getPresenceColor() {
        return R.color.transparent;
    }

    /**
     * See if the callHistory belongs to this contact, by whole name or by any of its numbers.
     * @param callHistory the call history entry to check
     * @return true if the call history matches this contact
     */
    public boolean compareCallHistory(CallHistory callHistory) {
        boolean toReturn = false;

        // The leading 1 is stripped the same way the number setters do, so stored numbers and
        // history numbers compare alike.
        if (callHistory.number.length()==11 && callHistory.number.charAt(0)=='1') {
            callHistoryFormattedNumber = callHistory.number.substring(1);
        } else {
            callHistoryFormattedNumber = callHistory.number;
        }

        // The name must match exactly. With no last name the built string ends in a space, "First
        // ".
        if ((getFirstName() + " " + getLastName()).contentEquals(callHistory.name)) {
            toReturn = true;
        } else if (!callHistoryFormattedNumber.isEmpty()) {
            if (getCellNumber().contentEquals(callHistoryFormattedNumber) ||
                    getHomeNumber().contentEquals(callHistoryFormattedNumber) ||
                    getWorkNumber().contentEquals(callHistoryFormattedNumber) ||
                    getExtension().contentEquals(callHistoryFormattedNumber)) {
                toReturn = true;
            }
        }

        return toReturn;
    }

    public boolean hasNumber(String number) {
        // Compares the raw fields exactly, with no leading-1 stripping; unset fields never match.
        return number.equals(extension) || number.equals(homeNumber) || number.equals(workNumber) || number.equals(cellNumber);
    }
}
