/*
 * Holds metadata for one panorama image file, filled mainly by readMetadata from the file's EXIF
 * data: first from a JSON document in the UserComment tag, otherwise from the standard EXIF date
 * and GPS tags. The file path given at construction also yields a hash-based directory name under
 * the app's storage directory. Items sort newest capture first, and equality follows that
 * ordering, so captureTime must be set, normally by readMetadata, before items are compared or
 * sorted.
 */
package app.nearme;

import android.content.Context;
import android.media.ExifInterface;
import android.util.Log;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import codec.Base64Codec;
import codec.CodecException;

@SuppressWarnings("unused")
public class LinkedPanoramaItem implements Comparable<LinkedPanoramaItem>, Serializable {
    private double altitude;
    private String appVersion;
    public Date captureTime;
    private String deviceHwModel;
    private String deviceMachName;
    private String deviceModel;
    private String deviceOsName;
    private String deviceOsVersion;
    private double direction;
    private String description;

    private String filePath;

    /**
     * Stays -1 until set; readMetadata writes the dmd_datatxt value, or 0 when that object lacks
     * fovx, and leaves it untouched when dmd_datatxt is absent.
     */
    private int fovx = -1;
    private String id;

    private double latitude;
    private double longitude;
    private String name;

    private String tags;

    /**
     * Empty until readMetadata finds a type in dmd_datatxt or setType is called.
     */
    private String type = "";

    private String webPublicId;

    private boolean uploaded;

    public LinkedPanoramaItem(String id, String filePath) {
        this.id = id;
        this.filePath = filePath;
    }

    /**
     * Builds a directory name from the file path: the MD5 digest is read as a signed BigInteger,
     * made non-negative with abs, and written in base 31, so the same path gives the same name on
     * every call.
     */
    private String hashKey() {
        byte[] digest = md5(filePath.getBytes());
        BigInteger bigInt = new BigInteger(digest);
        return bigInt.abs().toString(31);
    }

    private byte[] md5(byte[] data) {
        byte[] bytes = null;
        try {
            MessageDigest ex = MessageDigest.getInstance("MD5");
            ex.update(data);
            bytes = ex.digest();
        } catch (NoSuchAlgorithmException ignored) {
        }
        return bytes;
    }


    public void setFovx(int fovx) {
        this.fovx = fovx;
    }
    public void setUploaded(boolean value) {
        this.uploaded = value;
    }

    @SuppressWarnings("SameParameterValue")
    public void setType(String value) {
        this.type = value;
    }

    @Override
    public int compareTo(LinkedPanoramaItem another) {
        // The arguments are reversed against the usual order, so a later capture time sorts first;
        // an item captured an hour after another compares as negative against it. Both items need
        // a non-null captureTime.
        return another.getCaptureTime().compareTo(captureTime);
    }

    public double getAltitude() {
        return altitude;
    }

    public String getAppVersion() {
        return this.appVersion;
    }

    @SuppressWarnings("WeakerAccess")
    public String getLinkedDirectory(Context context) {
        // Each item gets its own folder named by hashKey, ending in a slash so file names can be
        // appended directly.
        return AppSettings.getStorageDir(context) + "/.DMD_Pano/.linked/" + this.hashKey() + "/";
    }

    @Override
    public boolean equals(Object panoramaItem) {
        // Two items are equal when their capture times are equal, whatever their paths or ids.
        return panoramaItem != null && panoramaItem instanceof LinkedPanoramaItem && this.compareTo((LinkedPanoramaItem) panoramaItem) == 0;
    }

    public Date getCaptureTime() {
        return this.captureTime;
    }

    public String getDescription() {
        return this.description;
    }

    public String getDeviceHwModel() {
        return this.deviceHwModel;
    }

    public String getDeviceMachName() {
        return this.deviceMachName;
    }

    public String getDeviceModel() {
        return this.deviceModel;
    }

    public String getDeviceOsName() {
        return this.deviceOsName;
    }

    public String getDeviceOsVersion() {
        return this.deviceOsVersion;
    }

    public double getDirection() {
        return this.direction;
    }

    public String getId() {
        return this.id;
    }

    public String getWebPublicId() {
        return this.webPublicId;
    }

    public int getFovx() {
        return this.fovx;
    }

    public boolean getUploaded() {
        return this.uploaded;
    }

    public double getLatitude() {
        return this.latitude;
    }

    public double getLongitude() {
        return this.longitude;
    }

    public String getName() {
        return this.name;
    }

    public String getFilePath() {
        return this.filePath;
    }

    public List<String> getTagList() {
        // Tags are kept as the single string read from the metadata and are split on each call.
        return AppSettings.splitTags(this.tags);
    }

    public String getType() {
        return this.type;
    }

