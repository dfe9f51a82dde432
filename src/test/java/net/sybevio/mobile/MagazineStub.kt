package net.sybevio.mobile

import java.io.IOException
import java.net.ServerSocket
import java.net.Socket

/**
 * Runs the stand-in magazine server of stubs/ on a free loopback port, and points Api at it
 * through the system property magazine.api.base (Api reads it once, so the port stays the same
 * across restarts).
 */
object MagazineStub {
    private var server: Process? = null

    fun start() {
        if (server?.isAlive == true) return
        val port = System.getProperty("magazine.api.base")?.let { Regex(":(\\d+)/").find(it)!!.groupValues[1].toInt() }
            ?: ServerSocket(0).use { it.localPort }
        val process = ProcessBuilder("python3", "stubs/magazine_server.py", "$port").inheritIO().start()
        server = process
        Runtime.getRuntime().addShutdownHook(Thread(process::destroy))
        repeat(200) {
            try {
                Socket("127.0.0.1", port).close()
                System.setProperty("magazine.api.base", "http://127.0.0.1:$port/api/v1/")
                return
            } catch (e: IOException) {
                Thread.sleep(25)
            }
        }
        error("The stand-in server did not start")
    }

    fun stop() {
        server?.run { destroy(); waitFor() }
        server = null
    }
}
