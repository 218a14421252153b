// Stand-in for the network diagnostics of com.qiniu.android.netdiag, which no registry serves: only what the app calls.
package com.qiniu.android.netdiag;

/** Where a diagnostic writes its lines. */
public interface Output {
    void write(String line);
}
