/*
 * Renders a home-screen widget showing a user name, a day count, a study time, an overall band and
 * four skill bands, all read from the key-value state kept by the home_widget state definition.
 * provideGlance opens the content, and GlanceContent then reads every preference and fills in
 * defaults. It also settles dark or light mode and picks a layout from the measured width:
 * SmallWidgetContent below 240dp, MediumWidgetContent otherwise. Both layouts pass plain strings
 * and colors down to the per-skill helpers SkillScoreItem and MiniSkillChip, which hold no state
 * of their own. A tap anywhere on either layout starts DashboardLaunchAction.
 */
package com.lt.ieltspracticetest

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import androidx.annotation.DrawableRes
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.ColorFilter
import androidx.glance.GlanceComposable
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.LocalSize
import androidx.glance.action.actionStartActivity
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.provideContent
import androidx.glance.background
import androidx.glance.currentState
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxHeight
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

/**
 * What it draws depends only on the preferences in its Glance state and on its own size; the class
 * keeps no fields beyond the two overrides below.
 */
class DashBoardWidget : GlanceAppWidget() {

    /**
     * Exact makes Glance compose for the widget's actual size, so LocalSize.current in
     * GlanceContent reports the real width that drives the small/medium switch; with
     * SizeMode.Single the 240dp test would only ever see one fixed size.
     */
    override val sizeMode: SizeMode = SizeMode.Exact

    /**
     * Each access builds a new HomeWidgetGlanceStateDefinition; the type requested from
     * currentState in provideGlance has to match the state this definition produces.
     */
    override val stateDefinition: GlanceStateDefinition<*>?
        get() = HomeWidgetGlanceStateDefinition()

    /**
     * provideContent keeps the composition alive for the widget session, and the lambda reads
     * currentState on each composition, so preference values stored before an update are picked up
     * on the next recomposition.
     */
    @SuppressLint("RestrictedApi")
    override suspend fun provideGlance(context: Context, id: GlanceId) {
        provideContent {
            GlanceContent(context, currentState<HomeWidgetGlanceState>())
        }
    }

