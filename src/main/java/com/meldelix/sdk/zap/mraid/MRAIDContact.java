package com.meldelix.sdk.zap.mraid;

import android.provider.ContactsContract.CommonDataKinds;
import android.text.TextUtils;
import android.util.Pair;

import com.meldelix.sdk.zap.json.JSONObjectBuilder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds onto contact information for returning to JavaScript mraid.  This class just holds onto data
 * and provides a helper function to convert to JSONObject
 *
 */
public class MRAIDContact {

    /**
     * Key names of the JSON object that getJson builds for the page.
     */
    interface MRAIDContactParameter {
        public static final String id = "id";
        public static final String name = "name";
        public static final String numbersArray = "numbers";
        public static final String numberType = "type";
        public static final String number = "number";
        public static final String hasPhoto = "hasPhoto";
    }

    interface MRAIDContactPhoneType {
        public static final String Home = "home";
        public static final String Mobile = "mobile";
        public static final String Work = "work";
        public static final String Other = "other";
    }

    /**
     * Numbers are kept with their raw contact type and mapped to names only when JSON is built.
     */
    private final List<Pair<Integer, String>> mPhoneNumbers = new ArrayList<Pair<Integer, String>>();
    public String id = null;
    public String name = null;
    public boolean hasPhoto = false;

    public void addPhoneNumber(int phoneType, String number) {
        // Null numbers are dropped here; empty numbers are kept but left out of the JSON.
        if (number != null) {
            mPhoneNumbers.add(new Pair<Integer, String>(phoneType, number));
        }
    }

    public JSONObject getJson() {
        JSONArray numbersArray = new JSONArray();
        for (int i = 0; i < mPhoneNumbers.size(); i++) {
            Pair<Integer, String> phoneNumberPair = mPhoneNumbers.get(i);
            int phoneType = phoneNumberPair.first;
            String phoneTypeString = getPhoneTypeString(phoneType);
            String numberString = phoneNumberPair.second;

            // getPhoneTypeString never returns empty, so in practice only empty numbers are
            // skipped here.
            if (!TextUtils.isEmpty(phoneTypeString) && !TextUtils.isEmpty(numberString)) {
                JSONObjectBuilder number = new JSONObjectBuilder();
                number.put(MRAIDContactParameter.numberType, phoneTypeString);
                number.put(MRAIDContactParameter.number, numberString);

                numbersArray.put(number.getJSONObject());
            }
        }

        JSONObjectBuilder builder = new JSONObjectBuilder();
        builder.put(MRAIDContactParameter.id, id);
        builder.put(MRAIDContactParameter.name, name);
        builder.put(MRAIDContactParameter.numbersArray, numbersArray);
        builder.put(MRAIDContactParameter.hasPhoto, hasPhoto);

        return builder.getJSONObject();
    }

    public static String getPhoneTypeString(int phoneType) {
        String result;

        switch (phoneType) {
            case CommonDataKinds.Phone.TYPE_HOME:
                result = MRAIDContactPhoneType.Home;
                break;

            case CommonDataKinds.Phone.TYPE_MOBILE:
                result = MRAIDContactPhoneType.Mobile;
                break;

            case CommonDataKinds.Phone.TYPE_WORK:
                result = MRAIDContactPhoneType.Work;
                break;

            // Any type other than home, mobile or work, including custom ones, is reported as
            // "other".
            case CommonDataKinds.Phone.TYPE_OTHER:
            default:
                result = MRAIDContactPhoneType.Other;
                break;
        }

        return result;
    }
}
