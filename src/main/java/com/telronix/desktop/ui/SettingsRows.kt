package com.telronix.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex

import com.telronix.i18n.Messages
import com.telronix.ui.components.SettingIconChip
import com.telronix.ui.components.SettingsSectionLabel
import com.telronix.ui.i18n.LocalStrings
import com.telronix.ui.icons.TmIcons
import com.telronix.ui.theme.Corner
import com.telronix.ui.theme.LocalDarkTheme
import com.telronix.ui.theme.Tone

// Keyboard focus rings for the settings rows: a ring shows for keyboard focus, not for the focus
// a mouse click brings.

/** The app's keyboard-focus tracker; null where none is provided. */
val LocalKeyboardFocus: ProvidableCompositionLocal<KeyboardFocus?> = staticCompositionLocalOf { null }

/**
 * Records mouse presses and key presses on [focus], so rings show only for keyboard navigation.
 */
fun Modifier.tracksKeyboardFocus(focus: KeyboardFocus): Modifier =
  pointerInput(focus) {
    awaitPointerEventScope {
      while (true) {
        // The Initial pass sees a press before any child handles it, and nothing is consumed, so a
        // click on a button inside the tracked area still counts as a mouse press.
        val event = awaitPointerEvent(PointerEventPass.Initial)
        if (event.type == PointerEventType.Press) {
          focus.keyboard = false
          // keyboardFocused compares this timestamp with the moment focus arrives, to tell click
          // focus from keyboard focus.
          focus.lastPressNanos = System.nanoTime()
        }
      }
    }
  }
    .onPreviewKeyEvent {
      // Any key down switches to keyboard mode. Returning false leaves the event unconsumed, so
      // focus traversal and the controls still receive it.
      if (it.type == KeyEventType.KeyDown) focus.keyboard = true
      false
    }

/**
 * Whether [interactions] has keyboard focus. Focus gained within [CLICK_FOCUS_NANOS] of a mouse
 * press counts as a click; without a [LocalKeyboardFocus] tracker any focus counts.
 */
@Composable
fun keyboardFocused(interactions: InteractionSource): Boolean {
  val focused by interactions.collectIsFocusedAsState()
  val focus = LocalKeyboardFocus.current ?: return focused
  // This effect re-runs each time focus changes. Focus that arrives more than CLICK_FOCUS_NANOS
  // after the last press came from somewhere other than that press. For example, a press at t and
  // focus at t + 100 ms stays click focus, because 100,000,000 is below 300,000,000.
  LaunchedEffect(focused) {
    if (focused && System.nanoTime() - focus.lastPressNanos > CLICK_FOCUS_NANOS) {
      focus.keyboard = true
    }
  }
  // Focus alone is not enough: the ring needs keyboard mode too, so focus after a mouse click
  // shows no ring.
  return focused && focus.keyboard
}

/** How soon after a mouse press a focus change still counts as caused by that press. */
private const val CLICK_FOCUS_NANOS = 300_000_000L

/**
 * Draws the accent ring around [shape] while [interactions] has keyboard focus, raised above
 * neighbouring content.
 */
@Composable
fun Modifier.keyboardRing(interactions: InteractionSource, shape: Shape): Modifier =
  if (keyboardFocused(interactions)) {
    // zIndex comes first so the ring draws over neighbouring rows, which would otherwise paint
    // across its outer edge.
    zIndex(1f).border(RING, Tone.accent, shape)
  } else {
    this
  }

/** Section label above a run of rows. */
@Composable
fun Group(title: String) {
  SettingsSectionLabel(
    title,
    Modifier.layoutId(SettingsPart.Label)
      .padding(start = SETTING_INSET, top = 16.dp, end = SETTING_INSET),
  )
}

/**
 * One settings row: optional icon chip, title and detail, trailing [control]. With [onClick] the
 * whole row is the click target; pass [toggled] to make it a switch-role toggle. [expandedContent]
 * is laid out after the row, in the same column.
 */
