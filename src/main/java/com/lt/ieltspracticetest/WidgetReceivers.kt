/*
 * The receivers through which Android places and updates the two Glance widgets.
 */
package com.lt.ieltspracticetest

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

class VocabularyWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = VocabularyWidget()
}

class DashBoardWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = DashBoardWidget()
}
