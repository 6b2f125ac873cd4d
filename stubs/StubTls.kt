// Stand-in for the backends' public certificates: one self-signed certificate for this machine
// (localhost, 127.0.0.1) that the backend stand-ins serve and that the test host makes the JVM
// trust, as a device trusts the real services' certificates.
package com.telretor.battery.app.driver.stubs

import javax.net.ssl.HttpsURLConnection
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

object StubTls {
    private val certificate: HeldCertificate by lazy {
        HeldCertificate.Builder()
            .addSubjectAlternativeName("localhost")
            .addSubjectAlternativeName("127.0.0.1")
            .build()
    }

    /** What a stand-in server presents: pass to MockWebServer.useHttps(serverCertificates.sslSocketFactory()). */
    val serverCertificates: HandshakeCertificates by lazy {
        HandshakeCertificates.Builder().heldCertificate(certificate).build()
    }

    /** Makes every HttpsURLConnection of this process trust the stand-ins' certificate. */
    fun trustInJvm() {
        val client = HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build()
        HttpsURLConnection.setDefaultSSLSocketFactory(client.sslSocketFactory())
    }
}
