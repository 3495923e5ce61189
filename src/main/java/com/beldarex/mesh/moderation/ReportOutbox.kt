package com.beldarex.mesh.moderation

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.util.Log
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * Durable, asynchronous delivery of signed abuse reports to the moderation
 * endpoint. A report is signed and then persisted *before* any network work
 * is attempted, so a failed or missing connection does not lose it.
 *
 * Delivery retries until the server confirms receipt (`2xx`). Rate limiting
 * (`429`) and server errors (`5xx`) are retried later; any other response is
 * treated as a refusal and the report is dropped rather than retried forever.
 */
class ReportOutbox(
    context: Context,
    private val scope: CoroutineScope,
    private val signingKey: ByteArray,
    private val endpoint: String = System.getProperty(ENDPOINT_PROPERTY) ?: ENDPOINT,
) {
    internal val dir = File(context.filesDir, "report_outbox")
    private val connectivity = context.getSystemService(ConnectivityManager::class.java)
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    // Serializes flush passes so two sweeps never work on the same outbox file at once, and keeps a
    // pass from reading a report file that submit is still writing.
    private val lock = Mutex()

    /**
     * Sign and enqueue [report], then try to deliver. Returns `true` if the
     * report is no longer queued on disk after this attempt (delivered or
     * dropped); `false` if it stays queued for a later retry.
     */
    suspend fun submit(report: AbuseReport): Boolean {
        val signed = SignedReport.sign(report, signingKey)
        lock.withLock {
            withContext(Dispatchers.IO) {
                dir.mkdirs()
                // The file is named by report id, so a second report with the same id replaces the
                // first.
                File(dir, "${signed.id}.json").writeText(
                    Json.encodeToString(SignedReport.serializer(), signed),
                )
            }
        }
        flush()
        // The file remains only when the pass stopped on a retry at or before this report, because
        // both delivery and refusal delete it.
        return withContext(Dispatchers.IO) { !File(dir, "${signed.id}.json").exists() }
    }

    /** Start background retry on connectivity restoration and flush any backlog. */
    fun start() {
        scope.launch { flush() }
        // Repeated starts still flush, but register at most one callback.
        if (networkCallback != null) {
            return
        }
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                scope.launch { flush() }
            }
        }
        val registered = runCatching {
            connectivity?.registerDefaultNetworkCallback(callback)
        }
        // Only a successful registration is kept, so a later start can try again after a failure.
        if (registered.isSuccess) {
            networkCallback = callback
        }
        registered.onFailure { error -> Log.w(TAG, "Network callback unavailable", error) }
    }

    fun stop() {
        val callback = networkCallback
        if (callback != null) {
            runCatching { connectivity?.unregisterNetworkCallback(callback) }
        }
        // Cleared even if unregistering failed, so start can register afresh.
        networkCallback = null
    }

    internal suspend fun flush() = lock.withLock {
        withContext(Dispatchers.IO) {
            // A missing or unreadable directory lists as null, which gives an empty pass.
            val files = dir.listFiles { f -> f.extension == "json" }.orEmpty()
            for (file in files) {
                val signed = runCatching {
                    Json.decodeFromString(SignedReport.serializer(), file.readText())
                }.getOrNull()
                // A file that cannot be read or decoded could never be sent, so it is removed
                // instead of failing on every pass.
                if (signed == null) {
                    file.delete()
                    continue
                }
                when (post(signed)) {
                    Outcome.DELIVERED -> file.delete()
                    Outcome.REJECTED -> {
                        Log.w(TAG, "Server rejected report ${signed.id}; dropping it")
                        file.delete()
                    }
                    // Any retryable outcome ends the whole pass and leaves this file and all later
                    // ones on disk. The next flush lists the directory again.
                    Outcome.RETRY -> return@withContext // try again later
                }
            }
        }
    }

    internal enum class Outcome { DELIVERED, REJECTED, RETRY }

    internal fun post(signed: SignedReport): Outcome {
        @Suppress("MagicNumber")
        val responseCodeMin = 200
        @Suppress("MagicNumber")
        val responseCodeMax = 299
        @Suppress("MagicNumber")
        val tooManyRequests = 429
        @Suppress("MagicNumber")
        val serverErrorMin = 500
        @Suppress("MagicNumber")
        val serverErrorMax = 599
        val connection = try {
            (URL(endpoint).openConnection() as HttpURLConnection)
        } catch (_: IOException) {
            return Outcome.RETRY
        }
        return try {
            connection.requestMethod = "POST"
            // Each limit is 15 s, so one report can hold the flush lock for about 30 s.
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.setRequestProperty("X-Signer-Key", signed.key)
            connection.setRequestProperty("X-Signature", signed.signature)
            connection.outputStream.use { it.write(signed.body.toByteArray(Charsets.UTF_8)) }

            // Reading the code may throw IOException, which the catch below turns into a retry.
            when (val code = connection.responseCode) {
                in responseCodeMin..responseCodeMax -> Outcome.DELIVERED
                tooManyRequests -> Outcome.RETRY        // rate-limited: back off, keep it
                in serverErrorMin..serverErrorMax -> Outcome.RETRY // server trouble: retry
                else -> {
                    Log.w(TAG, "Report ${signed.id} refused with HTTP $code")
                    Outcome.REJECTED
                }
            }
        } catch (_: IOException) {
            Outcome.RETRY
        } finally {
            connection.disconnect()
        }
    }

    companion object {
        private const val TAG = "ReportOutbox"
        const val ENDPOINT = "https://moderation.example/api/report.php"

        /** System property that points the outbox at another endpoint (runs and tests use loopback). */
        const val ENDPOINT_PROPERTY = "beldarex.moderation.endpoint"

        @Suppress("MagicNumber")
        private const val TIMEOUT_MS = 15_000
    }
}
