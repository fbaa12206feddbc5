/*
 * Parses a vote JSON object, reading an integer "value" and setting targetType from which of the
 * keys "voter", "user" and "pano" are present. The keys are checked in that order, so when several
 * are present the last one checked wins; for example, "voter" together with "pano" gives Pano.
 * Only the voter profile is kept as a field.
 */
package com.welletor.panoraman;

import org.json.JSONException;
import org.json.JSONObject;

import app.nearme.Panorama;
import app.nearme.UserProfile;

public class Vote {

    /**
     * Null when none of the three keys is present.
     */
    private VoteTarget targetType;

    public enum VoteTarget {
        Voter,
        User,
        Pano
    }

    public VoteTarget getTargetType() {
        return targetType;
    }

    private UserProfile voter;

    public UserProfile getVoter() {
        return voter;
    }

    /**
     * Stays 0 when "value" is absent or can't be read as an integer.
     */
    private int value;

    public int getValue() {
        return value;
    }

    public Vote(JSONObject jsonObj) {
        parse(jsonObj);
    }

    private void parse(JSONObject jsonObj) {
        if (jsonObj != null) {

            //voter
            if (jsonObj.has("voter")) {
                targetType = VoteTarget.Voter;
                try {
                    voter = new UserProfile(jsonObj.getJSONObject("voter"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            //user
            if (jsonObj.has("user")) {
                targetType = VoteTarget.User;
                try {
                    UserProfile usr = new UserProfile(jsonObj.getJSONObject("user"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            //pano
            if (jsonObj.has("pano")) {
                targetType = VoteTarget.Pano;
                try {
                    Panorama pan = new Panorama(jsonObj.getJSONObject("pano"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            //value
            if (jsonObj.has("value")) {
                try {
                    value = jsonObj.getInt("value");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }


}
