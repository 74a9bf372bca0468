/*
 * Holds a user's birthday and gender and turns them into a JSON object for the Profile base type,
 * leaving out fields that are unset. Gender goes into the JSON as an integer, 1 for MALE and 0 for
 * FEMALE.
 */
package com.xiaomi.opensdk.pdc;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProfile extends Profile {
    final static String KEY_BIRTHDAY = "birthday";
    final static String KEY_GENDER = "gender"; // 0表示女 1表示男

    public enum Gender {
        MALE, FEMALE
    }

    public long birthday;
    public Gender gender;

    public UserProfile() {
    }

    public UserProfile(long birthday, Gender gender) {
        this.birthday = birthday;
        this.gender = gender;
    }

    @Override
    JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        // A birthday of zero or below counts as unset and is left out of the JSON.
        if (birthday > 0)
            json.put(KEY_BIRTHDAY, birthday);
        if (gender != null)
            json.put(KEY_GENDER, getGenderInt(gender));
        return json;
    }

    /**
     * Maps 1 to MALE and 0 to FEMALE; any other value, such as 2, gives null.
     */
    Gender getGenderEnum(int aGender) {
        if (aGender == 1) {
            return Gender.MALE;
        } else if (aGender == 0) {
            return Gender.FEMALE;
        }
        return null;
    }

    /**
     * Anything other than MALE maps to 0, null included, so the two helpers round-trip only for
     * the values 0 and 1.
     */
    int getGenderInt(Gender aGender) {
        if (aGender == Gender.MALE) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof UserProfile) {
            UserProfile another = (UserProfile) o;
            return birthday == another.birthday && gender == another.gender;
        }
        return false;
    }

    @Override
    public String toString() {
        return "Profile [birthday=" + birthday + ", gender=" + gender
                + "]";
    }
}
