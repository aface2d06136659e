/*
 * Starts the app on its host, Robolectric, and does the host's part: starts MainActivity, stores
 * the widget values of a JSON file in the home_widget preferences as the Flutter side does, updates
 * both widgets through their receivers and prints what each shows. Run as the README says.
 */
package com.lt.ieltspracticetest

import es.antonborri.home_widget.HomeWidgetPlugin
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val host = WidgetHost(app)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("Started ${activity.javaClass.simpleName}")

        val path = System.getProperty("widget.data") ?: error("Give the JSON file with -Dwidget.data=<file>")
        val values = JSONObject(File(path).readText())
        val editor = HomeWidgetPlugin.getData(app).edit()
        for (key in values.keys()) {
            when (val value = values.get(key)) {
                is Boolean -> editor.putBoolean(key, value)
                is Int -> editor.putInt(key, value)
                is Number -> editor.putLong(key, value.toLong())
                else -> editor.putString(key, value.toString())
            }
        }
        editor.apply()

        val width = Integer.getInteger("widget.width", 250)
        for ((name, receiver) in listOf(
            "Vocabulary widget" to VocabularyWidgetReceiver::class.java,
            "Dashboard widget" to DashBoardWidgetReceiver::class.java,
        )) {
            println("$name (${width}dp): " + host.texts(host.place(receiver, width)).joinToString(" | "))
        }
        host.close()
    }
}
