/*
 * Wraps an OkHttp WebSocket as the Janus messenger, holding the URI and a weakly referenced
 * observer. connect() builds a client whose TLS server checks defer to the platform's default
 * trust manager, asks for the janus-protocol subprotocol, and opens the socket asynchronously.
 * Incoming text frames pass through onMessage to receivedMessage, which parses them as JSON for
 * the observer. Close and failure events both go through onClose, which clears the socket.
 * Messages sent before connect() or after a close are dropped without error because client is null
 * then.
 */
package ralritix.janusclientapi;

import android.util.Log;

import com.galrelia.smarthome.utils.LogUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.internal.tls.OkHostnameVerifier;
import okhttp3.logging.HttpLoggingInterceptor;

import okio.ByteString;

import org.json.JSONObject;

public class JanusWebsocketMessenger implements IJanusMessenger {
    private final JanusMessengerType type = JanusMessengerType.websocket;
    private String uri;
    /**
     * Weak, so this messenger does not keep the observer alive; every callback checks get() for
     * null and skips the call when it has been collected.
     */
    private WeakReference<IJanusMessageObserver> handler;
    private WebSocket client;
    /**
     * The listener reaches onMessage through this weak reference instead of the outer instance.
     */
    private WeakReference<JanusWebsocketMessenger> self = new WeakReference<JanusWebsocketMessenger>(this);
    /**
     * Set only by disconnect(); nothing in this class sets it back to false, so once set it
     * suppresses the observer's onClose for every later close.
     */
    private boolean isDisconnectManual = false;
    /**
     * Constructor
     * @param uri
     *          Janus API URI
     * @param observer
     *          Message observer
     */
    public JanusWebsocketMessenger(String uri, IJanusMessageObserver observer) {
        client = null;
        this.uri = uri;
        this.handler = new WeakReference<IJanusMessageObserver>(observer);
    }

    @Override
    public JanusMessengerType getMessengerType() {
        return this.type;
    }

