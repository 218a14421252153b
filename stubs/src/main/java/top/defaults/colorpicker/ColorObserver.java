// Stand-in for the colour picker of top.defaults.colorpicker, which no registry serves: only what the app calls.
package top.defaults.colorpicker;

public interface ColorObserver {
    /** fromUser: picked by touch; shouldPropagate: the pick is final (the touch ended, or the colour was set). */
    void onColor(int color, boolean fromUser, boolean shouldPropagate);
}
