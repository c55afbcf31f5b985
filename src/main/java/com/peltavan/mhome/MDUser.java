/*
 * Profile of one family member, stored in the private USERINFO SharedPreferences as strings keyed
 * by localUserID plus a field suffix, e.g. localUserID "u7" stores the name under "u7NAME". Both
 * methods need localUserID set first. imgURI, ACCOUNT_NAME, RELATIONSHIP and IS_MOBILE_USER are
 * neither stored nor read by them.
 */
package com.peltavan.mhome;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.Date;

public class MDUser {
    private static final String TAG = "MDUSER";
    public int MDID;
    public String ACCOUNT_NAME;
    public String Name;
    public String RELATIONSHIP;
    public Date BirthDay;
    public int age;
    public int sex;
    public int Height;
    public int Weight;
    public int IS_MOBILE_USER;
    public Uri imgURI;
    public String imgURL;
    public String imgLocalPath;
    public String localUserID;

    /**
     * Returns false when MDID is missing or 0, or the name is empty; fields read before that point
     * are already updated. Age, sex, height and weight go through Short.valueOf, so stored text
     * outside -32768..32767 or not numeric throws NumberFormatException. A missing birthday
     * becomes 1970-01-01.
     */
    public boolean getUserInfoByLocalUserID(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("USERINFO", Context.MODE_PRIVATE);
        MDID = Integer.valueOf(preferences.getString(localUserID + "MDID", "0"));
        if (MDID == 0) {
            return false;
        }
        Name = preferences.getString(localUserID + "NAME", "");
        if (Name.equals("")) {
            return false;
        }
        BirthDay = java.sql.Date.valueOf(preferences.getString(localUserID + "BIRTHDAY", "1970-01-01"));
        age = Short.valueOf(preferences.getString(localUserID + "AGE", "0"));
        sex = Short.valueOf(preferences.getString(localUserID + "SEX", "0"));
        Height = Short.valueOf(preferences.getString(localUserID + "HEIGHT", "0"));
        Weight = Short.valueOf(preferences.getString(localUserID + "WEIGHT", "0"));
        imgURL = preferences.getString(localUserID + "IMGURL", "");
        if (imgURL.equals("")) {
        }
        imgLocalPath = preferences.getString(localUserID + "IMGLOCALPATH", "");
        if (imgLocalPath.equals("")) {
        }
        return true;
    }

    /**
     * Writes nothing unless MDID is non-zero and localUserID is not empty. BirthDay is stored as
     * yyyy-MM-dd through %tF, the form java.sql.Date.valueOf reads back; a null BirthDay keeps the
     * value stored before. commit writes synchronously.
     */
    public boolean setUserInfoByLocalUserID(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("USERINFO", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        if (MDID == 0 || localUserID.equals("")) {
            return false;
        }
        editor.putString(localUserID + "MDID", String.valueOf(MDID));
        editor.putString(localUserID + "NAME", Name);
        if (BirthDay != null)
            editor.putString(localUserID + "BIRTHDAY", String.format("%tF", BirthDay));
        editor.putString(localUserID + "AGE", String.valueOf(age));
        editor.putString(localUserID + "SEX", String.valueOf(sex));
        editor.putString(localUserID + "HEIGHT", String.valueOf(Height));
        editor.putString(localUserID + "WEIGHT", String.valueOf(Weight));
        editor.putString(localUserID + "IMGLOCALPATH", imgLocalPath);
        editor.putString(localUserID + "IMGURL", imgURL);
        editor.commit();
        return true;
    }
}
