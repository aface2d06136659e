/*
 * Renders a home-screen vocabulary card with Jetpack Glance, reading its label, word, phonetic,
 * definition and example through readWidgetVocabulary from the home_widget plugin's Glance
 * preferences. provideGlance warms up WidgetTtsManager and then hands the current
 * HomeWidgetGlanceState to GlanceContent. GlanceContent picks a light or dark palette and a
 * compact or full layout from the widget's exact size, then passes those flags down to
 * WidgetHeader and WordContent. Taps go three ways: the whole card runs LaunchAction, the header
 * button runs ReloadAction, and the speaker button broadcasts the intent that
 * WidgetTtsReceiver.buildSpeakIntent builds for the shown word.
 */
package com.lt.ieltspracticetest

import android.content.Context
import android.content.res.Configuration
import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.ColorFilter
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.LocalSize
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.appwidget.action.actionSendBroadcast
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.provideContent
import androidx.glance.background
import androidx.glance.currentState
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.state.GlanceStateDefinition
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import es.antonborri.home_widget.HomeWidgetGlanceState
import es.antonborri.home_widget.HomeWidgetGlanceStateDefinition
import unnamed.readWidgetVocabulary
import java.util.Locale

class VocabularyWidget : GlanceAppWidget() {

    /**
     * Exact mode makes Glance compose for the real size of each widget instance, so LocalSize in
     * GlanceContent follows resizing and the 200dp compact threshold is checked against true
     * dimensions.
     */
    override val sizeMode: SizeMode = SizeMode.Exact

    /**
     * The plugin's state definition is what lets currentState below be read as
     * HomeWidgetGlanceState, whose preferences hold the values the app stored through home_widget.
     */
    override val stateDefinition: GlanceStateDefinition<*>
        get() = HomeWidgetGlanceStateDefinition()

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // Only the TTS manager gets the application context; the composables below still receive
        // the original context, which they use for resources, theme mode and speak intents.
        val appContext = context.applicationContext
        // Ensure the TTS engine is ready
        WidgetTtsManager.prewarmAndPrefetch(appContext)

