/*
 * Callback that a queued database write fires once its task has finished.
 */
package com.galrelia.smarthome.service.database;

public interface OnExecuteCompleteListener {
    void onExecuteCompleted();
}
