/*
 * Holds one user's public profile and vote counts. It is filled either from an id, a name and a
 * favorite flag, or from a JSON object, copying each known key that is present. Instances are
 * Serializable and sort by publicId through compareTo. The favorite flag, bio, current vote,
 * favPanoCount and ppeId can be changed after creation.
 */
package app.nearme;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProfile implements Serializable, Comparable<UserProfile>
{
    
    private String publicId;
    private String username;
    private String ppeId;
    private String bio;
    private int favPanoCount;
    private int favUserCount;
    private int pubPanoCount;
    private int fanCount;
    private int currentVote;
    private int sumVotes;
    /**
     * Explicit default; the JSON path keeps it false unless is_user_favorite is present and
     * readable.
     */
    private boolean favorite = false;
    
    /**
     * Leaves bio, ppeId and every count at their defaults; only the id, name and favorite flag are
     * set.
     */
    public UserProfile(String userPublicId, String userName, boolean isFav)
    {
        publicId = userPublicId;
        username = userName;
        favorite = isFav;
    }
    
    /**
     * Keys are optional: a missing key leaves the field at its default, null for strings and 0 for
     * ints. A null json leaves every field unset.
     */
    private void populateFromJson(JSONObject json)
    {
        if (json != null)
        {
            if (json.has("publicid"))
            {
                // Each key has its own try, so a bad value for one key is logged and skipped
                // without stopping the keys after it.
                try
                {
                    publicId = json.getString("publicid");
                }
                catch (JSONException e)
                {
                    Log.e("", "Error:" + e.getMessage());
                }
            }
            
            if (json.has("username"))
            {
                try
                {
                    username = json.getString("username");
                }
                catch (JSONException e)
                {
                    Log.e("", "Error:" + e.getMessage());
                }
            }
            
            if (json.has("is_user_favorite"))
            {
                try
                {
                    // getBoolean also accepts the strings "true" and "false" in any case; other
                    // values throw and leave favorite as it was.
                    favorite = json.getBoolean("is_user_favorite");
                }
                catch (JSONException e)
                {
                    Log.e("", "Error:" + e.getMessage());
                }
            }
            
            if (json.has("ppeid"))
            {
                try
                {
                    ppeId = json.getString("ppeid");
                }
                catch (JSONException e)
                {
                    Log.e("", "Error:" + e.getMessage());
                }
            }
            
            if (json.has("bio"))
            {
                try
                {
                    bio = json.getString("bio");
                }
                catch (JSONException e)
                {
                    Log.e("", "Error:" + e.getMessage());
                }
            }
            
            if (json.has("num_fav_panos"))
            {
                try
                {
                    // getInt also accepts a numeric string, so "12" gives 12 and 3.7 gives 3,
                    // while "abc" throws JSONException and leaves the field at 0.
                    favPanoCount = json.getInt("num_fav_panos");
                }
                catch (JSONException e)
                {
                    Log.e("", "Error:" + e.getMessage());
                }
            }
            
            if (json.has("num_fav_users"))
            {
                try
                {
                    favUserCount = json.getInt("num_fav_users");
                }
                catch (JSONException e)
                {
                    Log.e("", "Error:" + e.getMessage());
                }
            }
            
            if (json.has("num_pub_panos"))
            {
                try
                {
                    pubPanoCount = json.getInt("num_pub_panos");
                }
                catch (JSONException e)
                {
                    Log.e("", "Error:" + e.getMessage());
                }
            }
            
            if (json.has("num_fans"))
            {
                try
                {
                    fanCount = json.getInt("num_fans");
                }
                catch (JSONException e)
                {
                    Log.e("", "Error:" + e.getMessage());
                }
            }
            
            if (json.has("current_vote"))
            {
                try
                {
                    currentVote = json.getInt("current_vote");
                }
                catch (JSONException e)
                {
                    Log.e("", "Error:" + e.getMessage());
                }
            }
            
            if (json.has("sum_votes"))
            {
                try
                {
                    sumVotes = json.getInt("sum_votes");
                }
                catch (JSONException e)
                {
                    Log.e("", "Error:" + e.getMessage());
                }
            }
            
            if (json.has("receive_newsletter"))
            {
                try
                {
                    json.getBoolean("receive_newsletter");
                }
                catch (JSONException e)
                {
                    Log.e("", "Error:" + e.getMessage());
                }
            }
            
            if (json.has("data_type"))
            {
                try
                {
                    json.getString("data_type");
                }
                catch (JSONException e)
                {
                    Log.e("", "Error:" + e.getMessage());
                }
            }
            
        }
    }
    
    /**
     * Orders by publicId and returns 0 only for an equal publicId; a null argument, or an argument
     * with a null publicId, gives 1.
     */
    @Override
    public int compareTo(UserProfile another)
    {
        if (another == null)
        {
            return 1;
        }
        // This object's publicId must be non-null, or equals throws NullPointerException; the JSON
        // constructor leaves it null when publicid is absent.
        if (publicId.equals(another.getPublicId()))
        {
            return 0;
        }
        if (another.getPublicId() == null)
        {
            return 1;
        }
        // Plain lexicographic String order: "a10" sorts before "a9", and "alice" against "bob"
        // gives a negative value.
        return publicId.compareTo(another.getPublicId());
        
    }
    
    public String getUsername()
    {
        return username;
    }
    
    public String getPublicId()
    {
        return publicId;
    }
    
    public String getBio()
    {
        return bio;
    }
    
    public int getCurrentVote()
    {
        return currentVote;
    }
    
    public boolean isFavorite()
    {
        return favorite;
    }
    
    public int getFanCount()
    {
        return fanCount;
    }
    
    public int getFavPanoCount()
    {
        return favPanoCount;
    }
    
    public int getFavUserCount()
    {
        return favUserCount;
    }
    
    public int getPubPanoCount()
    {
        return pubPanoCount;
    }
    
    public String getPpeId()
    {
        return ppeId;
    }
    
    public int getSumVotes()
    {
        return sumVotes;
    }
    
    public void setBio(String bio)
    {
        this.bio = bio;
    }
    
    public void setCurrentVote(int currentVote)
    {
        this.currentVote = currentVote;
    }
    
    public void setFavorite(boolean favorite)
    {
        this.favorite = favorite;
    }
    
    public void setFavPanoCount(int favPanoCount)
    {
        this.favPanoCount = favPanoCount;
    }
    
    public void setPpeId(String ppeId)
    {
        this.ppeId = ppeId;
    }
    
    /**
     * Starts with every field at its default, then copies whatever keys json holds. With a null
     * json nothing is copied, and publicId stays null.
     */
    public UserProfile(JSONObject json)
    {
        this.populateFromJson(json);
    }
    
}