    /**
     * Builds a factory with the default algorithm and a null KeyStore, which loads the system
     * default trust store, then returns the first X509TrustManager it yields; a security error or
     * the lack of such a manager becomes an IllegalStateException.
     */
    private static X509TrustManager platformTrustManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager tm : factory.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    return (X509TrustManager) tm;
                }
            }
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalStateException("No X509TrustManager available");
    }

    @Override
    public void connect() {
        SSLSocketFactory sslSocketFactory = null;
        HostnameVerifier hv = new HostnameVerifier() {
            @Override
            public boolean verify(String s, SSLSession sslSession) {
                return OkHostnameVerifier.INSTANCE.verify(s, sslSession);
            }
        };
        X509TrustManager trustManager;
        SSLContext sslContext = null;
        // Fetched once per connect() and captured by the custom trust manager below.
        final X509TrustManager platformTrustManager = platformTrustManager();
        final TrustManager[] trustManagers = new TrustManager[] {
                new X509TrustManager() {
                    @Override
                    public void checkClientTrusted(X509Certificate[] chain,
                                                   String authType) {
                    }

                    @Override
                    public void checkServerTrusted(X509Certificate[] chain,
                                                   String authType) throws CertificateException {
                        // Server certificate chains are validated entirely by the platform trust
                        // manager, which throws CertificateException on rejection and aborts the
                        // handshake.
                        platformTrustManager.checkServerTrusted(chain, authType);
                    }

                    @Override
                    public X509Certificate[] getAcceptedIssuers() {
                        return platformTrustManager.getAcceptedIssuers();
                    }
                }
        };

        // OkHttp's sslSocketFactory(factory, trustManager) needs the same trust manager the
        // SSLContext was initialised with, so the single entry of the array is passed on here.
        trustManager = (X509TrustManager) trustManagers[0];
        try {
            sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, trustManagers, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        sslSocketFactory = sslContext.getSocketFactory();

        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);
        // Connect and read timeouts are both 10 seconds; the logging interceptor records full
        // request and response bodies.
        OkHttpClient mClient = new OkHttpClient.Builder().addNetworkInterceptor(logging)
                .addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request original = chain.request();
                Request.Builder requestBuilder = original.newBuilder();
                // Adds the header to every request this client makes, which here is only the
                // WebSocket upgrade request, so the server sees the janus-protocol subprotocol.
                requestBuilder.addHeader("Sec-WebSocket-Protocol", "janus-protocol");
                Request request = requestBuilder.build();
                return chain.proceed(request);
            }
        })
                .connectTimeout(10, TimeUnit.SECONDS)
                .hostnameVerifier(hv)
                .sslSocketFactory(sslSocketFactory,trustManager)
                .readTimeout(10, TimeUnit.SECONDS).build();

        // newWebSocket returns at once and connects in the background, so client is non-null
        // before onOpen fires; the listener methods run on OkHttp's threads, not the caller's.
        client = mClient.newWebSocket(new Request.Builder().url(this.uri).build(), new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                if(handler.get()!=null) {
                    handler.get().onOpen();
                }
            }

            @Override
            public void onMessage(WebSocket webSocket, String s) {
                if(self.get()!=null) {
                    self.get().onMessage(s);

                }
            }

            // Binary frames are ignored; only text frames reach the observer.
            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes) {

            }

            @Override
            public void onClosing(WebSocket webSocket, int i, String s) {

            }

            @Override
            public void onClosed(WebSocket webSocket, int i, String s) {
                // The close code from the server is replaced by -1; only the reason text is
                // forwarded.
                JanusWebsocketMessenger.this.onClose(-1, s, true);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable throwable, Response response) {
                // Defaults to an empty string so a null throwable still yields a message;
                // getMessage itself may still return null.
                String message = "";
                if(throwable!=null) {
                    message = throwable.getMessage();
                }
                JanusWebsocketMessenger.this.onClose(-1,message,true);
            }
        });
    }

    private void onMessage(String message) {
        LogUtils.logSilently("devtrace onMessage: " + message);
        receivedMessage(message);
    }

    /**
     * Shared end point for both a normal close and a failure. After a manual disconnect the
     * observer is not told, and client is cleared in every case so later sends are dropped.
     */
    private void onClose(int i, String s, boolean b) {
        LogUtils.logSilently("devtrace Socket closed for some reason11: " + uri + " - " + s);
        if (handler.get() != null) {
            if (!this.isDisconnectManual) {
                handler.get().onClose();
            }
        }
        client = null;
    }

    private void onError(Exception e) {
        LogUtils.logSilently("devtrace Socket closed for some reason22");
        if (handler.get() != null) {
            handler.get().onError(e);
        }
    }

    @Override
    public void disconnect() {
        // Set before close() so the onClosed callback that follows sees it and skips the
        // observer's onClose.
        this.isDisconnectManual = true;
        if (client != null) {
            // Code 1000 is the WebSocket normal-closure status.
            client.close(1000, "disconnect");
        }
        this.uri = null;
    }

    @Override
    public void sendMessage(String message) {
        // Null messages are ignored before any logging.
        if (message == null) {
            return;
        }
        // Keepalive messages are left out of the silent log to keep it readable, though Log.i
        // below still records them.
        if(!message.contains("keepalive")) {
            LogUtils.logSilently("devtrace JanusWebsocketMessenger Sent: \n\t" + message);
        }
        Log.i("JanusWebsocketMessenger", "sendMessage: " + message);
        // With no open socket the message is silently discarded.
        if (client != null) {
            client.send(message);
        }
    }

    /**
     * The session and handle ids are ignored; all three overloads send the same text.
     */
    @Override
    public void sendMessage(String message, BigInteger session_id) {
        this.sendMessage(message);
    }

    @Override
    public void sendMessage(String message, BigInteger session_id, BigInteger handle_id) {
        this.sendMessage(message);
    }

    @Override
    public void receivedMessage(String message) {
        try {
            // Text that is not a JSON object throws here, and the exception goes to the observer's
            // onError instead of receivedNewMessage.
            JSONObject obj = new JSONObject(message);
            if (handler.get() != null) {
                handler.get().receivedNewMessage(obj);
            }
        } catch (Exception e) {
            if (handler.get() != null) {
                handler.get().onError(e);
            }
        }
    }
}