@Composable
fun Setting(
  title: String,
  detail: String,
  titleColor: Color = Color.Unspecified,
  modifier: Modifier = Modifier,
  icon: ImageVector? = null,
  iconTint: Color = Tone.accent,
  onClick: (() -> Unit)? = null,
  toggled: Boolean? = null,
  selected: Boolean = false,
  expandedContent: (@Composable () -> Unit)? = null,
  control: @Composable () -> Unit = {},
) {
  val interactions = remember { MutableInteractionSource() }
  val rowShape = RoundedCornerShape(Corner.medium)
  // A toggled row is one switch target; any other clickable row acts as a button.
  val interaction: Modifier =
    when {
      // A row without onClick gets no click handling and no focus target, and it gets no fill
      // unless it is selected.
      onClick == null -> Modifier
      toggled != null ->
        Modifier.toggleable(
          value = toggled,
          interactionSource = interactions,
          indication = null, // rowStates paints the hover and press fill
          role = Role.Switch,
          onValueChange = { onClick() },
        )
      else ->
        Modifier.clickable(
          interactionSource = interactions,
          indication = null,
          role = Role.Button,
          onClick = onClick,
        )
    }
  // Hover, press, selection and keyboard-focus fill, only on clickable or selected rows.
  val fill: Modifier = if (onClick == null && !selected) Modifier else Modifier.rowStates(interactions, rowShape, selected)
  // Order matters here. The outer padding leaves a ROW_GAP margin, clip rounds everything after
  // it, and fill and interaction sit inside the clip, so hover, press and ring stay rounded. The
  // inner horizontal padding is SETTING_INSET - ROW_GAP (16 - 4 = 12 dp), so content lines up 16
  // dp from the edge like the Group labels.
  Box(
    Modifier.layoutId(SettingsPart.Row)
      .then(modifier)
      .fillMaxWidth()
      .padding(ROW_GAP) // so each row's fill sits rounded off its neighbours
      .clip(rowShape)
      .then(fill)
      .then(interaction)
      .then(if (selected) Modifier.semantics { this.selected = true } else Modifier)
      .heightIn(min = 48.dp) // minimum row height
      .padding(horizontal = SETTING_INSET - ROW_GAP, vertical = 6.dp),
    contentAlignment = Alignment.CenterStart,
  ) {
    Row(verticalAlignment = Alignment.CenterVertically) {
      if (icon != null) {
        SettingIconChip(icon = icon, tone = iconTint)
        Spacer(Modifier.width(16.dp))
      }
      WordsAndControl(
        title = title,
        detail = detail,
        titleColor = if (titleColor != Color.Unspecified) titleColor else if (selected) Tone.accent else Tone.text,
        control = control,
      )
    }
  }
  expandedContent?.invoke()
}

/** The row's interaction fill, plus the focus ring while keyboard-focused. */
@Composable
private fun Modifier.rowStates(interactions: MutableInteractionSource, shape: Shape, selected: Boolean): Modifier {
  val hovered by interactions.collectIsHoveredAsState()
  val pressed by interactions.collectIsPressedAsState()
  val focused = keyboardFocused(interactions)
  // One background owns the final fill; a selected row deepens its accent tint on hover and press.
  val fill =
    when {
      // A selected row keeps its accent tint and deepens it: 0.12 at rest, 0.16 on hover, 0.20 on
      // press.
      selected ->
        Tone.accent.copy(
          alpha =
            when {
              pressed -> 0.20f
              hovered -> 0.16f
              else -> 0.12f
            }
        )
      // The pressed tint outranks hover.
      pressed -> Tone.text.copy(alpha = 0.10f)
      // Keyboard focus shares the hover tint, and rowStates adds the ring below.
      hovered || focused -> Tone.text.copy(alpha = 0.06f)
      else -> Color.Transparent
    }
  // The border is added after the background so the ring paints over the fill.
  return background(fill, shape)
    .then(
      if (focused) {
        Modifier.border(RING, Tone.accent, shape)
      } else {
        Modifier
      }
    )
}

/** Title and detail on the start side, the control boxed at the end. */
@Composable
private fun WordsAndControl(title: String, detail: String, titleColor: Color, control: @Composable () -> Unit) {
  // The measure policy depends on this child order: index 0 is the words column and index 1 is the
  // control.
  Layout(
    // Stacks the control under the words when they would get less than half the row.
    measurePolicy = WordsAndControlMeasurePolicy,
    content = {
      Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(title, color = titleColor, style = MaterialTheme.typography.bodyLarge)
        // An empty detail adds no second line, so the row shrinks to the title alone.
        if (detail.isNotEmpty()) {
          Text(detail, color = Tone.muted, style = MaterialTheme.typography.bodySmall)
        }
      }
      // A control may be several pieces (a stepper's minus, value and plus) side by side.
      Row(verticalAlignment = Alignment.CenterVertically) { control() }
    },
  )
}

/**
 * A clickable row with [value] and an [end] marker on its tail; a disabled row takes no clicks.
 */
@Composable
fun Action(
  title: String,
  detail: String,
  icon: ImageVector,
  modifier: Modifier = Modifier,
  titleColor: Color = Color.Unspecified,
  iconTint: Color = Tone.accent,
  value: String? = null,
  end: RowEnd = RowEnd.Chevron,
  enabled: Boolean = true,
  onClick: () -> Unit,
) = Setting(title, detail, titleColor, modifier, icon = icon, iconTint = iconTint, onClick = if (enabled) onClick else null) { RowTail(value, end) }

