package unnamed

import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/** The texts the vocabulary card shows. */
class WidgetVocabulary(
    val label: String,
    val word: String,
    val phonetic: String,
    val definition: String,
    val example: String,
)

/**
 * Reads the current entry of the "widget_data_stack" JSON stack with the slot arithmetic of
 * WidgetTtsManager.readCurrentWidgetWord. Without a stack, the placeholder word "Tap to Refresh",
 * which WidgetTtsManager.isSpeakableWord rejects.
 */
fun readWidgetVocabulary(prefs: SharedPreferences): WidgetVocabulary {
    val entry = try {
        currentEntry(prefs)
    } catch (_: Exception) {
        null
    }
    val label = when {
        prefs.all["widget_is_syncing"] == true -> "Syncing…"
        else -> entry?.optString("label").takeUnless { it.isNullOrBlank() } ?: "Vocabulary"
    }
    if (entry == null) return WidgetVocabulary(label, "Tap to Refresh", "", "", "")
    return WidgetVocabulary(
        label,
        entry.optString("title", "").trim(),
        entry.optString("phonetic", ""),
        entry.optString("definition", ""),
        entry.optString("example", ""),
    )
}

private fun currentEntry(prefs: SharedPreferences): JSONObject? {
    val stack = JSONArray(prefs.getString("widget_data_stack", null) ?: return null)
    if (stack.length() <= 0) return null
    val now = System.currentTimeMillis()
    val startTime = (prefs.all["widget_stack_start_time"] as? Number)?.toLong() ?: now
    val intervalHours = (prefs.all["widget_refresh_interval_hours"] as? Number)?.toInt()
        ?.takeIf { it == 1 || it == 3 } ?: 1
    val cycleIndex = (now - startTime) / (intervalHours * 3_600_000L)
    return stack.optJSONObject(Math.floorMod(cycleIndex, stack.length().toLong()).toInt())
}
