/*
 * Parses a notification JSON object into an id, a list of Action objects, an optional target user
 * and an optional panorama, then classifies the notification by which action types are present.
 * The constructor runs parse once. getNotificationType then calls getActionOfType for each action
 * type and also checks for the panorama or target user that the chosen type refers to. Each key is
 * read on its own, so a malformed value only leaves that one field unset after it is logged.
 */
package com.welletor.panoraman;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.nearme.AppSettings;
import app.nearme.Panorama;
import app.nearme.UserProfile;

public class Notification {

    public enum NotificationType {
        unknown,
        favorited_panorama,
        favorited_user,
        uploaded_panorama,
        uploaded_favorited_panorama
    }

    /**
     * Never null, and filled in array order, so getActionOfType returns the earliest action of a
     * given type.
     */
    private ArrayList<Action> actions = new ArrayList<>();
    private String itemId;
    private Panorama panorama;
    private UserProfile targetUser;

    public UserProfile getTargetUser() {
        return targetUser;
    }

    public String getItemId() {
        return itemId;
    }

    public Panorama getPanorama() {
        return panorama;
    }


    public Notification(JSONObject jsonObj) {
        parse(jsonObj);
    }

    private void parse(JSONObject jsonObj) {
        if (jsonObj != null) {

            //itemId
            if (jsonObj.has("id")) {
                try {
                    itemId = jsonObj.getString("id");
                } catch (JSONException e) {
                    Log.e("", "Error:" + e.getMessage());
                }
            }

            //actions
            if (jsonObj.has("actions")) {
                try {
                    JSONArray actionsJson = jsonObj.getJSONArray("actions");
                    // An element that fails to parse ends the loop, but the actions already added
                    // stay in the list.
                    for (int i = 0; i < actionsJson.length(); i++) {
                        Action action = new Action(actionsJson.getJSONObject(i));
                        actions.add(action);
                    }
                } catch (JSONException e) {
                    Log.e("", "Error:" + e.getMessage());
                }
            }

            //targetUser
            if (jsonObj.has("trgtuser")) {
                try {
                    targetUser = new UserProfile(jsonObj.getJSONObject("trgtuser"));
                } catch (JSONException e) {
                    Log.e("", "Error:" + e.getMessage());
                }
            }

            //panorama
            if (jsonObj.has("panorama")) {
                try {
                    panorama = new Panorama(jsonObj.getJSONObject("panorama"));
                } catch (JSONException e) {
                    Log.e("", "Error:" + e.getMessage());
                }
            }

            //type
            if (jsonObj.has("data_type")) {
                try {
                    jsonObj.getString("data_type");
                } catch (JSONException e) {
                    Log.e("", "Error:" + e.getMessage());
                }
            }

        }
    }

    /**
     * Scans the list in order and returns the first action whose type matches, or null when none
     * matches or the list is empty.
     */
    public Action getActionOfType(Action.ActionType type) {
        if (actions != null && actions.size() > 0) {
            for (Action ac : actions) {
                if (ac.getType() == type)
                    return ac;
            }
        }
        return null;
    }

    /**
     * Checks in a fixed priority: fav_pan together with upl_pan, then fav_pan alone, then upl_pan,
     * then fav_usr. The panorama cases also need a parsed panorama and the user case needs a
     * target user; if nothing qualifies the result is unknown.
     */
    public NotificationType getNotificationType() {

        boolean hasFavPanAction;
        boolean hasUploadAction;
        boolean hasFavUserAction;

        hasFavPanAction = getActionOfType(Action.ActionType.fav_pan) != null;
        hasUploadAction = getActionOfType(Action.ActionType.upl_pan) != null;
        hasFavUserAction = getActionOfType(Action.ActionType.fav_usr) != null;

        //Check action types:

        //favorite panorama and upload
        if (hasFavPanAction && hasUploadAction && this.panorama != null) {
            Action uploadAction = getActionOfType(Action.ActionType.upl_pan);
            if (uploadAction.getUser() != null && AppSettings.isCurrentUser(uploadAction.getUser().getUsername())) {
                return NotificationType.favorited_panorama;
            } else {
                return NotificationType.uploaded_favorited_panorama;
            }
        }
        //favorite panorama
        else if (hasFavPanAction && this.panorama != null) {
            return NotificationType.favorited_panorama;
        }
        //upload panorama
        else if (hasUploadAction && this.panorama != null) {
            return NotificationType.uploaded_panorama;
        }
        //favorite user
        else if (hasFavUserAction && this.targetUser != null) {
            return NotificationType.favorited_user;
        }

        return NotificationType.unknown;

    }

}
