// Stand-in for TickSeekBar (com.warkiz.tickseekbar), which no registry serves: only what the app calls.
package com.warkiz.tickseekbar;

/** Where the thumb is while it moves. */
public class SeekParams {
    public TickSeekBar seekBar;
    public int progress;
    public float progressFloat;
    public boolean fromUser;
    public int thumbPosition;
    public String tickText;

    SeekParams(TickSeekBar seekBar) {
        this.seekBar = seekBar;
    }
}
