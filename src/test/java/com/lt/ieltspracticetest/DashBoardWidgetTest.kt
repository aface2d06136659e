package com.lt.ieltspracticetest

import es.antonborri.home_widget.HomeWidgetPlugin
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DashBoardWidgetTest {
    private val app = RuntimeEnvironment.getApplication()
    private val host = WidgetHost(app)

    @After
    fun drain() = host.close()

    @Test
    fun showsStoredStats() {
        HomeWidgetPlugin.getData(app).edit()
            .putString("db_user_name", "Mai")
            .putInt("db_study_days", 12)
            .putString("db_study_time", "3h 20m")
            .putString("db_overall_band", "7.5")
            .putString("db_listening_band", "8.0")
            .putString("db_reading_band", "7.0")
            .putString("db_writing_band", "6.5")
            .putString("db_speaking_band", "6.0")
            .apply()
        val id = host.place(DashBoardWidgetReceiver::class.java, 300)
        val texts = host.texts(id) { "7.5" in it }
        assertTrue(texts.toString(), texts.containsAll(
            listOf("👤 MAI", "12 Days 🔥", "3h 20m ⏱️", "OVERALL", "7.5", "8.0", "7.0", "6.5", "6.0")
        ))
    }

    @Test
    fun smallLayoutShowsDefaultsForBlankNameAndUnsetBands() {
        HomeWidgetPlugin.getData(app).edit().putString("db_user_name", " ").apply()
        val id = host.place(DashBoardWidgetReceiver::class.java, 200)
        val texts = host.texts(id)
        assertTrue(texts.toString(), texts.containsAll(listOf("👤 IELTS PRACTICE", "0d 🔥")))
        assertEquals(texts.toString(), 5, texts.count { it == "--" })
    }

    @Test
    fun launchActionOpensApp() {
        val activity = Robolectric.buildActivity(DashboardLaunchAction::class.java).setup().get()
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue(activity.isFinishing)
    }
}
