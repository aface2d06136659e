/*
 * Stand-in for the home_widget Flutter plugin, which is not served here: only the members this
 * project calls, doing their work with plain Android APIs.
 */
package es.antonborri.home_widget

import android.content.Context
import android.content.SharedPreferences

class HomeWidgetPlugin {
    companion object {
        /** The preferences file the app's Flutter side writes widget values to. */
        @JvmStatic
        fun getData(context: Context): SharedPreferences =
            context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
    }
}
