/*
 * Runs a JDK HttpServer on a free local port for one test: each request is counted, held until
 * hold opens, then answered from routes, else a file under stubs/ott, else 404. Construction also
 * sets catalog.url and a default three-series catalog. tick and until drive Robolectric's paused
 * main looper.
 */
package com.lannotra.dizyott

import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import org.robolectric.Shadows.shadowOf

/**
 * A content host on 127.0.0.1 for the tests: serves the routes set (status and body), else the stand-in
 * host's files under stubs/ott, counts requests by path, and points catalog.url at its /catalog.json.
 */
class TestHost : AutoCloseable {
    val routes = ConcurrentHashMap<String, Pair<Int, String>>()
    val hits = ConcurrentHashMap<String, Int>()
    /** Answers wait until this opens. */
    @Volatile var hold = CountDownLatch(0)
    /**
     * Port 0 takes any free port; with no executor set, requests run on the server's one dispatch
     * thread, so a closed hold stalls all of them.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val path = exchange.requestURI.path
            hits.merge(path, 1, Int::plus)
            hold.await()
            val file = File("stubs/ott$path")
            // A route wins over a file at the same path.
            val (code, body) = routes[path]?.let { it.first to it.second.toByteArray() }
                ?: if (file.isFile) 200 to file.readBytes() else 404 to ByteArray(0)
            // -1 tells HttpServer there is no body; 0 would mean chunked.
            exchange.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }
    val url = "http://127.0.0.1:${server.address.port}"

    init {
        // A process-wide property: the latest TestHost built is the one the app reaches.
        System.setProperty("catalog.url", "$url/catalog.json")
        routes["/catalog.json"] = 200 to """{"platformName": "TestFlix", "series": [
            {"id": "drg", "title": "Dragon Valley", "poster": "$url/img/dragon.png", "episodes": [
                {"id": "d1", "title": "Dragon Ep One", "hls": "$url/hls/ep.m3u8"},
                {"id": "d2", "title": "Dragon Ep Two", "hls": "$url/d2.m3u8"}]},
            {"id": "s42", "title": "Ocean Deep Adventures Forever", "poster": " ", "episodes": [
                {"id": "o1", "title": "Ocean Ep One", "hls": "$url/o1.m3u8"}]},
            {"id": "nil", "title": "Nothing Here", "poster": "$url/img/missing.png", "episodes": []}]}"""
    }

    override fun close() = server.stop(0)
}

/** Lets background work deliver: the host's clock stands still unless moved on, so each tick moves it. */
fun ComposeTestRule.tick() {
    // The sleep gives real time to threads off the main looper, such as the server's; idleFor then
    // runs main-looper tasks due within 50 ms.
    Thread.sleep(50)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    waitForIdle()
}

fun ComposeTestRule.until(condition: () -> Boolean) {
    // Checked before each tick, so a true condition returns at once; 300 failures, about 15 s of
    // sleep, throw.
    repeat(300) { if (condition()) return; tick() }
    throw AssertionError("timed out")
}
