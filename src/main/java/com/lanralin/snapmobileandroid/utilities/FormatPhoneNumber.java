/*
 * Turns phone-number strings into display form and back. format returns null for null and returns
 * numbers starting with 011 unchanged. Otherwise, when SNAPApplication.countryCode is set, it cuts
 * the number at the first comma or semicolon, then strips it to digits, *, # and + if one of those
 * symbols is present, or formats it in national style with libphonenumber for that region. Parse
 * failures and an unset country code fall back to legacyFormat, which skips the comma and
 * semicolon cut.
 */
package com.lanralin.snapmobileandroid.utilities;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.lanralin.snapmobileandroid.SNAPApplication;

public class FormatPhoneNumber {
    private static final String TAG = "FormatPhoneNumber";

    public static String format(String n) {
        String number;

        if(n == null) {
            number = null;
        } else if(n.length() >= 3 && n.substring(0, 3).equals("011")) {
            number = n;
        } else {
            String locale = SNAPApplication.countryCode;
            if(locale != null && !"".equals(locale)) {
                //Parse the number

                // Normalize our number (handle commas)
                if(n.contains(",")) {
                    n = n.substring(0, n.indexOf(","));
                }
                if(n.contains(";")) {
                    n = n.substring(0, n.indexOf(";"));
                }

                try {
                    // If the number is alphanumeric, then we'll clean the number
                    boolean specialCharacter = false;
                    if(n.contains("*") || n.contains("#") || n.contains("+")) {
                        specialCharacter = true;
                    }

                    if(specialCharacter) {
                        number = n.replaceAll("[^0-9*#+]+","");
                    } else {
                        // Use the client's locale
                        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                        // The region is upper-cased because libphonenumber region codes are upper
                        // case; a number it cannot parse raises NumberParseException and goes to
                        // legacyFormat.
                        Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(n, locale.toUpperCase());
                        number = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
                    }
                } catch (NumberParseException e) {
                    number = legacyFormat(n);
                } catch(Exception e) {
                    number = legacyFormat(n);
                }
            } else {
                number = legacyFormat(n);
            }
        }

        return number;
    }

    /**
     * Formats ten digits as (555) 123-4567 and eleven digits starting with 1 as 1 (555) 123-4567.
     * A number containing a parenthesis has (, ), - and spaces removed, so (555) 123-4567 becomes
     * 5551234567. Any exception returns the input unchanged.
     */
    public static String legacyFormat(String n) {
        try {
            if(n != null) {
                String number = n;

                boolean specialCharacter = false;
                if(number.contains("*") || number.contains("#") || number.contains("+")) {
                    specialCharacter = true;
                }

                if(!specialCharacter && number.length() == 10) {
                    number = "(" + number.substring(0, 3) + ") " + number.substring(3, 6) + "-" + number.subSequence(6, 10);
                } else if(!specialCharacter && number.length() == 11 && number.charAt(0) == '1') {
                    number = number.charAt(0) + " (" + number.substring(1, 4) + ") " + number.substring(4, 7) + "-" + number.subSequence(7, 11);
                } else if(number.contains("(")) {
                    number = number.replace("(", "").replace(")", "").replace("-", "").replace(" ", "");
                }
                n = number;
            }
        } catch (Exception e) {}
        return n;
    }

    /**
     * n must not be null; for example, 555-123-4567,22 is cut at the comma and becomes 5551234567.
     */
    public static String removeFormat(String n) {
        String number;

        // Normalize our number (handle commas)
        if(n.contains(",")) {
            n = n.substring(0, n.indexOf(","));
        }
        if(n.contains(";")) {
            n = n.substring(0, n.indexOf(";"));
        }

        //All remove special charactor
        number = n.replaceAll("[^0-9*#+]+","");

        return number;
    }
}
