/*
 * Stand-in for the home_widget Flutter plugin, which is not served here: only the members this
 * project calls, doing their work with plain Android APIs.
 */
package es.antonborri.home_widget

import android.content.Context
import android.content.SharedPreferences
import androidx.datastore.core.DataStore
import androidx.glance.state.GlanceStateDefinition
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import java.io.File

/** Not a data class: each read is a new state, so Glance recomposes over changed preferences. */
class HomeWidgetGlanceState(val preferences: SharedPreferences)

class HomeWidgetGlanceStateDefinition : GlanceStateDefinition<HomeWidgetGlanceState> {
    override suspend fun getDataStore(context: Context, fileKey: String): DataStore<HomeWidgetGlanceState> =
        HomeWidgetGlanceDataStore(HomeWidgetPlugin.getData(context))

    /**
     * Nothing is stored per widget: Glance deletes this file when a widget is removed, and that
     * must not take the preferences every widget shares.
     */
    override fun getLocation(context: Context, fileKey: String): File =
        File(context.filesDir, "home_widget_glance_$fileKey")
}

private class HomeWidgetGlanceDataStore(private val preferences: SharedPreferences) : DataStore<HomeWidgetGlanceState> {
    override val data: Flow<HomeWidgetGlanceState>
        get() = flow { emit(HomeWidgetGlanceState(preferences)) }

    override suspend fun updateData(
        transform: suspend (t: HomeWidgetGlanceState) -> HomeWidgetGlanceState
    ): HomeWidgetGlanceState = transform(HomeWidgetGlanceState(preferences))
}
