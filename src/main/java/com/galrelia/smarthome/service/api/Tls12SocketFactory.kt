/*
 * Turns on TLS 1.2 for OkHttp on Android versions below API 22. It does this by wrapping the
 * platform SSLSocketFactory and adding TLSv1.2 to the enabled protocols of every SSL socket it
 * creates. enableTls12 is the only entry point and must be called on the OkHttpClient.Builder
 * before build. On API 22 and higher it changes nothing. The one trust manager, built from the
 * system trust store, is shared by the SSLContext and by OkHttp.
 */
package com.galrelia.smarthome.service.api

import android.os.Build
import android.util.Log

import java.net.InetAddress
import java.net.Socket
import java.security.KeyStore

import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

import kotlin.jvm.JvmStatic

import okhttp3.OkHttpClient
import okhttp3.TlsVersion

/**
 * SocketFactory for old version of Android to be compatible with https
 */

class Tls12SocketFactory(private val delegate: SSLSocketFactory) : SSLSocketFactory()
{
    companion object
    {
        // This is created once, on first use. Calling init with a null KeyStore loads the
        // platform's default trusted certificates, and first throws if no X509TrustManager is
        // present, which the caller's catch then absorbs.
        private val trustManager by lazy {
            val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            factory.init(null as KeyStore?)
            factory.trustManagers.first { it is X509TrustManager } as X509TrustManager
        }

        @JvmStatic
        fun enableTls12(config: OkHttpClient.Builder): OkHttpClient.Builder
        {
            // Version check: on API 22 and above the builder is returned untouched.
            if (Build.VERSION.SDK_INT < 22)
            {
                try
                {
                    // The SSLContext is requested by the "TLSv1.2" protocol name.
                    val sslContext = SSLContext.getInstance(TlsVersion.TLS_1_2.javaName())
                    sslContext.init(null, arrayOf<TrustManager>(trustManager), null)

                    // OkHttp needs the trust manager passed alongside the factory, and it must be
                    // the same instance the SSLContext was initialized with.
                    config.sslSocketFactory(Tls12SocketFactory(sslContext.socketFactory), trustManager)
                }
                catch (e: Exception)
                {
                    // Any failure is only logged, and the builder is returned without a custom
                    // factory, so the client keeps the default TLS settings.
                    Log.e(e.message, "Error while setting TLS 1.2 compatibility")
                }
            }

            return config
        }
    }

    /**
     * Cipher suite choices are passed through from the wrapped factory unchanged; only the
     * protocols are patched.
     */
    override fun getDefaultCipherSuites(): Array<String> = delegate.defaultCipherSuites

    override fun getSupportedCipherSuites(): Array<String> = delegate.supportedCipherSuites

    /**
     * Used when layering TLS over an already connected socket; the wrapped socket is patched like
     * the freshly created ones.
     */
    override fun createSocket(s: Socket, host: String, port: Int, autoClose: Boolean): Socket
        = patchForTls12(delegate.createSocket(s, host, port, autoClose))

    override fun createSocket(host: String, port: Int): Socket
        = patchForTls12(delegate.createSocket(host, port))

    override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int): Socket
        = patchForTls12(delegate.createSocket(host, port, localHost, localPort))

    override fun createSocket(host: InetAddress, port: Int): Socket
        = patchForTls12(delegate.createSocket(host, port))

    override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int): Socket
        = patchForTls12(delegate.createSocket(address, port, localAddress, localPort))

    /**
     * Every createSocket overload sends its result through here, so no socket escapes without the
     * TLS 1.2 change.
     */
    private fun patchForTls12(socket: Socket): Socket
    {
        // Sockets that are not SSLSocket are returned unchanged.
        if (socket is SSLSocket)
        {
            // TLSv1.2 is appended to the socket's existing enabled protocols, so the protocols
            // already enabled stay in place.
            socket.enabledProtocols = socket.enabledProtocols + arrayOf(TlsVersion.TLS_1_2.javaName())
        }

        return socket
    }
}
