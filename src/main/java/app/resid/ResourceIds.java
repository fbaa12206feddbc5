/*
 * Holds one int resource id, assigned in a static initializer.
 */
package app.resid;

public final class ResourceIds {

    public static final int view_tree_view_model_store_owner;

    static {
        view_tree_view_model_store_owner = 2131297058;
    }

}