    public void readMetadata() {
        ExifInterface exif = null;
        try {
            // If the file cannot be opened, exif stays null; the first access below then throws,
            // and the last catch sets the capture time to now.
            exif = new ExifInterface(this.filePath);
        } catch (IOException ioException) {
            Log.e("LinkedPanoramaItem", "Error: " + ioException.getMessage());
        }
        try {
            // The UserComment tag is expected to hold a JSON object; an absent or empty value is
            // turned into a JSONException so the plain EXIF fallback runs.
            String userComment = exif.getAttribute("UserComment");
            if (userComment != null && !userComment.isEmpty()) {
                JSONObject json = new JSONObject(userComment);
                // The JSON may be wrapped in Base64 under data_base64; it is decoded and reparsed,
                // and on a decode error the outer object is used as it is.
                if (json.has("data_base64")) {
                    try {
                        json = new JSONObject(new String(Base64Codec.decode(json.getString("data_base64"))));
                    } catch (CodecException codecException) {
                        codecException.printStackTrace();
                    }
                }
                // getJSONObject throws JSONException when dmd_details is missing, which sends
                // control to the EXIF fallback.
                JSONObject details = json.getJSONObject("dmd_details");
                if (details == null) {
                    throw new JSONException("DMD Details is null");
                }
                if (details.has("is_uploaded")) {
                    details.getBoolean("is_uploaded");
                }
                // Each field falls back to a default when its key is absent: empty strings for
                // text, 0.0 for coordinates and altitude.
                this.tags = details.has("tags") ? details.getString("tags") : "";
                this.altitude = details.has("altitude") ? details.getDouble("altitude") : 0.0D;
                this.description = details.has("description") ? details.getString("description") : "";
                // Direction is read as an int and widened, so 90 becomes 90.0; -1.0 marks a
                // missing direction.
                this.direction = details.has("direction") ? (double) details.getInt("direction") : -1.0D;
                this.longitude = details.has("longitude") ? details.getDouble("longitude") : 0.0D;
                this.latitude = details.has("latitude") ? details.getDouble("latitude") : 0.0D;
                if (details.has("vertical_accuracy")) {
                    details.getDouble("vertical_accuracy");
                }
                this.name = details.has("name") ? details.getString("name") : "";
                long creationTime = 0L;
                if (details.has("creationTime")) {
                    creationTime = details.getLong("creationTime");
                }
                // A missing or zero creationTime sets the capture time to the moment of reading.
                if (creationTime != 0L) {
                    this.captureTime = new Date(creationTime);
                } else {
                    this.captureTime = new Date();
                }

                if (details.has("pub")) {
                    details.getBoolean("pub");
                }
                if (details.has("gps_timestamp")) {
                    details.getDouble("gps_timestamp");
                }
                if (details.has("web_public_id")) {
                    details.getString("web_public_id");
                }
                this.deviceModel = details.has("device_model") ? details.getString("device_model") : "";
                this.deviceOsName = details.has("device_osname") ? details.getString("device_osname") : "";
                this.deviceOsVersion = details.has("device_osversion") ? details.getString("device_osversion") : "";
                this.deviceMachName = details.has("device_machname") ? details.getString("device_machname") : "";
                this.deviceHwModel = details.has("device_hwmodel") ? details.getString("device_hwmodel") : "";
                this.appVersion = details.has("app_version") ? details.getString("app_version") : "";
                JSONObject datatxt = null;
                // dmd_datatxt sits beside dmd_details at the top level of the JSON, not inside it.
                if (json.has("dmd_datatxt")) {
                    datatxt = json.getJSONObject("dmd_datatxt");
                }
                if (datatxt != null) {
                    this.fovx = datatxt.has("fovx") ? datatxt.getInt("fovx") : 0;
                    this.type = datatxt.has("type") ? datatxt.getString("type") : "";
                }
            } else {
                throw new JSONException("User Comment is null");
            }
        } catch (JSONException ex) {
            // Reached when the comment holds no usable JSON. EXIF DateTime separates the date
            // parts with colons, matching the pattern below; a missing or malformed value gives
            // the current time.
            String dateTime = exif.getAttribute("DateTime");
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
            try {
                this.captureTime = dateFormat.parse(dateTime);
            } catch (Exception parseException) {
                this.captureTime = new Date();
            }
            // GPS values are signed by their reference tags, with 0.0 when a tag is absent.
            float[] latLong = new float[2];
            boolean hasLatLong = exif.getLatLong(latLong);
            this.latitude = hasLatLong ? latLong[0] : 0.0D;
            this.longitude = hasLatLong ? latLong[1] : 0.0D;
            // Altitude is 0.0 when the GPSAltitude tag is absent.
            this.altitude = exif.getAttributeDouble("GPSAltitude", 0.0D);
            exif.getAttribute("GPSAltitudeRef");
        } catch (Exception ex) {
            // Catches any other failure, including a null exif when the file could not be opened;
            // only the capture time is filled, and the other fields keep their earlier values.
            String dateTime = exif != null ? exif.getAttribute("DateTime") : null;
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
            try {
                this.captureTime = dateFormat.parse(dateTime);
            } catch (Exception parseException) {
                this.captureTime = new Date();
            }
        }

    }

    public void setWebPublicId(String webPublicId) {
        this.webPublicId = webPublicId;
    }

    public void setUnusedFlag(boolean usedFlag) {
    }


}
