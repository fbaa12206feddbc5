/*
 * Models one panorama record built from a server JSON object, with getters and setters for its
 * owner, naming, tags, visibility, location, description and vote fields. The JSON constructor
 * hands the object to parseJson, which copies each recognised key into its field on its own, so a
 * missing or mistyped key only leaves that field at its prior value. Image addresses are built
 * from publicId, and compareTo only tests whether two records share the same publicId.
 */
package app.nearme;

import android.text.TextUtils;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Panorama implements Serializable, Comparable<Panorama> {

    /**
     * Each of these stays null until parseJson finds its key or a setter assigns it.
     */
    private String publicId, ownerPublicId, ownerPpeId, ownerUsername, name;
    private boolean userFavorite; // is_user_favorite
    private List<String> tags;
    private boolean isPublic;
    private int views;
    private long creationTime;
    private double latitude, longitude, altitude;
    private String description;
    private int currentVote, sumVotes;


    /**
     * Every key is read in its own try block: an absent key is skipped and a key of the wrong type
     * is logged, leaving that field at its default (null, false or 0) while the rest still parse.
     * A null json does nothing.
     */
    private void parseJson(JSONObject json) {
        if (json != null) {
            if (json.has("publicid")) {
                try {
                    publicId = json.getString("publicid");
                } catch (JSONException e) {
                    Log.e("", "Error:" + e.getMessage());
                }
            }
            if (json.has("owner_username")) {
                try {
                    ownerUsername = json.getString("owner_username");
                } catch (JSONException e) {
                    Log.e("", "Error:" + e.getMessage());
                }
            }
            if (json.has("owner_publicid")) {
                try {
                    ownerPublicId = json.getString("owner_publicid");
                } catch (JSONException e) {
                    Log.e("", "Error:" + e.getMessage());
                }
            }
            if (json.has("owner_ppeid")) {
                try {
                    ownerPpeId = json.getString("owner_ppeid");
                } catch (JSONException e) {
                    Log.e("", "Error:" + e.getMessage());
                }
            }
            if (json.has("is_user_favorite")) {
                try {
                    userFavorite = json.getBoolean("is_user_favorite");
                } catch (JSONException e) {
                    Log.e("", "Error:" + e.getMessage());
                }
            }
            if (json.has("name")) {
                try {
                    name = json.getString("name");
                } catch (JSONException e) {
                    Log.e("", "Error:" + e.getMessage());
                }
            }
            // The value is read and then dropped, so this key only causes a log line when it has
            // the wrong type; last_viewed, direction and data_type below are handled the same way.
            if (json.has("slug")) {
                try {
                    json.getString("slug");
                } catch (JSONException e) {
                    Log.e("", "Error:" + e.getMessage());
                }
            }
            if (json.has("tags")) {
                try {
                    // The tags value is an array. getString returns its JSON text, so the brackets
                    // are stripped by hand and the quotes by the array parser. For example,
                    // ["sea","old town"] becomes "sea","old town" after the brackets go, and
                    // parsing the list drops the quotes to give sea and old town.
                    String tagsString = json.getString("tags");
                    // A value shorter than two characters makes one of these substring calls throw
                    // IndexOutOfBoundsException, which the catch below logs, leaving tags
                    // unchanged.
                    tagsString = tagsString.substring(1); //to remove "["
                    tagsString = tagsString.substring(0, tagsString.length() - 1); //to remove "]"

                    // An empty array "[]" leaves an empty string here, so tags keeps its previous
                    // value instead of becoming an empty list.
                    if (tagsString != null && !tagsString.isEmpty() && !tagsString.equals("null")) {
                        // Turns each two-character backslash-n sequence into a real line break
                        // before the text is parsed again.
                        tagsString = tagsString.replace("\\n", "\n");
                        JSONArray arrayOfTags = new JSONArray("[" + tagsString + "]");

                        // A fresh list replaces any earlier one, so parsing tags twice does not
                        // append to the old list.
                        tags = new ArrayList<>();
                        for (int i = 0; i < arrayOfTags.length(); i++) {
                            String temp = arrayOfTags.getString(i);   // Quotes removed by the parser

                            // Entries are trimmed and blank ones dropped: for example " sea " is
                            // kept as "sea" and "  " is skipped.
                            if (!temp.trim().isEmpty())
                                tags.add(temp.trim());
                        }
                    }

                } catch (JSONException | IndexOutOfBoundsException e) {
                    Log.e("", "Error:" + e.getMessage());
                }
            }
            if (json.has("public")) {
                try {
                    // Only the integer 1 means public; 0, 2 or any other number gives false.
                    isPublic = (json.getInt("public") == 1 ? true : false);
                } catch (JSONException e) {
                    Log.e("", "Error:" + e.getMessage());
                }
            }
            if (json.has("views")) {
                try {
                    views = json.getInt("views");
                } catch (JSONException e) {
                    Log.e("", "Error:" + e.getMessage());
                }
            }
            if (json.has("creation_time")) {
                try {
                    creationTime = json.getLong("creation_time");
                } catch (JSONException e) {
                    Log.e("", "Error:" + e.getMessage());
                }
            }
            if (json.has("last_viewed")) {
                try {
                    json.getLong("last_viewed");
                } catch (JSONException e) {
                    Log.e("", "Error:" + e.getMessage());
                }
            }
            if (json.has("latitude")) {
                try {
                    latitude = json.getDouble("latitude");
                } catch (JSONException e) {
                    Log.e("", "Error:" + e.getMessage());
                }
            }
            if (json.has("longitude")) {
                try {
                    longitude = json.getDouble("longitude");
                } catch (JSONException e) {
                    Log.e("", "Error:" + e.getMessage());
                }
            }
            if (json.has("altitude")) {
                try {
                    altitude = json.getDouble("altitude");
                } catch (JSONException e) {
                    Log.e("", "Error:" + e.getMessage());
                }
            }
            if (json.has("direction")) {
                try {
                    json.getDouble("direction");
                } catch (JSONException e) {
                    Log.e("", "Error:" + e.getMessage());
                }
            }
            if (json.has("description")) {
                try {
                    description = json.getString("description");
                } catch (JSONException e) {
                    Log.e("", "Error:" + e.getMessage());
                }
            }
            if (json.has("current_vote")) {
                try {
                    currentVote = json.getInt("current_vote");
                } catch (JSONException e) {
                    Log.e("", "Error:" + e.getMessage());
                }
            }
            if (json.has("sum_votes")) {
                try {
                    sumVotes = json.getInt("sum_votes");
                } catch (JSONException e) {
                    Log.e("", "Error:" + e.getMessage());
                }
            }
            if (json.has("data_type")) {
                try {
                    json.getString("data_type");
                } catch (JSONException e) {
                    Log.e("", "Error:" + e.getMessage());
                }
            }
        }
    }

    /**
     * Leaves every field at its default so a caller can fill the record through the setters.
     */
    public Panorama() {
    }

    /**
     * Every field not present in json keeps its default.
     */
    public Panorama(JSONObject json) {
        parseJson(json);
    }

    public double getAltitude() {
        return altitude;
    }

    public long getCreationTime() {
        return creationTime;
    }

    public int getCurrentVote() {
        return currentVote;
    }

    public String getDescription() {
        return description;
    }

    public boolean isPublic() {
        return isPublic;
    }

    public boolean isUserFavorite() {
        return userFavorite;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getName() {
        return name;
    }

    public String getOwnerPpeId() {
        return ownerPpeId;
    }

    public String getOwnerPublicId() {
        return ownerPublicId;
    }

    public String getOwnerUsername() {
        return ownerUsername;
    }

    public String getPublicId() {
        return publicId;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getSumVotes() {
        return sumVotes;
    }

    public List<String> getTags() {
        return tags;
    }

    /**
     * Joining is done by AppSettings.joinTags; the result depends on how it treats a null or empty
     * list.
     */
    public String getTagsString() {

        return AppSettings.joinTags(tags);
    }

    public String getImageUrl() {
        // Returns the address with both %d placeholders still in it, for a caller to format with a
        // width and height as getScaledImageUrl does.
        String t = "https://static.panorama-host.example/php/getimage.php?epid=" + publicId + "&equi=1&w=%d&h=%d";
        return t;
    }

    public String getScaledImageUrl(int w, int h) {
        // Locale.US keeps the digits in ASCII whatever the device locale is; with w 1024 and h 512
        // the query ends in w=1024&h=512.
        return String
                .format(Locale.US, "https://static.panorama-host.example/php/getimage.php?epid=" + publicId + "&equi=1&w=%d&h=%d", w,
                        h);
    }

    public int getViews() {
        return views;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public void setCurrentVote(int currentVote) {
        this.currentVote = currentVote;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setPublic(boolean isPublic) {
        this.isPublic = isPublic;
    }

    public void setSumVotes(int sumVotes) {
        this.sumVotes = sumVotes;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    /**
     * The assignment's value is returned, so the result is the new state: false becomes true and
     * true is returned.
     */
    public boolean toggleUserFavorite() {
        return userFavorite = !userFavorite;
    }

    /*
     * Returns 0 when both panoramas share the same public id, -1 otherwise.
     */
    @Override
    public int compareTo(Panorama another) {
        // A null argument also gives -1, while two panoramas whose public ids are both null give
        // 0, because TextUtils.equals treats two nulls as equal.
        if (another == null || !TextUtils.equals(getPublicId(), another.getPublicId())) {
            return -1;
        } else {
            return 0;
        }
    }
}
