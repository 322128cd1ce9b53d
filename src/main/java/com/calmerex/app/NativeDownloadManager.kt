package com.calmerex.app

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
    // Track paused (preserve temp file) vs cancelled (delete temp file), by the worker's flag
    private val pausedDownloads = ConcurrentHashMap.newKeySet<AtomicBoolean>()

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
                val resumeFrom = (call.argument<Number>("resumeFrom"))?.toLong() ?: 0L

                // Refuse while a worker under the same id still runs, paused or not; a cancel drops
                // the entry at once
                if (activeDownloads.containsKey(id)) {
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
                val flag = activeDownloads[id]
                flag?.set(true)
                // The worker consumes this mark to choose between a paused event and deleting the
                // temp file. Without it a stop counts as a cancel.
                if (flag != null) pausedDownloads.add(flag) // mark as paused — preserve temp file
                result.success(true)
            }
            "cancelDownload" -> {
                val id = call.argument<String>("id") ?: return result.error("MISSING", "id required", null)
                activeDownloads[id]?.set(true)
                // Dropping the entry lets a new start under this id go through at once. The
                // running worker keeps its own reference to the flag and still sees the stop, as a
                // cancel even after a pause.
                activeDownloads.remove(id)?.let { pausedDownloads.remove(it) }
                result.success(true)
            }
            else -> result.notImplemented()
        }
    }

    private fun doDownload(id: String, url: String, path: String, resumeFrom: Long, cancelled: AtomicBoolean) {
        // Data goes to "<path>.tmp" and only reaches path after the stream ends without a stop
        // request.
        val tmpPath = "$path.tmp"
        val tmpFile = File(tmpPath)
        // Without the temp file there is nothing to resume, so the whole body is fetched.
        var offset = if (tmpFile.exists()) resumeFrom else 0L
        var conn: HttpURLConnection? = null
        var output: FileOutputStream? = null
        var input: InputStream? = null

        try {
            conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = 30_000
            // The stop flag is only checked between reads, so a stalled read fails after 30 s
            // rather than waiting indefinitely.
            conn.readTimeout = 30_000
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36")
            // Asks for the raw body so Content-Length and the Range offset both count the bytes
            // actually written to disk.
            conn.setRequestProperty("Accept-Encoding", "identity")
            conn.setRequestProperty("Connection", "keep-alive")

            if (offset > 0) {
                conn.setRequestProperty("Range", "bytes=$offset-")
            }

            conn.connect()
            val status = conn.responseCode

            if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_PARTIAL) {
                sendEvent(mapOf("id" to id, "event" to "error", "error" to "HTTP $status"))
                return
            }

            // A server that ignores the range answers 200 with the whole body, written from zero.
            if (status == HttpURLConnection.HTTP_OK) offset = 0L
            val contentLen = conn.contentLengthLong
            // For a 206 reply Content-Length counts only the remaining bytes, so the resume offset
            // is added back. For example, resumeFrom 1000 plus Content-Length 4000 gives 5000. An
            // unknown length (-1) gives 0, and progress then stays 0.0.
            val totalBytes = if (contentLen > 0) contentLen + offset else 0L

            input = conn.inputStream
            // Appends only when resuming from the temp file. Otherwise the temp file is truncated
            // and written from byte zero.
            output = if (offset > 0) {
                FileOutputStream(tmpFile, true) // append
            } else {
                FileOutputStream(tmpFile)
            }

            val buffer = ByteArray(256 * 1024) // 256KB buffer
            var received = offset
            var lastEmit = 0L
            val emitIntervalMs = 500L

            while (true) {
                if (cancelled.get()) {
                    // Flush and close; the temp file is kept when paused
                    try { output.flush() } catch (_: Exception) {}
                    try { output.close() } catch (_: Exception) {}
                    try { input?.close() } catch (_: Exception) {}
                    // Distinguish: paused (don't delete tmp) vs cancelled (delete tmp)
                    val wasPaused = pausedDownloads.remove(cancelled)
                    if (wasPaused) {
                        sendEvent(mapOf("id" to id, "event" to "paused", "receivedBytes" to received))
                    } else {
                        // A new download under this id may already be writing the temp file.
                        if (activeDownloads[id] == null) try { tmpFile.delete() } catch (_: Exception) {}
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
                    // For example, 2500 of 5000 bytes gives a ratio of 0.5 before it is
                    // kept within 0.0..1.0.
                    val progress = if (totalBytes > 0) (received.toDouble() / totalBytes).coerceIn(0.0, 1.0) else 0.0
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
                if (pausedDownloads.remove(cancelled)) {
                    sendEvent(mapOf("id" to id, "event" to "paused", "receivedBytes" to received))
                } else {
                    if (activeDownloads[id] == null) try { tmpFile.delete() } catch (_: Exception) {}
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
                if (pausedDownloads.remove(cancelled)) {
                    sendEvent(mapOf("id" to id, "event" to "paused", "receivedBytes" to 0))
                } else {
                    if (activeDownloads[id] == null) try { tmpFile.delete() } catch (_: Exception) {}
                    sendEvent(mapOf("id" to id, "event" to "cancelled"))
                }
            } else {
                try { tmpFile.delete() } catch (_: Exception) {}
                sendEvent(mapOf("id" to id, "event" to "error", "error" to (e.message?.take(200) ?: "Unknown error")))
            }
        } finally {
            // Runs on every exit, including the early returns for HTTP errors and stops. Only this
            // worker's own entry is dropped, not that of a new download under the same id.
            activeDownloads.remove(id, cancelled)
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
