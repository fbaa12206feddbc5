package app.nearme;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A panorama folder of the app, <storage>/.DMD_Pano/<folder name>/. The folder holds data.txt
 * (one tab-separated key and value per line; its first line ends in the number of image parts),
 * the image parts "0000+0.jpeg", "0001+0.jpeg", ..., preview.jpg, and once uploaded or exported
 * url.txt and link.txt. The details of the panorama are keys of data.txt, named as in the
 * exported metadata (name, tags, description, latitude, ...). Items order newest first.
 */
public class PanoInfo implements Comparable<PanoInfo>, Serializable {
    private static final long serialVersionUID = 1L;

    private final String folderName;
    private final String path;

    private String name;
    private String tags = "";
    private String description = "";
    private double latitude;
    private double longitude;
    private double altitude;
    private double direction = -1.0D;
    /** Milliseconds. Until load() finds "creation_time" it is the folder's modification time. */
    private long creationTime;

    private String deviceModel = "";
    private String deviceOsName = "";
    private String deviceOsVersion = "";
    private String deviceMachName = "";
    private String deviceHwModel = "";
    private String appVersion = "";

    public PanoInfo(String folderName, String path) {
        this.folderName = folderName;
        this.path = path;
        this.name = folderName;
        this.creationTime = new File(path).lastModified();
    }

    private File getDataFile() {
        return new File(path + "/data.txt");
    }

    /**
     * Reads the details from data.txt. Missing keys keep their current values; a missing or
     * unreadable file leaves the item as constructed.
     */
    public void load() {
        Map<String, String> values = new LinkedHashMap<String, String>();
        for (String line : readLines()) {
            String[] fields = line.split("\t", -1);
            if (fields.length == 2)
                values.put(fields[0], fields[1]);
        }
        if (!AppSettings.isBlank(values.get("name")))
            this.name = values.get("name");
        this.tags = text(values, "tags", tags);
        this.description = text(values, "description", description);
        this.latitude = number(values, "latitude", latitude);
        this.longitude = number(values, "longitude", longitude);
        this.altitude = number(values, "altitude", altitude);
        this.direction = number(values, "direction", direction);
        this.creationTime = (long) number(values, "creation_time", creationTime);
        this.deviceModel = text(values, "device_model", deviceModel);
        this.deviceOsName = text(values, "device_osname", deviceOsName);
        this.deviceOsVersion = text(values, "device_osversion", deviceOsVersion);
        this.deviceMachName = text(values, "device_machname", deviceMachName);
        this.deviceHwModel = text(values, "device_hwmodel", deviceHwModel);
        this.appVersion = text(values, "app_version", appVersion);
    }

    private static String text(Map<String, String> values, String key, String fallback) {
        return values.containsKey(key) ? values.get(key) : fallback;
    }

    private static double number(Map<String, String> values, String key, double fallback) {
        try {
            return values.containsKey(key) ? Double.parseDouble(values.get(key).trim()) : fallback;
        } catch (NumberFormatException ex) {
            Log.e("PanoInfo", "Error: " + ex.getMessage());
            return fallback;
        }
    }

    /**
     * Writes the editable details back into data.txt. Lines of other keys keep their place, so
     * the first line still gives the number of image parts; keys not yet in the file are added at
     * its end. Tabs and line breaks in a value become spaces.
     */
    public void save() {
        Map<String, String> values = new LinkedHashMap<String, String>();
        values.put("name", name);
        values.put("tags", tags);
        values.put("description", description);
        values.put("latitude", String.valueOf(latitude));
        values.put("longitude", String.valueOf(longitude));
        values.put("altitude", String.valueOf(altitude));
        values.put("creation_time", String.valueOf(creationTime));

        List<String> lines = readLines();
        for (int i = 0; i < lines.size(); i++) {
            String[] fields = lines.get(i).split("\t", -1);
            if (fields.length == 2 && values.containsKey(fields[0]))
                lines.set(i, fields[0] + "\t" + flatten(values.remove(fields[0])));
        }
        for (Map.Entry<String, String> entry : values.entrySet())
            lines.add(entry.getKey() + "\t" + flatten(entry.getValue()));

        try {
            Writer writer = new OutputStreamWriter(new FileOutputStream(getDataFile(), false), "UTF-8");
            try {
                for (String line : lines)
                    writer.write(line + "\n");
            } finally {
                writer.close();
            }
        } catch (IOException ex) {
            Log.e("PanoInfo", "Error: " + ex.getMessage());
        }
    }

    private static String flatten(String value) {
        return value == null ? "" : value.replaceAll("[\t\r\n]", " ");
    }

    private List<String> readLines() {
        List<String> lines = new ArrayList<String>();
        File data = getDataFile();
        if (!data.exists())
            return lines;
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(data), "UTF-8"));
            try {
                String line;
                while ((line = reader.readLine()) != null)
                    lines.add(line);
            } finally {
                reader.close();
            }
        } catch (IOException ex) {
            Log.e("PanoInfo", "Error: " + ex.getMessage());
        }
        return lines;
    }

    @Override
    public int compareTo(PanoInfo another) {
        // The arguments are swapped to give a descending order by creation time.
        return Long.compare(another.creationTime, creationTime);
    }

    /** The panorama folder, without a trailing slash. */
    public String getPath() {
        return this.path;
    }

    public String getFolderName() {
        return this.folderName;
    }

    /** The panorama as the engine reads it: its folder of data.txt and image parts. */
    public String getImagePath() {
        return this.path;
    }

    public String getPreviewPath() {
        return this.path + "/preview.jpg";
    }

    /** The title; the folder name until data.txt gives one. */
    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<String> getTags() {
        return AppSettings.splitTags(this.tags);
    }

    /** Comma-separated, as the edit screen gives them. */
    public void setTags(String tags) {
        this.tags = tags;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public double getLatitude() {
        return this.latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return this.longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getAltitude() {
        return this.altitude;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    /** Degrees, -1 when unknown. */
    public double getDirection() {
        return this.direction;
    }

    public long getCreationTime() {
        return this.creationTime;
    }

    public Date getDate() {
        return new Date(this.creationTime);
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

    public String getDeviceMachName() {
        return this.deviceMachName;
    }

    public String getDeviceHwModel() {
        return this.deviceHwModel;
    }

    public String getAppVersion() {
        return this.appVersion;
    }
}
