/*
 * Holds one exposure choice: a numeric id and value, a tag, a display label, and a small and a
 * full-size drawable. There are only getters and no setters, so each value stays as it was passed
 * to the constructor.
 */
package pano.video;

import android.graphics.drawable.Drawable;

class ExposureOption {
    private int id;
    private String tag;
    private String label;
    private Drawable smallIcon;
    private Drawable icon;
    private int value;

    public ExposureOption(int id, String tag, String label, Drawable smallIcon, Drawable icon, int value){
        this.id = id;
        this.tag = tag;
        this.label = label;
        this.smallIcon = smallIcon;
        this.icon = icon;
        this.value = value;
    }

    public int getId(){
        return id;
    }

    public Drawable getSmallIcon(){
        return smallIcon;
    }

    public Drawable getIcon(){
        return icon;
    }

    public String getTag(){
        return tag;
    }

    public int getValue(){
        return value;
    }

    public String getLabel(){
        return label;
    }
}
