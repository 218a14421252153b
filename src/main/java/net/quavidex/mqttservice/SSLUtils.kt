/*
 * Builds TLS contexts for the MQTT service from certificates and keys packaged as Android raw
 * resources. getSSLConfig sets up mutual TLS: it trusts one CA certificate and presents a client
 * certificate with its PEM private key. getSSLConfigSelf only trusts the given CA and hands back
 * its X509 trust manager alongside the context. Both register the BouncyCastle provider, parse
 * X.509 certificates, and place them in in-memory key stores. Those stores then feed the JSSE
 * trust and key manager factories for a TLSv1.2 context.
 */
package net.quavidex.mqttservice

import android.content.Context
import com.galrelia.smarthome.R
import android.util.Log
import java.io.InputStreamReader
import java.security.KeyPair
import java.security.KeyStore
import java.security.Security
import java.security.cert.Certificate
import java.security.cert.CertificateFactory
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.openssl.PEMDecryptorProvider
import org.bouncycastle.openssl.PEMEncryptedKeyPair
import org.bouncycastle.openssl.PEMKeyPair
import org.bouncycastle.openssl.PEMParser
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder

object SSLUtils {

    /**
     * Convenience overload that trusts the CA bundled as R.raw.ca.
     */
    fun getSSLConfig(context: Context): SSLContext {
        return getSSLConfig(context, R.raw.ca)
    }

    fun getSSLConfig(context: Context, caRes: Int): SSLContext {
        var caCertificate: Certificate

        // addProvider does nothing and returns -1 if a provider with the same name is already
        // installed, so calling this on every build does not stack providers.
        Security.addProvider(BouncyCastleProvider())

        var cf = CertificateFactory.getInstance("X.509")
        context.resources.openRawResource(caRes).use {
            caCertificate = cf.generateCertificate(it)
        }


        val ks1 = KeyStore.getInstance(KeyStore.getDefaultType())
        // An in-memory key store must be loaded, here empty, before entries can be set; otherwise
        // setCertificateEntry throws KeyStoreException.
        ks1.load(null, null)
        ks1.setCertificateEntry("ca", caCertificate)


        var pemParser = PEMParser(InputStreamReader(context.resources.openRawResource(R.raw.client_private)))
        // Only the first PEM object in the client_private resource is read.
        val privateKeyObject = pemParser.readObject()

        var decryptionProv: PEMDecryptorProvider
        var keyPair: KeyPair

        val jcePemDecryptorProviderBuilder = JcePEMDecryptorProviderBuilder()
        val passwordCharArray = "".toCharArray()
        decryptionProv = jcePemDecryptorProviderBuilder.build(passwordCharArray)
        val jcaPEMKeyConverter = JcaPEMKeyConverter()
        // The PEM object is either an encrypted key pair, which is decrypted with the provider
        // built above, or a plain key pair; any other type, or null from an empty resource, makes
        // the cast below throw.
        if (privateKeyObject is PEMEncryptedKeyPair) {

            Log.d("SSL", "Encrypted key - we will use provided password")
            keyPair = jcaPEMKeyConverter.getKeyPair(privateKeyObject.decryptKeyPair(decryptionProv))

        } else {

            Log.d("SSL", "Unencrypted key - no password needed")
            keyPair = jcaPEMKeyConverter.getKeyPair(privateKeyObject as PEMKeyPair)
        }


        pemParser.close()


        var cert: Certificate
        context.resources.openRawResource(R.raw.client).use {
            cert = cf.generateCertificate(it)
        }

        val keyStore = KeyStore.getInstance(KeyStore.getDefaultType())
        keyStore.load(null, null)
        keyStore.setCertificateEntry("certificate", cert)
        // The private key is stored with the client certificate as its chain, so the key manager
        // can present that certificate during the handshake.
        keyStore.setKeyEntry("private_key", keyPair.private, "".toCharArray(), arrayOf(cert))

        val tf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        tf.init(ks1)


        val keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keyManagerFactory.init(keyStore, "".toCharArray())


        val sslContext = SSLContext.getInstance("TLSv1.2")
        // A null SecureRandom makes the context use the platform default.
        sslContext.init(keyManagerFactory.keyManagers, tf.trustManagers, null)


        return sslContext
    }


    /**
     * Trust-only variant with no client key, so the server is verified against caRes but the
     * client does not authenticate with a certificate.
     */
    fun getSSLConfigSelf(context: Context, caRes: Int): SSLContextWithTrustManager {

        var cas: Certificate

        Security.addProvider(BouncyCastleProvider())

        var cf = CertificateFactory.getInstance("X.509")
        context.resources.openRawResource(caRes).use {
            cas = cf.generateCertificate(it)
        }

        val ks1 = KeyStore.getInstance(KeyStore.getDefaultType())
        ks1.load(null, null)
        ks1.setCertificateEntry("ca", cas)


        val tf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        tf.init(ks1)

        val sslContext = SSLContext.getInstance("TLSv1.2")
        sslContext.init(null, tf.trustManagers, null)

        var trustManager: X509TrustManager? = null
        try {

            // If the first trust manager is not an X509TrustManager, or the array is empty, the
            // exception is logged and the returned trust manager stays null.
            trustManager = tf.trustManagers[0] as X509TrustManager

        } catch (ex: Exception) {
            ex.printStackTrace()
        }


        return SSLContextWithTrustManager(sslContext, trustManager)

    }


}
