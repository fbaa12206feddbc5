/*
 * Builds a fixed list of three exposure options from the given Context's string and drawable
 * resources, in the order exp_auto, exp_locked, exp_locked_start. Each entry's id and value equal
 * its position in the list, and each tag is empty.
 */
package pano.video;

import android.content.Context;

import app.resources.DrawableRes;
import app.resources.ValueRes;

import java.util.ArrayList;
import java.util.List;

class ExposureOptionList {

    private Context context;
    private List<ExposureOption> items;

    /**
     * Labels and drawables are resolved once, here, so they reflect the Context's configuration at
     * construction time. A later configuration change is not picked up without building a new
     * list.
     */
    public ExposureOptionList(Context context){
        this.context = context;
        items = new ArrayList<>();

        items.add(new ExposureOption(
                0,
                "",
                this.context.getString(ValueRes.exp_auto),
                this.context.getResources().getDrawable(DrawableRes.small_exp_auto),
                this.context.getResources().getDrawable(DrawableRes.exp_auto), 0
        ));

        items.add(new ExposureOption(
                1,
                "",
                this.context.getString(ValueRes.exp_locked),
                this.context.getResources().getDrawable(DrawableRes.small_exp_locked),
                this.context.getResources().getDrawable(DrawableRes.exp_locked), 1
        ));

        items.add(new ExposureOption(
                2,
                "", this.context.getString(ValueRes.exp_locked_start),
                this.context.getResources().getDrawable(DrawableRes.small_exp_locked_start),
                this.context.getResources().getDrawable(DrawableRes.exp_locked_start), 2
        ));
    }

    /**
     * Returns the internal ArrayList itself rather than a copy, so any change a caller makes is
     * seen by every other holder of this object.
     */
    public List<ExposureOption> getItems(){
        return items;
    }
}
