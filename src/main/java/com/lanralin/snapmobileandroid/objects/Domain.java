/*
 * Determines whether the user's domain is residential by reading its domain record from the API,
 * and caches the last answer in a static field behind one shared instance.
 */
package com.lanralin.snapmobileandroid.objects;

import com.lanralin.snapmobileandroid.SNAPApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class Domain {
    private final static String TAG = "Domain";
    private static Boolean residential = null;

    private static Domain domain;

    /**
     * Constructing any Domain replaces the shared instance and clears the cached answer back to
     * null.
     */
    public Domain() {
        residential = null;
        domain = this;
    }

    public static Domain getInstance() {
        if (domain == null) {
            domain = new Domain();
        }

        return domain;
    }

    public Boolean getResidential() {
        return residential;
    }

    /**
     * Queries the API on every call. The result is true only when the record's "resi" field equals
     * "yes", and false otherwise, including on JSON errors.
     */
    public boolean isResidential() {
        residential = false;

        JSONObject myDomain;
        try {
            String tempString = User.getDomain();
            myDomain = com.lanralin.snapmobileandroid.SNAPApplication.getApiData("domain", "read", "domain="+tempString).getJSONObject(0);

            if (myDomain.has("resi")) {
                String isResidential = myDomain.getString("resi");
                residential = isResidential.equals("yes");

                return residential.booleanValue();
            }

        } catch (JSONException je) {
            je.printStackTrace();

        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }

        residential = false;
        return residential.booleanValue();

    }
}
