/*
 * Pairs an SSLContext with an optional X509TrustManager in one value.
 */
package net.quavidex.mqttservice

import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager

data class SSLContextWithTrustManager(val sslContext: SSLContext, val trustManager: X509TrustManager?)
