/*
 * Builds an action from a JSON object by reading an optional "type" string and an optional nested
 * "user" object. Notification creates one of these for each element of its "actions" array and
 * later looks them up by type. Parsing happens once in the constructor, and each field keeps its
 * default when its key is absent or its value can't be read.
 */
package com.welletor.panoraman;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import app.nearme.UserProfile;

public class Action {

    /**
     * Stays none when "type" is missing or matches no other constant, because parse only assigns
     * on an exact match with a constant's name.
     */
    private ActionType type = ActionType.none;

    public ActionType getType() {
        return type;
    }

    private UserProfile user;

    public UserProfile getUser() {
        return user;
    }

    public enum ActionType {
        none,
        fav_pan,
        fav_usr,
        upl_pan,
    }

    public Action(JSONObject jsonObj) {
        parse(jsonObj);
    }

    private void parse(JSONObject jsonObj) {
        if (jsonObj != null) {

            //type
            if (jsonObj.has("type")) {
                String type = null;
                try {
                    type = jsonObj.getString("type");
                    if (type.equals(ActionType.fav_pan.toString())) {
                        this.type = ActionType.fav_pan;
                    } else if (type.equals(ActionType.fav_usr.toString())) {
                        this.type = ActionType.fav_usr;
                    } else if (type.equals(ActionType.upl_pan.toString())) {
                        this.type = ActionType.upl_pan;
                    }
                } catch (JSONException e) {
                    Log.e("", "error:" + e.getMessage());
                }
            }

            //user
            if (jsonObj.has("user")) {
                try {
                    user = new UserProfile(jsonObj.getJSONObject("user"));
                } catch (JSONException e) {
                    Log.e("", "error:" + e.getMessage());
                }
            }

        }
    }
}