/** [value] then [end] on the tail of an action row. */
@Composable
fun RowTail(value: String?, end: RowEnd) {
  Row(verticalAlignment = Alignment.CenterVertically) {
    if (value != null) {
      Text(
        value,
        color = Tone.muted,
        style = MaterialTheme.typography.bodyMedium,
        maxLines = 1,
      )
      // The spacer appears only when an end marker follows the value.
      if (end != RowEnd.None) Spacer(Modifier.width(8.dp))
    }
    when (end) {
      RowEnd.None -> Unit
      RowEnd.Chevron -> Icon(TmIcons.chevronRight, null, Modifier.size(20.dp), tint = Tone.muted)
      RowEnd.External -> Icon(TmIcons.openExternal, null, Modifier.size(18.dp), tint = Tone.muted)
    }
  }
}

/** A labelled switch row; the whole row toggles, the switch itself takes no clicks. */
@Composable
fun Toggle(title: String, detail: String, checked: Boolean, modifier: Modifier = Modifier, icon: ImageVector? = null, onChange: (Boolean) -> Unit) =
  Setting(title, detail, modifier = modifier, icon = icon, onClick = { onChange(!checked) }, toggled = checked) {
    // A null onCheckedChange makes the switch take no clicks, so the toggleable row is the only
    // target and one click never toggles twice.
    Switch(checked = checked, onCheckedChange = null)
  }

/** A segmented single-choice control over a small closed set of [choices]. */
@Composable
fun <T> Segments(choices: List<T>, selected: T, label: @Composable (T) -> String, onPick: (T) -> Unit) {
  SingleChoiceSegmentedButtonRow {
    choices.forEachIndexed { index, choice ->
      val interactions = remember { MutableInteractionSource() }
      // The shape depends on index and count, so only the first and last segments get rounded
      // outer ends.
      val segmentShape = SegmentedButtonDefaults.itemShape(index, choices.size)
      SegmentedButton(
        selected = selected == choice,
        onClick = { onPick(choice) },
        shape = segmentShape,
        modifier = Modifier.keyboardRing(interactions, segmentShape),
        interactionSource = interactions,
        label = { Text(label(choice)) },
      )
    }
  }
}

/**
 * A less/current/more counter. [value] is the formatted current step, or null to show only the
 * arrows; [canLess] and [canMore] enable each arrow.
 */
@Composable
fun Stepper(
  onLess: () -> Unit,
  onMore: () -> Unit,
  value: String? = null,
  canLess: Boolean = true,
  canMore: Boolean = true,
) {
  val s: Messages = LocalStrings.current
  Row(verticalAlignment = Alignment.CenterVertically) {
    RingIconButton(TmIcons.remove, s.commonLess, canLess, onLess)
    if (value != null) {
      Text(
        value,
        modifier = Modifier.widthIn(min = 48.dp),
        color = Tone.text,
        style = MaterialTheme.typography.bodyMedium,
        textAlign = TextAlign.Center,
        maxLines = 1,
      )
    }
    RingIconButton(TmIcons.add, s.commonMore, canMore, onMore)
  }
}

/** A Stepper arrow with the keyboard ring and a tooltip showing [description]. */
@Composable
private fun RingIconButton(icon: ImageVector, description: String, enabled: Boolean, onClick: () -> Unit) {
  val interactions = remember { MutableInteractionSource() }
  BarTooltip(description, null) {
    IconButton(
      onClick = onClick,
      modifier = Modifier.keyboardRing(interactions, CircleShape),
      enabled = enabled,
      interactionSource = interactions,
    ) { Icon(icon, description) }
  }
}

/** A labelled button in a row's control slot. */
@Composable
fun RowButton(label: String, enabled: Boolean = true, color: Color = Color.Unspecified, onClick: () -> Unit) {
  val interactions = remember { MutableInteractionSource() }
  val buttonShape = ButtonDefaults.outlinedShape
  OutlinedButton(
    onClick = onClick,
    modifier = Modifier.keyboardRing(interactions, buttonShape),
    enabled = enabled,
    interactionSource = interactions,
  ) { Text(label, color = color) }
}

/** The side inset of rows and labels, and the default divider indent. */
val SETTING_INSET = 16.dp

/**
 * This is the margin around each row's fill inside its card. Setting subtracts it from
 * SETTING_INSET so content keeps the full inset.
 */
private val ROW_GAP = 4.dp

