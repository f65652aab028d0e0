// The start: runs the app under Robolectric as Android would and plays the Dart side and the user
// from a calls file (-Dcalls=FILE), one line each, printing what the app answers and shows.
package start

import host.AppHost
import java.io.File
import kotlin.system.exitProcess
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        val host = AppHost { println(it) }
        host.launch()
        for (raw in File(System.getProperty("calls")).readLines()) {
            val line = raw.substringBefore('#').trim()
            if (line.isEmpty()) continue
            println("> $line")
            val words = line.split(Regex("\\s+"))
            when (words[0]) {
                "consent" -> host.consent(words[1] == "allow")
                "install" -> host.install(words[1], words[2], words.getOrNull(3) == "system")
                "setting" -> host.setting(words[1], words[2])
                "mockapp" -> host.mockLocationApp(words[1] == "allow")
                "location" -> host.location()
                "wait" -> host.passTime(words[1].toLong())
                "network" -> host.joinNetwork()
                "disconnect" -> host.tapDisconnect()
                "revoke" -> host.revoke()
                "swipe" -> host.swipe()
                "tile" -> host.tile(click = words.getOrNull(1) == "click")
                else -> {
                    val parts = line.split(Regex("\\s+"), limit = 3)
                    host.call(parts[0], parts[1], parts.getOrNull(2)?.let { fromJson(JSONObject(it)) })
                }
            }
        }
        host.close()
    }

    /** JSON as Flutter's codec delivers it: integers that fit 32 bits as Int, larger as Long. */
    private fun fromJson(value: Any?): Any? = when (value) {
        JSONObject.NULL -> null
        is JSONObject -> value.keys().asSequence().associateWith { fromJson(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { fromJson(value.get(it)) }
        is Long -> if (value in Int.MIN_VALUE..Int.MAX_VALUE) value.toInt() else value
        else -> value
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(Start::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
