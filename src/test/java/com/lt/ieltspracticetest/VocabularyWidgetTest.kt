package com.lt.ieltspracticetest

import es.antonborri.home_widget.HomeWidgetPlugin
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class VocabularyWidgetTest {
    private val app = RuntimeEnvironment.getApplication()
    init { org.robolectric.shadows.ShadowLog.stream = System.out }
    private val host = WidgetHost(app)

    private fun storeStack(vararg words: String) {
        val stack = JSONArray()
        words.forEach { stack.put(JSONObject().put("title", it).put("definition", "meaning of $it")) }
        HomeWidgetPlugin.getData(app).edit()
            .putString("widget_data_stack", stack.toString())
            .putLong("widget_stack_start_time", System.currentTimeMillis() - 60_000L)
            .apply()
    }

    @Test
    fun showsCurrentEntryOfStack() {
        storeStack("abundant", "brevity")
        val id = host.place(VocabularyWidgetReceiver::class.java, 250)
        val texts = host.texts(id) { "abundant" in it }
        println(texts)
        assertTrue(texts.toString(), "abundant" in texts && "meaning of abundant" in texts)
    }
}
