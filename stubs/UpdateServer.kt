/*
 * Stand-in of the update server minozo.example, which cannot be had here: an HTTPS server (okhttp's
 * mockwebserver3) that serves the files of one folder by request path, army-run/version.json and
 * army-run/army-run.apk, and 404 for any other path. The app's URL constants stay as they are: the
 * JVM's https.proxyHost and https.proxyPort point them at this server, which opens the tunnel that
 * the proxy CONNECT asks for and then speaks TLS with a certificate for minozo.example. Only the
 * start run and the tests, which call start(), trust that certificate.
 */
package com.minozo.game.stubs

import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import java.io.File
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection

object UpdateServer {

    /** The folder served as https://minozo.example/; the start command sets it with -Dserve. */
    @Volatile
    var folder = File(System.getProperty("serve") ?: "stubs/server")

    /** Each GET request line (path and query) in the order the app sent them. */
    val requests: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    /** True on a connection's thread between its CONNECT and the TLS that the tunnel then carries. */
    private val tunnelOpen = ThreadLocal.withInitial { false }

    private val dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse {
            if (request.method == "CONNECT") {
                tunnelOpen.set(true)
                return MockResponse.Builder().inTunnel().build()
            }
            requests += request.target
            val file = File(folder, request.url.encodedPath.removePrefix("/"))
            if (!file.isFile) return MockResponse.Builder().code(404).build()
            // Sent in slices, so that a download lasts long enough to be watched and cancelled.
            return MockResponse.Builder()
                .body(Buffer().write(file.readBytes()))
                .throttleBody(8192, 100, TimeUnit.MILLISECONDS)
                .build()
        }

        // Every connection comes through the proxy, so each begins with a CONNECT.
        override fun peek(): MockResponse {
            if (!tunnelOpen.get()) return MockResponse.Builder().inTunnel().build()
            tunnelOpen.set(false)
            return MockResponse()
        }
    }

    private val started: Unit by lazy {
        val certificate = HeldCertificate.Builder().addSubjectAlternativeName("minozo.example").build()
        val certificates = HandshakeCertificates.Builder()
            .heldCertificate(certificate)
            .addTrustedCertificate(certificate.certificate)
            .build()
        val server = MockWebServer()
        server.useHttps(certificates.sslSocketFactory())
        server.dispatcher = dispatcher
        server.start()
        System.setProperty("https.proxyHost", server.hostName)
        System.setProperty("https.proxyPort", server.port.toString())
        HttpsURLConnection.setDefaultSSLSocketFactory(certificates.sslSocketFactory())
    }

    /** Starts the server once per process and points minozo.example at it. */
    fun start() = started
}
