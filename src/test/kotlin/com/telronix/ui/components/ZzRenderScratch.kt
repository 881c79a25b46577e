package com.telronix.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telronix.data.Accent
import com.telronix.data.AppTypeface
import com.telronix.data.ThemeChoice
import com.telronix.ui.icons.TmIcons
import com.telronix.ui.theme.*
import org.jetbrains.skia.EncodedImageFormat
import java.io.File
import kotlin.test.Test

class ZzRenderScratch {
    @Test
    fun render() {
        for (dark in listOf(true, false)) {
            val scene = ImageComposeScene(900, 700) {
                TelronixTheme(appearancePalette(if (dark) ThemeChoice.Dark else ThemeChoice.Light, dark, false, Accent.Blue, null, false), AppTypeface.Default) {
                    Surface(color = Tone.background) {
                        Box(Modifier.fillMaxSize()) {
                        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                            BrandLockup(BrandSize.Md, BrandLayout.Row)
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                FloatingRoundButton(TmIcons.arrowBack, {}, "Back")
                                FloatingBarIcon(TmIcons.search, "Search", {}, caption = "Search")
                                FloatingBarIcon(TmIcons.star, "Fav", {}, active = true, tint = Tone.accent, caption = "Fav")
                                ChooseChatsButton({})
                                SettingIconChip(TmIcons.theme)
                                EmptyArt(TmIcons.Warning, tint = Tone.danger)
                            }
                            ViewingSummary(3, 12, 4, {}, {}, {})
                            AccentSwatches(Accent.Teal, {}, 26.dp, null, {})
                            val sh = rememberShimmer()
                            SkeletonBox(sh, Modifier.size(200.dp, 40.dp))
                            PageFoot(false, "Couldn't load more", {}) {}
                            UpdateCard("Version 2 is out", "You have 1.28", listOf("Faster", "Prettier"), "Updates in place", Modifier.width(420.dp).floatingSurface(), progress = UpdateCardProgress.Part(0.4f)) { Button({}) { Text("Update now") } }
                            Text("Muted words", color = Tone.muted)
                        }
                        val st = rememberLazyListState(30)
                        LazyColumn(Modifier.width(200.dp).fillMaxHeight().align(androidx.compose.ui.Alignment.TopEnd), st) { items(200) { Text("Row $it", color = Tone.text) } }
                        ScrollToTop(st)
                        }
                    }
                }
            }
            scene.render()
            val img = scene.render(500_000_000)
            File("/tmp/theme-work/render-${if (dark) "dark" else "light"}.png").writeBytes(img.encodeToData(EncodedImageFormat.PNG)!!.bytes)
            scene.close()
        }
    }
}
