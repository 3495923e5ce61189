/*
 * Stand-in for the moderation endpoint that ReportOutbox posts abuse reports to (a remote server
 * that can't be had here): an HTTP server on loopback that checks the Ed25519 signature in
 * X-Signature (hex) over the UTF-8 body against the public key in X-Signer-Key (hex), answers 201
 * and keeps the report when it holds, 403 when it does not, 400 when a header is missing or
 * malformed. Point the app at [endpoint] with the ReportOutbox.ENDPOINT_PROPERTY setting.
 */
package com.beldarex.mesh.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

class ModerationServer : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getByName(HOST), 0), 0)

    /** Bodies of the reports accepted, in arrival order. */
    val reports: MutableList<String> = CopyOnWriteArrayList()

    val endpoint: String get() = "http://$HOST:${server.address.port}/api/report.php"

    init {
        server.createContext("/api/report.php") { exchange -> exchange.use { respond(it, handle(it)) } }
        server.start()
    }

    private fun handle(exchange: HttpExchange): Int {
        if (exchange.requestMethod != "POST") return 405
        val body = exchange.requestBody.readBytes()
        val key = hex(exchange.requestHeaders.getFirst("X-Signer-Key")) ?: return 400
        val signature = hex(exchange.requestHeaders.getFirst("X-Signature")) ?: return 400
        if (key.size != 32 || signature.size != 64) return 400
        val verifier = Ed25519Signer()
        verifier.init(false, Ed25519PublicKeyParameters(key, 0))
        verifier.update(body, 0, body.size)
        if (!verifier.verifySignature(signature)) return 403
        reports += String(body, Charsets.UTF_8)
        return 201
    }

    private fun respond(exchange: HttpExchange, code: Int) {
        exchange.sendResponseHeaders(code, -1)
    }

    private fun hex(value: String?): ByteArray? {
        if (value.isNullOrEmpty() || value.length % 2 != 0) return null
        return runCatching { ByteArray(value.length / 2) { value.substring(it * 2, it * 2 + 2).toInt(16).toByte() } }
            .getOrNull()
    }

    override fun close() = server.stop(0)

    private companion object {
        const val HOST = "127.0.0.1"
    }
}
