/*
 * Prints each line of network diagnostic output to standard output.
 */
package com.galrelia.smarthome.utils;

import com.qiniu.android.netdiag.Output;

public class TestLogger implements Output {
    @Override
    public void write(String va) {
        System.out.println(va);
    }
}