/**
 * This is the ring width, shared by keyboardRing and the row fill.
 */
private val RING = 2.dp

/**
 * Lays out Group labels and Setting rows, painting each run of adjacent rows as one rounded card
 * with dividers indented by [dividerStart].
 */
@Composable
fun SettingsColumn(modifier: Modifier = Modifier, dividerStart: Dp = SETTING_INSET, content: @Composable () -> Unit) {
  // The measure pass records each run of rows; drawBehind paints them.
  var cards by remember { mutableStateOf<List<SettingsCard>>(emptyList()) }
  val fill = Tone.surface
  val line = Tone.outline
  val drawCardOutline = !LocalDarkTheme.current
  val background =
    remember(dividerStart, fill, line, drawCardOutline) {
      Modifier.drawBehind {
        val shape = CornerRadius(Corner.large.toPx())
        // Only the light theme outlines each card; the dark fill stands out on its own.
        val stroke = 1.dp.toPx()
        val indent = dividerStart.toPx()
        // Card extents are in the column's coordinates.
        val rightToLeft = layoutDirection == LayoutDirection.Rtl
        cards.forEach { card ->
          val origin = Offset(0f, card.top.toFloat())
          val size = Size(this.size.width, (card.bottom - card.top).toFloat())
          drawRoundRect(cornerRadius = shape, topLeft = origin, size = size, color = fill)
          card.dividers.forEach { y ->
            val divider = y.toFloat()
            // In right-to-left layouts the indent moves to the right end. For example, with width
            // 360 and indent 16, the divider runs 16..360 in LTR and 0..344 in RTL.
            val startX = if (rightToLeft) 0f else indent
            val endX = if (rightToLeft) this.size.width - indent else this.size.width
            drawLine(color = line, start = Offset(startX, divider), end = Offset(endX, divider), strokeWidth = stroke)
          }
          if (drawCardOutline) {
            // Inset by half the stroke so the outline stays inside the plate.
            drawRoundRect(
              cornerRadius = shape,
              topLeft = origin + Offset(stroke / 2, stroke / 2),
              size = Size(size.width - stroke, size.height - stroke),
              style = Stroke(stroke),
              color = line,
            )
          }
        }
      }
    }
  val layout =
    remember {
      MeasurePolicy { measurables, constraints ->
            val width = constraints.maxWidth
            val placeables = measurables.map { it.measure(Constraints(maxWidth = width)) }
            // A child without a SettingsPart id reads as null and is treated like a label: it
            // breaks the card and is spaced by gap.
            val parts = measurables.map { it.layoutId as? SettingsPart }
            val gap = 8.dp.roundToPx()
            val labelGap = 16.dp.roundToPx()
            val tops = IntArray(placeables.size)
            val runs = ArrayList<SettingsCard>()
            var y = 0
            var runTop = -1
            var runDividers = ArrayList<Int>()

            fun closeRun(bottom: Int) {
              // Closing when no run is open records nothing.
              if (runTop >= 0) runs.add(SettingsCard(runTop, bottom, runDividers))
              runTop = -1
              // Each run gets a fresh list so a recorded card keeps its own dividers.
              runDividers = ArrayList()
            }
            placeables.forEachIndexed { index, placeable ->
              val part = parts[index]
              val prev = parts.getOrNull(index - 1)
              // Adjacent rows pack flush; a label sits labelGap below its predecessor, anything else gap.
              if (index > 0) {
                // Consider Label, Row, Row, Label. The first Row sits 8 dp below the label, the
                // second Row is flush with the first, and the next Label sits 16 dp below.
                y +=
                  when {
                    part == SettingsPart.Row && prev == SettingsPart.Row -> 0
                    part == SettingsPart.Label -> labelGap
                    else -> gap
                  }
              }
              if (part == SettingsPart.Row) {
                // The first row of a run sets the card top, and each later row adds a divider at
                // its own top edge.
                if (runTop < 0) {
                  runTop = y
                } else {
                  runDividers.add(y)
                }
              } else if (index > 0) {
                // Anything but a row ends the current card at the previous child's bottom.
                closeRun(tops[index - 1] + placeables[index - 1].height)
              }
              tops[index] = y
              y += placeable.height
            }
            // The last run ends at the last child's bottom, since no gap follows it.
            closeRun(y)
            // Writing only on a change keeps an unchanged layout from invalidating drawing on
            // every measure.
            if (cards != runs) cards = runs
            layout(width, y) { placeables.forEachIndexed { index, placeable -> placeable.placeRelative(0, tops[index]) } }
          }
    }
  Layout(
    content = content,
    modifier = modifier.then(background),
    measurePolicy = layout,
  )
}
