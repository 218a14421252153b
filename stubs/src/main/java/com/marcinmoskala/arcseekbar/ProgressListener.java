// Stand-in for ArcSeekBar (com.marcinmoskala.arcseekbar), which no registry serves: only what the app calls.
package com.marcinmoskala.arcseekbar;

public interface ProgressListener {
    void invoke(int progress);
}
