/*
 * Builds the Retrofit instances used to call the main server, an OpenHab host and an OpenHab
 * gateway, plus an uncached variant with a caller-chosen timeout. initContext must run first,
 * because the interceptors and the OpenHab TLS setup read the static context, and it also turns on
 * body logging. The server and gateway variants build their OkHttp client once and later only
 * rebuild Retrofit with a new base URL. The OpenHab variant rebuilds everything on each call.
 * Every client shares one logging interceptor, and the interceptors read tokens per request, so
 * token changes apply without rebuilding.
 */
package com.galrelia.smarthome.service.api;

import android.content.Context;
import android.util.Log;

import com.galrelia.smarthome.R;
import com.galrelia.smarthome.utils.AppTokenManager;
import com.galrelia.smarthome.utils.LogUtils;

import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import net.quavidex.mqttservice.SSLContextWithTrustManager;
import net.quavidex.mqttservice.SSLUtils;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.internal.tls.OkHostnameVerifier;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class RetrofitClient {

    /**
     * Read lazily inside interceptors on every request, not only when the client is built.
     */
    private  static  Context mContext;
    /**
     * Replaced on each getInstance call with a Retrofit built from mBuilderServer, so previously
     * returned instances keep their old base URL.
     */
    private static volatile Retrofit retrofit;
    private static volatile Retrofit retrofitOpenHab;
    private static volatile Retrofit retrofitOpenHabGw;
    /**
     * Kept so that later calls can change the base URL while reusing the same OkHttp client.
     */
    private static Retrofit.Builder mBuilderServer;
    private static Retrofit.Builder mBuilderOpenHab;
    private static Retrofit.Builder mBuilderOpenHabGw;

    /**
     * Set only on the first getInstance call and shared by every Retrofit that getInstance returns
     * afterwards.
     */
    public static OkHttpClient mClient;
    /**
     * Applied separately to the read, connect and write timeouts.
     */
    private static final int TIMEOUT_API = 30; // 30 seconds
    private static final String ANDROID = "ANDROID";

    /**
     * Forwards only request start lines ("-->"), response lines ("<--") and lines starting with
     * "{", which are typically JSON bodies. Header lines such as "Content-Type: application/json"
     * are dropped.
     */
    private static final HttpLoggingInterceptor logging = new HttpLoggingInterceptor(message -> {
        if (message.startsWith("-->") || message.startsWith("<--") || message.startsWith("{")) {
            Log.i("OkHttp", message);

        }
    });


    /**
     * HttpLoggingInterceptor logs nothing at its default NONE level, so no traffic is logged until
     * this runs.
     */
    public static void initContext(Context context) {
        mContext = context;
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);
    }

    /**
     * Trusts the CA in R.raw.ca_openhab through the SSL config from SSLUtils, while
     * OkHostnameVerifier still checks host names. Any failure becomes a RuntimeException, which
     * the callers' catch blocks absorb.
     */
    private static OkHttpClient.Builder getOpenHabOkClient(){
        try {
            SSLContextWithTrustManager config = SSLUtils.INSTANCE.getSSLConfigSelf(
                    mContext.getApplicationContext(), R.raw.ca_openhab);
            SSLContext ctx = config.getSslContext();
            SSLSocketFactory sf = ctx.getSocketFactory();
            OkHttpClient.Builder result = new OkHttpClient.Builder();
            result.sslSocketFactory(sf, config.getTrustManager());
            result.hostnameVerifier(OkHostnameVerifier.INSTANCE);
            return result;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /*
     * Config okClient add token in header
     * */
    public static Retrofit getInstance(String baseUrl) {
        try {
            // Only the first call builds the client and interceptors; later calls skip to the
            // base-URL change below.
            if (retrofit == null) {
                ////create new Builder
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                builder.readTimeout(TIMEOUT_API, TimeUnit.SECONDS);
                builder.connectTimeout(TIMEOUT_API, TimeUnit.SECONDS);
                builder.writeTimeout(TIMEOUT_API, TimeUnit.SECONDS);

                // header() replaces any existing deviceType value, while addHeader appends
                // x-home-token. The home token is read for each request.
                builder.addInterceptor(chain -> {
                    Request request = chain.request();
                    Request.Builder builder1 = request.newBuilder()
                            .header("deviceType", ANDROID)
                            .addHeader("x-home-token", AppTokenManager.getInstance().getHomeToken(mContext));
                    // Keeps the original method and body on the rebuilt request.
                    builder1.method(request.method(), request.body());
                    request = builder1.build();
                    return chain.proceed(request);
                });
                // OkHttp runs application interceptors in the order they are added, so the logged
                // request already carries the added headers.
                builder.addInterceptor(logging);
                mClient = builder.build();

                ////create new Builder & set client
                mBuilderServer = new Retrofit
                        .Builder()
                        .baseUrl(baseUrl)
                        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                        .addConverterFactory(GsonConverterFactory.create())
                        .client(mClient);
                retrofit = mBuilderServer.build();
            }
            ////set base Url
            mBuilderServer.baseUrl(baseUrl);

            // Every call returns a newly built Retrofit that uses the latest baseUrl but the same
            // mClient.
            retrofit = mBuilderServer.build();
        } catch (Exception e) {
            // On failure, the method returns whatever retrofit held before, which is null if no
            // instance has been built yet.
            e.printStackTrace();
        }

        return retrofit;
    }

    /**
     * create OpenHab with OkHttp3
     *
     * @param baseUrl openHab url
     * @return Retrofit
     */
    public static Retrofit getInstanceOpenHab(String baseUrl, Boolean isLegacy) {
        // Has no cache check, so each call creates a new OkHttp client with a new SSL setup.
        // isLegacy is captured by the interceptor.
        try {
            OkHttpClient.Builder builder = getOpenHabOkClient();
            builder.readTimeout(TIMEOUT_API, TimeUnit.SECONDS);
            builder.connectTimeout(TIMEOUT_API, TimeUnit.SECONDS);
            builder.writeTimeout(TIMEOUT_API, TimeUnit.SECONDS);
            // Both the Authorization and Jwt values are computed per request; Authorization
            // depends on isLegacy.
            builder.addInterceptor(chain -> {
                Request request = chain.request();
                Request request1 = request.newBuilder()
                        .addHeader("Authorization", ApiUtils.getAuthOpenhab(mContext, isLegacy))
                        .addHeader("Jwt", AppTokenManager.getInstance().getAccessToken(mContext))
                        .method(request.method(), request.body()).build();
                LogUtils.logSilently(request1.toString());
                return chain.proceed(request1);
            });

            builder.addInterceptor(logging);
            // Retrofit uses the first converter that accepts a type, so Scalars handles String and
            // primitive bodies and Gson handles the rest. No RxJava adapter is added, so only Call
            // return types apply.
            retrofitOpenHab = (mBuilderOpenHab = new Retrofit
                    .Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(Tls12SocketFactory.Companion.enableTls12(builder).build()))
                    .build();
            mBuilderOpenHab.baseUrl(baseUrl);

            retrofitOpenHab = mBuilderOpenHab.build();
        } catch (Exception e) {
            // On failure, the method returns the previous retrofitOpenHab, which may point at an
            // earlier URL or be null.
            e.printStackTrace();
        }
        return retrofitOpenHab;
    }

    public static Retrofit getInstanceOpenHabGw(String baseUrl) {
        try {
            // Built once, like getInstance; later calls reuse the client and its gateway auth.
            if (retrofitOpenHabGw == null) {
                OkHttpClient.Builder builder = getOpenHabOkClient();
                builder.readTimeout(TIMEOUT_API, TimeUnit.SECONDS);
                builder.connectTimeout(TIMEOUT_API, TimeUnit.SECONDS);
                builder.writeTimeout(TIMEOUT_API, TimeUnit.SECONDS);
                // Sends the gateway Authorization from getAuthOpenhabGw instead of getAuthOpenhab,
                // plus the same Jwt access token.
                builder.addInterceptor(chain -> {
                    Request request = chain.request();
                    Request request1 = request.newBuilder()
                            .addHeader("Authorization", ApiUtils.getAuthOpenhabGw(mContext))
                            .addHeader("Jwt", AppTokenManager.getInstance().getAccessToken(mContext))
                            .method(request.method(), request.body()).build();
                    return chain.proceed(request1);
                });
                builder.addInterceptor(logging);
                retrofitOpenHabGw = (mBuilderOpenHabGw = new Retrofit
                        .Builder()
                        .baseUrl(baseUrl)
                        .addConverterFactory(ScalarsConverterFactory.create())
                        .addConverterFactory(GsonConverterFactory.create())
                        .client(Tls12SocketFactory.Companion.enableTls12(builder).build()))
                        .build();
            }
            // Later calls change only the base URL on the kept builder.
            mBuilderOpenHabGw.baseUrl(baseUrl);

            retrofitOpenHabGw = mBuilderOpenHabGw.build();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retrofitOpenHabGw;
    }
    /**
     * Builds a new client on every call, with the given timeout in seconds for read, connect and
     * write. It adds the same headers as getInstance but leaves the cached fields untouched.
     */
    public static Retrofit getInstanceWithTimeout(String baseUrl, int timeout) {
        // This local shadows the static retrofit field, so the shared instance is never replaced
        // here.
        Retrofit retrofit = null;
        try {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.readTimeout(timeout, TimeUnit.SECONDS);
            builder.connectTimeout(timeout, TimeUnit.SECONDS);
            builder.writeTimeout(timeout, TimeUnit.SECONDS);

            builder.addInterceptor(chain -> {
                Request request = chain.request();
                Request.Builder builder1 = request.newBuilder()
                        .header("deviceType", ANDROID)
                        .addHeader("x-home-token", AppTokenManager.getInstance().getHomeToken(mContext));
                builder1.method(request.method(), request.body());
                request = builder1.build();
                return chain.proceed(request);
            });
            builder.addInterceptor(logging);
            OkHttpClient client = builder.build();

            ////create new Builder & set client
            Retrofit.Builder builderServer = new Retrofit
                    .Builder()
                    .baseUrl(baseUrl)
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(client);
            retrofit = builderServer.build();

            ////set base Url
            builderServer.baseUrl(baseUrl);
            retrofit = builderServer.build();
        } catch (Exception e) {
            // Returns null if building fails.
            e.printStackTrace();
        }

        return retrofit;
    }
}
