package com.galnorix.player

import java.io.Closeable
import java.io.File
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList

// Runs a stand-in server of stubs/ in its own JVM (`java stubs/….java 0 ARGS…`, port 0: any free
// one) and keeps the request lines it prints.
class StandIn(source: String, vararg args: String) : Closeable {
    private val process = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path, source, "0", *args)
        .redirectError(ProcessBuilder.Redirect.INHERIT).start()
    private val lines = CopyOnWriteArrayList<String>()
    val address: String

    init {
        val out = process.inputStream.bufferedReader()
        // The stand-in prints "listening PORT" once it answers; a failed start ends its output.
        address = "http://127.0.0.1:" + (out.readLine() ?: error("$source did not start")).removePrefix("listening ")
        Thread { out.forEachLine { lines += it } }.apply { isDaemon = true }.start()
    }

    // Requests so far. Its output keeps their order, so once a marker request shows up all
    // earlier ones are in.
    fun requests(): List<String> {
        runCatching { URL("$address/marker").readBytes() }
        while ("GET /marker" !in lines) Thread.sleep(10)
        return lines.takeWhile { it != "GET /marker" }
    }

    override fun close() {
        process.destroy()
        process.waitFor()
    }
}