        provideContent {
            // currentState is read inside the content lambda, so each recomposition picks up the
            // latest stored preferences rather than a snapshot taken at provideGlance time.
            GlanceContent(context, currentState<HomeWidgetGlanceState>())
        }
    }

    @Composable
    private fun GlanceContent(context: Context, state: HomeWidgetGlanceState) {
        val size = LocalSize.current
        Log.d("VocabularyWidget", "Widget rendered with Size: width=${size.width}, height=${size.height}")
        // For example, a 180dp-wide widget is compact (smaller fonts, no example, speak bar at the
        // bottom), while a 250dp-wide one gets the full layout with the round speaker beside the
        // word.
        val isCompact = size.width < 200.dp

        val prefs = state.preferences
        val vocabulary = readWidgetVocabulary(prefs)

        // A missing or null value becomes "system"; lowercasing with Locale.ROOT lets "Dark" or
        // "LIGHT" match, and any other string falls through to the system night-mode flag.
        val themeMode = prefs.getString("widget_theme_mode", "system") ?: "system"

        // Prefer explicit theme selection, fall back to system appearance.
        val systemDark = (context.resources.configuration.uiMode and
                Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        val isDark = when (themeMode.lowercase(Locale.ROOT)) {
            "dark" -> true
            "light" -> false
            else -> systemDark
        }

        // The card-wide click runs LaunchAction; the refresh and speaker buttons attach their own
        // click actions.
        Column(
            modifier = GlanceModifier
                .fillMaxSize()
                .background(if (isDark) Color(0xFF0A0E17) else Color.White)
                .cornerRadius(12.dp)
                .padding(horizontal = 12.dp, vertical = 8.dp)
                .clickable(actionRunCallback<LaunchAction>()),
            verticalAlignment = Alignment.Top,
            horizontalAlignment = Alignment.Start,
        ) {

            WidgetHeader(vocabulary.label, isCompact, isDark)

            // The gap under the header shrinks to 1dp in compact mode to leave height for the word
            // and definition.
            Spacer(modifier = GlanceModifier.height(if (isCompact) 1.dp else 4.dp))

            WordContent(
                context = context,
                word = vocabulary.word,
                phonetic = vocabulary.phonetic,
                definition = vocabulary.definition,
                example = vocabulary.example,
                isCompact = isCompact,
                isDark = isDark,
            )

            // Extra bottom space is added only in the full layout; in compact mode the speak bar
            // should reach the bottom edge.
            if (!isCompact) {
                Spacer(modifier = GlanceModifier.height(8.dp))
            }
        }
    }

    @Composable
    private fun WidgetHeader(label: String, isCompact: Boolean, isDark: Boolean) {
        // Label pill sits at the start; the weighted spacer takes all leftover width so the
        // refresh button is pushed to the end.
        Row(
            modifier = GlanceModifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = GlanceModifier
                    .background(if (isDark) Color(0xFF161B26) else Color(0xFFE8EAF6))
                    .cornerRadius(12.dp)
                    .padding(horizontal = 8.dp, vertical = 2.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = label.uppercase(Locale.ROOT),
                    style = TextStyle(
                        color = ColorProvider(if (isDark) Color(0xFFA5B4FC) else Color(0xFF3F51B5)),
                        fontSize = if (isCompact) 8.sp else 9.sp,
                        fontWeight = FontWeight.Bold,
                    ),
                )
            }
            Spacer(modifier = GlanceModifier.defaultWeight())
            // A 13dp corner radius on a 26dp box gives a circle; at the compact 24dp it stays
            // round. The fill is dark navy in the light theme and the dark surface colour in the
            // dark theme, while the icon is tinted white in both.
            Box(
                modifier = GlanceModifier
                    .size(if (isCompact) 24.dp else 26.dp)
                    .background(if (!isDark) Color(0xFF2E3E5C) else Color(0xFF161B26))
                    .cornerRadius(13.dp)
                    .clickable(actionRunCallback<ReloadAction>()),
                contentAlignment = Alignment.Center,
            ) {
                Image(
                    provider = ImageProvider(R.drawable.ic_widget_refresh),
                    contentDescription = "Refresh vocabulary",
                    modifier = GlanceModifier.size(if (isCompact) 13.dp else 14.dp),
                    colorFilter = ColorFilter.tint(ColorProvider(Color.White)),
                )
            }
        }
    }

    @Composable
    private fun WordContent(
        context: Context,
        word: String,
        phonetic: String,
        definition: String,
        example: String,
        isCompact: Boolean,
        isDark: Boolean,
    ) {

        // Computed once and used by both layouts: when false, no speak button is drawn at all,
        // neither the round one nor the compact bar.
        val speakableWord = WidgetTtsManager.isSpeakableWord(word)

        Column(
            modifier = GlanceModifier.fillMaxSize(),
        ) {
            // Full layout: optional round speaker to the left, then the word at 18sp with no line
            // cap and the phonetic beneath it.
            if (!isCompact) {
                Row(
                    modifier = GlanceModifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    if (speakableWord) {
                        // The speak intent is built from the word at composition time, so the
                        // button always speaks the word the card currently shows.
                        Box(
                            modifier = GlanceModifier
                                .size(28.dp)
                                .background(if (isDark) Color(0xFF1E293B) else Color(0xFFEEF2FF))
                                .cornerRadius(14.dp)
                                .clickable(
                                    actionSendBroadcast(
                                        WidgetTtsReceiver.buildSpeakIntent(
                                            context,
                                            word
                                        )
                                    )
                                ),
                            contentAlignment = Alignment.Center,
                        ) {
                            Image(
                                provider = ImageProvider(R.drawable.ic_widget_volume),
                                contentDescription = "Speak vocabulary",
                                modifier = GlanceModifier.size(16.dp),
                                colorFilter = ColorFilter.tint(
                                    ColorProvider(if (isDark) Color(0xFFA5B4FC) else Color(0xFF3F51B5))
                                ),
                            )
                        }
                        // The 8dp gap exists only together with the button, so without a speakable
                        // word the text starts flush at the left.
                        Spacer(modifier = GlanceModifier.width(8.dp))
                    }
                    // Weighted so the text column fills whatever width is left after the 28dp
                    // button and its spacer.
                    Column(
                        modifier = GlanceModifier.defaultWeight(),
                    ) {
                        Text(
                            text = word,
                            style = TextStyle(
                                color = ColorProvider(if (isDark) Color.White else Color(0xFF2E3E5C)),
                                fontSize = 18.sp,
                                fontWeight = FontWeight.Bold,
                            ),
                        )
                        if (phonetic.isNotEmpty()) {
                            Text(
                                text = phonetic,
                                style = TextStyle(
                                    color = ColorProvider(if (isDark) Color(0xFF94A3B8) else Color(0xFF475569)),
                                    fontSize = 12.sp,
                                ),
                            )
                        }
                    }
                }
            } else {
                // Compact layout caps the word at two lines and the phonetic at one so the
                // definition and speak bar still fit.
                Text(
                    text = word,
                    style = TextStyle(
                        color = ColorProvider(if (isDark) Color.White else Color(0xFF2E3E5C)),
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                    ),
                    maxLines = 2,
                )
                if (phonetic.isNotEmpty()) {
                    Text(
                        text = phonetic,
                        style = TextStyle(
                            color = ColorProvider(if (isDark) Color(0xFF94A3B8) else Color(0xFF475569)),
                            fontSize = 11.sp,
                        ),
                        maxLines = 1,
                    )
                }
            }

            // Definition appears in both layouts, capped at three lines; its 4dp spacer is added
            // only when there is text, so an empty definition leaves no gap.
            if (definition.isNotEmpty()) {
                Spacer(modifier = GlanceModifier.height(4.dp))
                Text(
                    text = definition,
                    style = TextStyle(
                        color = ColorProvider(if (isDark) Color(0xFFE2E8F0) else Color(0xFF2E3E5C)),
                        fontSize = if (isCompact) 11.sp else 13.sp,
                        fontWeight = FontWeight.Medium,
                    ),
                    maxLines = 3,
                )
            }

            // The example is dropped entirely in compact mode; the speak bar takes its place
            // there.
            if (!isCompact) {
                if (example.isNotEmpty()) {
                    Spacer(modifier = GlanceModifier.height(4.dp))
                    Text(
                        text = example,
                        style = TextStyle(
                            color = ColorProvider(if (isDark) Color(0xFFE2E8F0) else Color(0xFF2E3E5C)),
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Medium,
                        ),
                        maxLines = 3,
                    )
                }
            } else if (speakableWord) {
                // In compact mode the speak button sits at the bottom as a full-width bar
                Spacer(modifier = GlanceModifier.defaultWeight())
                // Same broadcast as the round button in the full layout, but drawn as a 26dp-high
                // full-width bar with an 8dp radius instead of a circle.
                Box(
                    modifier = GlanceModifier
                        .fillMaxWidth()
                        .height(26.dp)
                        .background(if (isDark) Color(0xFF1E293B) else Color(0xFFEEF2FF))
                        .cornerRadius(8.dp)
                        .clickable(
                            actionSendBroadcast(
                                WidgetTtsReceiver.buildSpeakIntent(
                                    context,
                                    word
                                )
                            )
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    Image(
                        provider = ImageProvider(R.drawable.ic_widget_volume),
                        contentDescription = "Speak vocabulary",
                        modifier = GlanceModifier.size(15.dp),
                        colorFilter = ColorFilter.tint(
                            ColorProvider(if (isDark) Color(0xFFA5B4FC) else Color(0xFF3F51B5))
                        ),
                    )
                }
            }
        }
    }
}