    /**
     * Turns raw preferences into display values and chooses a layout, so neither layout ever sees
     * a null. For example, with no saved data it renders name "IELTS Practice", 0 days, "0m" and
     * "--" for all five bands.
     */
    @SuppressLint("RestrictedApi")
    @Composable
    @GlanceComposable
    private fun GlanceContent(context: Context, state: HomeWidgetGlanceState) {
        val size = LocalSize.current
        // A widget exactly 240dp wide counts as medium; 239dp counts as small.
        val isSmall = size.width < 240.dp

        // The theme key is matched case-insensitively, so "Dark" counts as dark. Any other string,
        // including "system", and a missing value all follow the night flag in the device uiMode.
        val prefs = state.preferences

        // Falls back both when the key is absent (the default argument) and when a blank string is
        // stored (takeIf). For example, "  " becomes "IELTS Practice"; the trailing elvis also
        // covers a null return.
        val userName     = prefs.getString("db_user_name", "IELTS Practice")
            ?.takeIf { it.isNotBlank() } ?: "IELTS Practice"
        // An explicit "dark" or "light" choice overrides the system night mode
        val isDarkMode   = prefs.getString("widget_theme_mode", "system")
            ?.let { mode ->
                when (mode.lowercase()) {
                    "dark" -> true
                    "light" -> false
                    else -> (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
                            Configuration.UI_MODE_NIGHT_YES
                }
            } ?: ((context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
                    Configuration.UI_MODE_NIGHT_YES)

        // Read as an integer and shown as a number in both layouts: 12 renders as "12 Days 🔥" in
        // medium and "12d 🔥" in small.
        val studyDays    = prefs.getInt("db_study_days", 0)
        // Already formatted by whoever writes the preference; only the medium layout shows it.
        val studyTime    = prefs.getString("db_study_time", "0m") ?: "0m"

        // Bands stay strings rather than numbers so "--" can stand for no score. They are
        // displayed exactly as stored, with no parsing or rounding.
        val overallBand  = prefs.getString("db_overall_band", "--") ?: "--"
        val listening    = prefs.getString("db_listening_band", "--") ?: "--"
        val reading      = prefs.getString("db_reading_band", "--") ?: "--"
        val writing      = prefs.getString("db_writing_band", "--") ?: "--"
        val speaking     = prefs.getString("db_speaking_band", "--") ?: "--"

        // The small layout takes every value except studyTime.
        if (isSmall) {
            SmallWidgetContent(
                userName     = userName,
                studyDays    = studyDays,
                overallBand  = overallBand,
                listening    = listening,
                reading      = reading,
                writing      = writing,
                speaking     = speaking,
                isDarkMode   = isDarkMode
            )
        } else {
            MediumWidgetContent(
                userName     = userName,
                studyDays    = studyDays,
                studyTime    = studyTime,
                overallBand  = overallBand,
                listening    = listening,
                reading      = reading,
                writing      = writing,
                speaking     = speaking,
                isDarkMode   = isDarkMode
            )
        }
    }

    // ── Medium Widget Content (≥ 240dp width) ─────────────────────────────────

    @SuppressLint("RestrictedApi")
    @Composable
    private fun MediumWidgetContent(
        userName:    String,
        studyDays:   Int,
        studyTime:   String,
        overallBand: String,
        listening:   String,
        reading:     String,
        writing:     String,
        speaking:    String,
        isDarkMode:  Boolean
    ) {
        // Colors are chosen per call from isDarkMode instead of from a theme, so this pair and the
        // identical pair in SmallWidgetContent have to be kept in step by hand.
        val bgColor = if (isDarkMode) Color(0xFF0A0E17) else Color(0xFFF6F9FC)

        // The click action sits on the outermost column and no child has its own, so a tap
        // anywhere in the widget starts DashboardLaunchAction.
        Column(
            modifier = GlanceModifier
                .fillMaxSize()
                .background(bgColor)
                .cornerRadius(16.dp)
                .padding(11.dp)
                .clickable(actionStartActivity<DashboardLaunchAction>()),
            verticalAlignment = Alignment.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Header row: name, study days and study time chips
            Row(
                modifier = GlanceModifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The name is upper-cased for display only. No maxLines is set, so a long name
                // shares the row width with the two chips to its right.
                Box(
                    modifier = GlanceModifier
                        .background(if (isDarkMode) Color(0xFF141923) else Color(0xFFEEF2FF))
                        .cornerRadius(8.dp)
                        .padding(horizontal = 8.dp, vertical = 3.dp)
                ) {
                    Text(
                        text = "👤 ${userName.uppercase()}",
                        style = TextStyle(
                            color = ColorProvider(if (isDarkMode) Color(0xFFA5B4FC) else Color(0xFF4338CA)),
                            fontSize = 9.sp,
                            fontWeight = FontWeight.Bold
                        )
                    )
                }
                // This weighted spacer takes all leftover width, pushing the days and time chips
                // to the right edge.
                Spacer(modifier = GlanceModifier.defaultWeight())
                Box(
                    modifier = GlanceModifier
                        .background(if (isDarkMode) Color(0xFF241407) else Color(0xFFFFFBEB))
                        .cornerRadius(8.dp)
                        .padding(horizontal = 7.dp, vertical = 3.dp)
                ) {
                    // The count is printed as-is, so 1 shows as "1 Days 🔥".
                    Text(
                        text = "$studyDays Days 🔥",
                        style = TextStyle(
                            color = ColorProvider(if (isDarkMode) Color(0xFFFBBF24) else Color(0xFFB45309)),
                            fontSize = 9.sp,
                            fontWeight = FontWeight.Bold
                        )
                    )
                }
                Spacer(modifier = GlanceModifier.width(6.dp))
                Box(
                    modifier = GlanceModifier
                        .background(if (isDarkMode) Color(0xFF141923) else Color(0xFFF1F5F9))
                        .cornerRadius(8.dp)
                        .padding(horizontal = 7.dp, vertical = 3.dp)
                ) {
                    Text(
                        text = "$studyTime ⏱️",
                        style = TextStyle(
                            color = ColorProvider(if (isDarkMode) Color(0xFFCBD5E1) else Color(0xFF475569)),
                            fontSize = 9.sp,
                            fontWeight = FontWeight.Medium
                        )
                    )
                }
            }

            // The body row that follows carries defaultWeight, so it fills all column height left
            // under the header and this gap.
            Spacer(modifier = GlanceModifier.height(8.dp))

            // Body row: overall band panel and skill score grid
            Row(
                modifier = GlanceModifier.fillMaxWidth().defaultWeight(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The overall panel and the skill grid both use defaultWeight, so they split the
                // body width equally after the 8dp spacer. fillMaxHeight makes the panel match the
                // body row's height.
                Box(
                    modifier = GlanceModifier
                        .defaultWeight()
                        .fillMaxHeight()
                        .background(if (isDarkMode) Color(0xFF0D111A) else Color(0xFF1E1B4B))
                        .cornerRadius(14.dp)
                ) {
                    // Box draws its children in order, so this glyph sits behind the OVERALL
                    // column that follows it.
                    Box(
                        modifier = GlanceModifier.fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = "✦",
                            style = TextStyle(
                                color = ColorProvider(Color(0x14FFFFFF)),
                                fontSize = 64.sp
                            )
                        )
                    }
                    // Centered both ways over the glyph, so the label and band stay in the middle
                    // of the panel whatever its size.
                    Column(
                        modifier = GlanceModifier.fillMaxSize().padding(horizontal = 6.dp, vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Box(
                            modifier = GlanceModifier
                                .background(Color(0x28FFFFFF))
                                .cornerRadius(6.dp)
                                .padding(horizontal = 7.dp, vertical = 2.dp)
                        ) {
                            Text(
                                text = "OVERALL",
                                style = TextStyle(
                                    color = ColorProvider(Color.White),
                                    fontSize = 8.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            )
                        }
                        Spacer(modifier = GlanceModifier.height(2.dp))
                        // Shown at 42sp whatever the string's length, so "--" and a band string
                        // share the same style.
                        Text(
                            text = overallBand,
                            style = TextStyle(
                                color = ColorProvider(Color.White),
                                fontSize = 42.sp,
                                fontWeight = FontWeight.Bold
                            )
                        )
                    }
                }

                Spacer(modifier = GlanceModifier.width(8.dp))

                // Two weighted rows split the grid height equally, and two weighted items per row
                // split each row's width. This gives a 2x2 grid with listening and reading on top,
                // writing and speaking below.
                Column(
                    modifier = GlanceModifier.defaultWeight().fillMaxHeight(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Row(modifier = GlanceModifier.fillMaxWidth().defaultWeight()) {
                        SkillScoreItem(
                            R.drawable.ic_skill_listening, Color(0xFF0284C7), listening, Color(0xFFE0F2FE),
                            isDarkMode, GlanceModifier.defaultWeight()
                        )
                        Spacer(modifier = GlanceModifier.width(6.dp))
                        SkillScoreItem(
                            R.drawable.ic_skill_reading, Color(0xFF059669), reading, Color(0xFFDCFCE7),
                            isDarkMode, GlanceModifier.defaultWeight()
                        )
                    }
                    Spacer(modifier = GlanceModifier.height(6.dp))
                    Row(modifier = GlanceModifier.fillMaxWidth().defaultWeight()) {
                        SkillScoreItem(
                            R.drawable.ic_skill_writing, Color(0xFFD97706), writing, Color(0xFFFEF3C7),
                            isDarkMode, GlanceModifier.defaultWeight()
                        )
                        Spacer(modifier = GlanceModifier.width(6.dp))
                        SkillScoreItem(
                            R.drawable.ic_skill_speaking, Color(0xFF7C3AED), speaking, Color(0xFFEDE9FE),
                            isDarkMode, GlanceModifier.defaultWeight()
                        )
                    }
                }
            }
        }
    }

    /**
     * The caller's modifier is applied first so its defaultWeight is kept, and fillMaxHeight then
     * stretches the tile to the weighted row's height. In dark mode iconBg is ignored in favor of
     * one fixed dark square, while iconColor tints the icon in both modes.
     */
    @SuppressLint("RestrictedApi")
    @Composable
    @GlanceComposable
    private fun SkillScoreItem(
        @DrawableRes iconRes: Int,
        iconColor:  Color,
        value:      String,
        iconBg:     Color,
        isDarkMode: Boolean,
        modifier:   GlanceModifier = GlanceModifier
    ) {
        Row(
            modifier = modifier
                .fillMaxHeight()
                .background(if (isDarkMode) Color(0xFF141923) else Color.White)
                .cornerRadius(12.dp)
                .padding(horizontal = 6.dp, vertical = 4.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = GlanceModifier
                    .background(if (isDarkMode) Color(0xFF020408) else iconBg)
                    .cornerRadius(6.dp)
                    .padding(4.dp)
            ) {
                // A null contentDescription marks the icon as decorative; the score text beside it
                // carries the value.
                Image(
                    provider = ImageProvider(iconRes),
                    contentDescription = null,
                    modifier = GlanceModifier.size(16.dp),
                    colorFilter = ColorFilter.tint(ColorProvider(iconColor))
                )
            }
            // Icon and value sit side by side here, while MiniSkillChip stacks them vertically to
            // fit the narrower small layout.
            Spacer(modifier = GlanceModifier.width(6.dp))
            Text(
                text = value,
                style = TextStyle(
                    color = ColorProvider(if (isDarkMode) Color.White else Color(0xFF0F172A)),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold
                )
            )
        }
    }

    // ── Small Widget Content (< 240dp width) ──────────────────────────────────

    @SuppressLint("RestrictedApi")
    @Composable
    private fun SmallWidgetContent(
        userName:    String,
        studyDays:   Int,
        overallBand: String,
        listening:   String,
        reading:     String,
        writing:     String,
        speaking:    String,
        isDarkMode:  Boolean
    ) {
        // Same background pair as the medium layout.
        val bgColor = if (isDarkMode) Color(0xFF0A0E17) else Color(0xFFF6F9FC)

        // Padding is 9dp instead of 11dp, and the whole-widget click target is the same as in the
        // medium layout.
        Column(
            modifier = GlanceModifier
                .fillMaxSize()
                .background(bgColor)
                .cornerRadius(16.dp)
                .padding(9.dp)
                .clickable(actionStartActivity<DashboardLaunchAction>()),
            verticalAlignment = Alignment.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Header row: name + days
            Row(
                modifier = GlanceModifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Smaller radius, padding and 8sp text than the medium name chip, but the same
                // colors and upper-casing.
                Box(
                    modifier = GlanceModifier
                        .background(if (isDarkMode) Color(0xFF141923) else Color(0xFFEEF2FF))
                        .cornerRadius(6.dp)
                        .padding(horizontal = 6.dp, vertical = 2.dp)
                ) {
                    Text(
                        text = "👤 ${userName.uppercase()}",
                        style = TextStyle(
                            color = ColorProvider(if (isDarkMode) Color(0xFFA5B4FC) else Color(0xFF4338CA)),
                            fontSize = 8.sp,
                            fontWeight = FontWeight.Bold
                        )
                    )
                }
                Spacer(modifier = GlanceModifier.defaultWeight())
                Box(
                    modifier = GlanceModifier
                        .background(if (isDarkMode) Color(0xFF241407) else Color(0xFFFFFBEB))
                        .cornerRadius(6.dp)
                        .padding(horizontal = 5.dp, vertical = 2.dp)
                ) {
                    // Compact count; for example, 5 becomes "5d 🔥". The study time chip has no
                    // place in this layout.
                    Text(
                        text = "${studyDays}d 🔥",
                        style = TextStyle(
                            color = ColorProvider(if (isDarkMode) Color(0xFFFBBF24) else Color(0xFFB45309)),
                            fontSize = 8.sp,
                            fontWeight = FontWeight.Bold
                        )
                    )
                }
            }

            // The overall panel below is the column's only weighted child, so it takes whatever
            // height the header, the two 6dp gaps and the chip row leave.
            Spacer(modifier = GlanceModifier.height(6.dp))

            // Overall band panel
            Box(
                modifier = GlanceModifier
                    .fillMaxWidth()
                    .defaultWeight()
                    .background(if (isDarkMode) Color(0xFF0D111A) else Color(0xFF1E1B4B))
                    .cornerRadius(10.dp)
            ) {
                // Drawn first, so the glyph lies behind the label and band; it is 48sp here
                // against 64sp in the medium panel.
                Box(
                    modifier = GlanceModifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "✦",
                        style = TextStyle(
                            color = ColorProvider(Color(0x14FFFFFF)),
                            fontSize = 48.sp
                        )
                    )
                }
                // Only vertical padding is applied, so a wide band string can use the panel's full
                // width.
                Column(
                    modifier = GlanceModifier.fillMaxSize().padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // A plain label here, unlike the boxed OVERALL badge in the medium panel.
                    Text(
                        text = "OVERALL",
                        style = TextStyle(
                            color = ColorProvider(Color(0xFFA5B4FC)),
                            fontSize = 7.sp,
                            fontWeight = FontWeight.Bold
                        )
                    )
                    Spacer(modifier = GlanceModifier.height(1.dp))
                    Text(
                        text = overallBand,
                        style = TextStyle(
                            color = ColorProvider(Color.White),
                            fontSize = 32.sp,
                            fontWeight = FontWeight.Bold
                        )
                    )
                }
            }

            Spacer(modifier = GlanceModifier.height(6.dp))

            // Skill chips row
            Row(
                modifier = GlanceModifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Four chips with equal weight share the row width after three 4dp gaps. The row
                // itself has no weight, so its height comes from the chips' content.
                MiniSkillChip(
                    R.drawable.ic_skill_listening, Color(0xFF0284C7), listening, Color(0xFFF0F9FF),
                    isDarkMode, GlanceModifier.defaultWeight()
                )
                Spacer(modifier = GlanceModifier.width(4.dp))
                MiniSkillChip(
                    R.drawable.ic_skill_reading, Color(0xFF059669), reading, Color(0xFFF0FDF4),
                    isDarkMode, GlanceModifier.defaultWeight()
                )
                Spacer(modifier = GlanceModifier.width(4.dp))
                MiniSkillChip(
                    R.drawable.ic_skill_writing, Color(0xFFD97706), writing, Color(0xFFFFFBEB),
                    isDarkMode, GlanceModifier.defaultWeight()
                )
                Spacer(modifier = GlanceModifier.width(4.dp))
                MiniSkillChip(
                    R.drawable.ic_skill_speaking, Color(0xFF7C3AED), speaking, Color(0xFFFAF5FF),
                    isDarkMode, GlanceModifier.defaultWeight()
                )
            }
        }
    }

    /**
     * Stacks the icon over the value. As in SkillScoreItem, chipBg is replaced by one fixed dark
     * color in dark mode, and the caller's modifier comes first so the weight survives. Without
     * fillMaxHeight, the chip's height follows its content.
     */
    @SuppressLint("RestrictedApi")
    @Composable
    @GlanceComposable
    private fun MiniSkillChip(
        @DrawableRes iconRes: Int,
        iconColor:  Color,
        value:      String,
        chipBg:     Color,
        isDarkMode: Boolean,
        modifier:   GlanceModifier = GlanceModifier
    ) {
        Column(
            modifier = modifier
                .background(if (isDarkMode) Color(0xFF141923) else chipBg)
                .cornerRadius(8.dp)
                .padding(vertical = 5.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // At 14dp the icon is smaller than the 16dp one in SkillScoreItem, and it has no
            // framed square behind it; the chip's own background serves instead.
            Image(
                provider = ImageProvider(iconRes),
                contentDescription = null,
                modifier = GlanceModifier.size(14.dp),
                colorFilter = ColorFilter.tint(ColorProvider(iconColor))
            )
            Spacer(modifier = GlanceModifier.height(2.dp))
            // The value is printed verbatim at 12sp, so a missing band shows "--".
            Text(
                text = value,
                style = TextStyle(
                    color = ColorProvider(if (isDarkMode) Color.White else Color(0xFF0F172A)),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold
                )
            )
        }
    }
}
