/*
 * Keeps one process-wide flag saying whether the local openHAB REST server answered a test
 * request. checkOpenHabAvailable clears the flag on a mobile connection, or when the stored server
 * address or gateway password is empty. Otherwise it sends a request to the server's REST root and
 * sets the flag from the response callback. Because that result arrives later, isConnectOpen
 * returns the previous value until the callback runs, and setOpenHabAvailable overrides the flag
 * directly.
 */
package com.galrelia.smarthome.service.common;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.galrelia.smarthome.service.api.ApiCallListener;
import com.galrelia.smarthome.service.api.ApiResponseListener;
import com.galrelia.smarthome.service.api.ApiUtils;
import com.galrelia.smarthome.utils.AppTokenManager;
import com.galrelia.smarthome.utils.AppUtils;
import com.galrelia.smarthome.utils.LogUtils;
import com.galrelia.smarthome.utils.PreferencesUtiles;

import retrofit2.Call;

public class OpenhabConnectService {

    /**
     * Volatile so the double-checked locking in getInstance never returns a partly constructed
     * object.
     */
    private static volatile OpenhabConnectService instance = null;

    /**
     * Starts false, so the server counts as unreachable until a check succeeds.
     */
    private boolean isOpenHabAvailable = false;


    public static OpenhabConnectService getInstance() {
        if (instance == null) {
            synchronized (OpenhabConnectService.class) {
                if (instance == null) {
                    instance = new OpenhabConnectService();
                }
            }
        }
        return instance;
    }
    private OpenhabConnectService() {
    }

    public boolean isConnectOpen() {
        return isOpenHabAvailable;
    }

    public void setOpenHabAvailable(boolean openHabAvailable) {
        isOpenHabAvailable = openHabAvailable;
    }

    public void checkOpenHabAvailable(Context context) {
        // On mobile data the server is marked unreachable without sending any request.
        if(AppUtils.isConnectedMobile(context)) {
            isOpenHabAvailable = false;
            return;
        }

        String ipServer = PreferencesUtiles.getSpString(context, "openhab_ip", "");
        String openHabToken = AppTokenManager.getInstance().getGatewayPw(context);

        // Both values are required; TextUtils.isEmpty also treats null as empty.
        if(TextUtils.isEmpty(ipServer) || TextUtils.isEmpty(openHabToken)) {
            LogUtils.d(OpenhabConnectService.class.getSimpleName()+"Openhab: False");
            isOpenHabAvailable = false;
            return;
        }
        Call<Void> mCall = ApiUtils.getThingService(getServerOpenHabIp(context)).getDefault();

        // The context must be an Activity, or this cast throws ClassCastException.
        ApiCallListener.callApi((Activity)context,
                mCall,
                "TestConnection",
                new ApiResponseListener<Void>() {
                    @Override
                    public void success(String transactionId, Void data) {
                        isOpenHabAvailable = true;
                        LogUtils.d(OpenhabConnectService.class.getSimpleName()+"Openhab: True");
                    }

                    @Override
                    public void error(String transactionId, String errorMessage) {
                        isOpenHabAvailable = false;

                        LogUtils.d(OpenhabConnectService.class.getSimpleName()+"Openhab: False");
                    }

                    @Override
                    public void failure(String transactionId, String errorMessage) {
                        isOpenHabAvailable = false;
                        LogUtils.d(OpenhabConnectService.class.getSimpleName()+"Openhab: False");
                    }
                }, "");
    }
    private String getServerOpenHabIp(Context context) {
        String ipServer = PreferencesUtiles.getSpString(context, "openhab_ip", "");
        if (ipServer == null || ipServer.isEmpty())
            return "https://openhabianpi.local/rest/";
        return "https://" + ipServer + "/rest/";
    }
}
