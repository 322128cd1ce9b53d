package com.calmerex.app

import a.m20

import android.os.Handler
import android.os.Looper

import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Native download manager using HttpURLConnection.
 * Communicates with Flutter UI via EventChannel.
 */
class NativeDownloadManager(
    methodChannel: MethodChannel,
    eventChannel: EventChannel,
) : MethodChannel.MethodCallHandler, EventChannel.StreamHandler {

    private var eventSink: EventChannel.EventSink? = null
    /**
     * At most three downloads run at once, and later ones wait in the queue.
     */
    private val executor: ExecutorService = Executors.newFixedThreadPool(3)
    private val mainHandler = Handler(Looper.getMainLooper())
    // id -> cancellation flag
    private val activeDownloads = ConcurrentHashMap<String, AtomicBoolean>()
    // Track paused (preserve temp file) vs cancelled (delete temp file)
    private val pausedDownloads = ConcurrentHashMap.newKeySet<String>()

    init {
        methodChannel.setMethodCallHandler(this)
        eventChannel.setStreamHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "startDownload" -> {
                val id = call.argument<String>("id") ?: return result.error("MISSING", "id required", null)
                val url = call.argument<String>("url") ?: return result.error("MISSING", "url required", null)
                val path = call.argument<String>("path") ?: return result.error("MISSING", "path required", null)
                val resumeFrom = (call.argument<Number>("resumeFrom"))?.toInt() ?: 0

                // Refuse while a stop has been requested for an entry under the same id
                if (activeDownloads.containsKey(id) && activeDownloads[id]?.get() == true) {
                    return result.success(false)
                }

                val cancelled = AtomicBoolean(false)
                activeDownloads[id] = cancelled

                executor.execute {
                    doDownload(id, url, path, resumeFrom, cancelled)
                }

                result.success(true)
            }
            "pauseDownload" -> {
                val id = call.argument<String>("id") ?: return result.error("MISSING", "id required", null)
                activeDownloads[id]?.set(true)
                // The worker consumes this mark to choose between a paused event and deleting the
                // temp file. Without it a stop counts as a cancel.
                pausedDownloads.add(id) // mark as paused — preserve temp file
                result.success(true)
            }
            "cancelDownload" -> {
                val id = call.argument<String>("id") ?: return result.error("MISSING", "id required", null)
                activeDownloads[id]?.set(true)
                // Dropping the entry lets a new start under this id go through at once. The
                // running worker keeps its own reference to the flag and still sees the stop.
                activeDownloads.remove(id)
                result.success(true)
            }
            else -> result.notImplemented()
        }
    }

    private fun doDownload(id: String, url: String, path: String, resumeFrom: Int, cancelled: AtomicBoolean) {
        // Data goes to "<path>.tmp" and only reaches path after the stream ends without a stop
        // request.
        val tmpPath = "$path.tmp"
        val tmpFile = File(tmpPath)
        var conn: HttpURLConnection? = null
        var output: FileOutputStream? = null
        var input: InputStream? = null

        try {
            conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = 30_000
            // With no read timeout a blocking read can wait indefinitely, and the stop flag is
            // only checked between reads.
            conn.readTimeout = 0 // infinite for large streams
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36")
            // Asks for the raw body so Content-Length and the Range offset both count the bytes
            // actually written to disk.
            conn.setRequestProperty("Accept-Encoding", "identity")
            conn.setRequestProperty("Connection", "keep-alive")

            if (resumeFrom > 0) {
                conn.setRequestProperty("Range", "bytes=$resumeFrom-")
            }

            conn.connect()
            val status = conn.responseCode

            if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_PARTIAL) {
                sendEvent(mapOf("id" to id, "event" to "error", "error" to "HTTP $status"))
                return
            }

            val contentLen = conn.contentLength.toLong()
            // For a 206 reply Content-Length counts only the remaining bytes, so the resume offset
            // is added back. For example, resumeFrom 1000 plus Content-Length 4000 gives 5000. An
            // unknown length (-1) gives 0, and progress then stays 0.0.
            val totalBytes = if (contentLen > 0) contentLen + resumeFrom else 0L

            input = conn.inputStream
            // Appends only when resuming and the temp file still exists. Otherwise the temp file
            // is truncated and written from byte zero while received still starts at resumeFrom.
            output = if (resumeFrom > 0 && tmpFile.exists()) {
                FileOutputStream(tmpFile, true) // append
            } else {
                FileOutputStream(tmpFile)
            }

            val buffer = ByteArray(256 * 1024) // 256KB buffer
            var received = resumeFrom.toLong()
            var lastEmit = 0L
            val emitIntervalMs = 500L

            while (true) {
                if (cancelled.get()) {
                    // Flush and close; the temp file is kept when paused
                    try { output.flush() } catch (_: Exception) {}
                    try { output.close() } catch (_: Exception) {}
                    try { input?.close() } catch (_: Exception) {}
                    // Distinguish: paused (don't delete tmp) vs cancelled (delete tmp)
                    val wasPaused = pausedDownloads.remove(id)
                    if (wasPaused) {
                        sendEvent(mapOf("id" to id, "event" to "paused", "receivedBytes" to received))
                    } else {
                        try { tmpFile.delete() } catch (_: Exception) {}
                        sendEvent(mapOf("id" to id, "event" to "cancelled"))
                    }
                    return
                }

                val n = input.read(buffer)
                if (n == -1) break

                output.write(buffer, 0, n)
                received += n

                // Emit progress at intervals
                val now = System.currentTimeMillis()
                // lastEmit starts at 0, so the first chunk always emits progress. After that, at
                // most one progress event goes out every 500 ms.
                if (now - lastEmit >= emitIntervalMs) {
                    lastEmit = now
                    // For example, 2500 of 5000 bytes gives a ratio of 0.5 before m20.r is
                    // applied.
                    val progress = if (totalBytes > 0) m20.r(received.toDouble() / totalBytes) else 0.0
                    sendEvent(mapOf(
                        "id" to id,
                        "event" to "progress",
                        "receivedBytes" to received,
                        "totalBytes" to totalBytes,
                        "progress" to progress,
                    ))
                }
            }

            output.flush()
            output.close(); output = null
            input.close(); input = null

            // A stop requested right at the end of the stream
            if (cancelled.get()) {
                if (pausedDownloads.remove(id)) {
                    sendEvent(mapOf("id" to id, "event" to "paused", "receivedBytes" to received))
                } else {
                    try { tmpFile.delete() } catch (_: Exception) {}
                    sendEvent(mapOf("id" to id, "event" to "cancelled"))
                }
                return
            }

            // Move the finished temp file into place
            val dest = File(path)
            // renameTo reports failure by returning false, and the copy-then-delete path below
            // handles that case.
            val renamed = try { tmpFile.renameTo(dest) } catch (_: Exception) { false }
            if (!renamed) {
                // renameTo might fail across filesystems
                tmpFile.copyTo(dest, overwrite = true)
                tmpFile.delete()
            }

            sendEvent(mapOf("id" to id, "event" to "completed", "totalBytes" to totalBytes))

        } catch (e: Exception) {
            try { output?.close() } catch (_: Exception) {}
            try { input?.close() } catch (_: Exception) {}
            if (cancelled.get()) {
                // The failure followed a pause or cancel request
                if (pausedDownloads.remove(id)) {
                    sendEvent(mapOf("id" to id, "event" to "paused", "receivedBytes" to 0))
                } else {
                    try { tmpFile.delete() } catch (_: Exception) {}
                    sendEvent(mapOf("id" to id, "event" to "cancelled"))
                }
            } else {
                try { tmpFile.delete() } catch (_: Exception) {}
                sendEvent(mapOf("id" to id, "event" to "error", "error" to (e.message?.take(200) ?: "Unknown error")))
            }
        } finally {
            // Runs on every exit, including the early returns for HTTP errors and stops.
            activeDownloads.remove(id)
            conn?.disconnect()
        }
    }

    private fun sendEvent(data: Map<String, Any>) {
        // The event sink is called on the main thread. Events sent while no listener is attached
        // are dropped.
        mainHandler.post {
            try {
                eventSink?.success(data)
            } catch (_: Exception) {}
        }
    }

    // --- StreamHandler ---
    override fun onListen(arguments: Any?, sink: EventChannel.EventSink?) {
        eventSink = sink
    }

    override fun onCancel(arguments: Any?) {
        eventSink = null
    }
}
