/*
 * Sets up the app's dark Material3 theme and a small kit of styled pieces: a caption, a divider,
 * filled and outlined pill buttons, a labelled text field, a checkbox glyph and a turning-square
 * loader. RcTheme must wrap the screen so its colors, shapes and typography reach Material
 * components below it. The other composables take their colors straight from Rc values, not from
 * the theme. Their fonts come from the two families declared first, built from bundled font
 * resources.
 */
package local.nexremote.viewer.ui

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Shapes
import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import local.nexremote.viewer.R

/**
 * Holds a single SemiBold face; in RcTheme only headlineSmall uses it.
 */
val Unbounded = FontFamily(
  Font(R.font.unbounded_semibold, FontWeight.SemiBold),
)
/**
 * Regular, Medium and SemiBold faces; every style in RcTheme except headlineSmall uses this
 * family, and so does RcField's text.
 */
val Golos = FontFamily(
  Font(R.font.golos_text_regular, FontWeight.Normal),
  Font(R.font.golos_text_medium, FontWeight.Medium),
  Font(R.font.golos_text_semibold, FontWeight.SemiBold),
)

/** Тёмная тема Material3 на цветах Rc, шрифты Golos и Unbounded. */
@Composable
fun RcTheme(content: @Composable () -> Unit) {
  // Maps a few color values onto many Material roles, so roles share colors; surfaceContainer and
  // surfaceContainerHigh both get Rc.raised, so they look the same. Only surfaceContainerHighest
  // uses a literal color, and roles not listed keep darkColorScheme defaults.
  val scheme = darkColorScheme(
    primary = Rc.accent, onPrimary = Rc.bg,
    primaryContainer = Rc.blue, onPrimaryContainer = Color.White,
    secondary = Rc.accent, onSecondary = Rc.bg,
    secondaryContainer = Rc.line2, onSecondaryContainer = Rc.ink,
    tertiary = Rc.ok, onTertiary = Rc.bg,
    background = Rc.bg, onBackground = Rc.ink,
    surface = Rc.bg, onSurface = Rc.ink, surfaceVariant = Rc.panel, onSurfaceVariant = Rc.muted,
    surfaceContainerLowest = Rc.bg, surfaceContainerLow = Rc.panel,
    surfaceContainer = Rc.raised, surfaceContainerHigh = Rc.raised,
    surfaceContainerHighest = Color(0xFF262A32),
    outline = Rc.line2, outlineVariant = Rc.line,
    error = Rc.bad, onError = Rc.bg,
  )
  // Все стили — Golos без трекинга; только headlineSmall набран Unbounded.
  val base = Typography()
  // headlineSmall is built new instead of copied from base, so it has only the fields set here
  // (18sp on a 24sp line). The other styles copy base and change only family and tracking, plus
  // weight for labelLarge and titleLarge, so sizes and line heights stay Material defaults.
  val type = Typography(
    headlineSmall = TextStyle(
      fontFamily = Unbounded, fontWeight = FontWeight.SemiBold,
      fontSize = 18.sp, lineHeight = 24.sp, letterSpacing = (-0.4).sp,
    ),
    bodyLarge = base.bodyLarge.copy(fontFamily = Golos, letterSpacing = 0.sp),
    bodyMedium = base.bodyMedium.copy(fontFamily = Golos, letterSpacing = 0.sp),
    bodySmall = base.bodySmall.copy(fontFamily = Golos, letterSpacing = 0.sp),
    labelLarge = base.labelLarge.copy(fontFamily = Golos, letterSpacing = 0.sp, fontWeight = FontWeight.SemiBold),
    titleLarge = base.titleLarge.copy(fontFamily = Golos, fontWeight = FontWeight.SemiBold, letterSpacing = 0.sp),
    titleMedium = base.titleMedium.copy(fontFamily = Golos, letterSpacing = 0.sp),
    titleSmall = base.titleSmall.copy(fontFamily = Golos, letterSpacing = 0.sp),
    labelMedium = base.labelMedium.copy(fontFamily = Golos, letterSpacing = 0.sp),
    labelSmall = base.labelSmall.copy(fontFamily = Golos, letterSpacing = 0.sp),
    displaySmall = base.displaySmall.copy(fontFamily = Golos, letterSpacing = 0.sp),
    displayLarge = base.displayLarge.copy(fontFamily = Golos, letterSpacing = 0.sp),
    displayMedium = base.displayMedium.copy(fontFamily = Golos, letterSpacing = 0.sp),
    headlineLarge = base.headlineLarge.copy(fontFamily = Golos, letterSpacing = 0.sp),
    headlineMedium = base.headlineMedium.copy(fontFamily = Golos, letterSpacing = 0.sp),
  )
  // Corner radii grow from 10dp (extraSmall) to 26dp (extraLarge); Material components pick their
  // shape from this set unless given one, as the buttons below are.
  MaterialTheme(
    colorScheme = scheme,
    shapes = Shapes(
      extraSmall = RoundedCornerShape(10.dp),
      small = RoundedCornerShape(12.dp),
      medium = RoundedCornerShape(16.dp),
      large = RoundedCornerShape(22.dp),
      extraLarge = RoundedCornerShape(26.dp),
    ),
    typography = type,
    content = content,
  )
}

/** Подпись: 13sp, по умолчанию цвет Rc.muted. */
@Composable
fun Caption(text: String, modifier: Modifier = Modifier, color: Color = Rc.muted) {
  // Only size, line height and color are fixed; font family and weight come from the surrounding
  // text style, so inside RcTheme this is Golos.
  Text(text, modifier = modifier, color = color, fontSize = 13.sp, lineHeight = 18.sp)
}

/** Горизонтальная линия толщиной 1dp. */
@Composable
fun Rule(color: Color = Rc.line) {
  // Fills the parent's width; a parent with no width bound gives no visible line.
  Box(Modifier.fillMaxWidth().height(1.dp).background(color))
}

/** Основная кнопка: круглая, залита градиентом Rc.field. */
@Composable
fun RcButton(text: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
  // The container color is transparent so the fill drawn by the background modifier shows through,
  // clipped to the same circle shape. The caller's modifier comes before the height and fill, so
  // padding the caller adds lies outside the filled area.
  Button(
    onClick = onClick,
    modifier = modifier.height(54.dp).background(Rc.field, CircleShape),
    shape = CircleShape,
    colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent, contentColor = Color.White),
  ) { Text(text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold) }
}

/**
 * Secondary pill button: 44dp tall, transparent with a 1dp Rc.line2 border, 20dp side padding and
 * Rc.ink text, lighter than RcButton.
 */
@Composable
fun RcGhostButton(text: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
  OutlinedButton(
    onClick = onClick,
    modifier = modifier.height(44.dp),
    shape = CircleShape,
    colors = ButtonDefaults.outlinedButtonColors(contentColor = Rc.ink),
    border = BorderStroke(1.dp, Rc.line2),
    contentPadding = PaddingValues(horizontal = 20.dp),
  ) { Text(text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold) }
}

/** Однострочное поле ввода, label сверху. big — крупный полужирный шрифт. */
@Composable
fun RcField(
  value: String,
  onValueChange: (String) -> Unit,
  label: String,
  modifier: Modifier = Modifier,
  placeholder: String = "",
  big: Boolean = false,
  singleLine: Boolean = true,
  keyboard: KeyboardType = KeyboardType.Text,
  transformation: VisualTransformation = VisualTransformation.None,
) {
  // Drives only the border color; each field keeps its own flag in composition, and it starts as
  // false.
  var focused by remember { mutableStateOf(false) }
  val shape = RoundedCornerShape(16.dp)
  // "tnum" turns on tabular figures, so each digit has the same width and typed numbers don't
  // shift. big gives 22sp SemiBold with 0.6sp tracking; otherwise it is 16sp Normal with none.
  val textStyle = TextStyle(
    color = Rc.ink,
    fontSize = if (big) 22.sp else 16.sp,
    fontWeight = if (big) FontWeight.SemiBold else FontWeight.Normal,
    fontFamily = Golos,
    fontFeatureSettings = "tnum",
    letterSpacing = if (big) 0.6.sp else 0.sp,
  )
  // The caller's modifier sizes the whole column, label and box together; the box then fills that
  // width.
  Column(modifier) {
    Caption(label)
    // Modifier order matters: the top 8dp padding sits outside the background, leaving a gap under
    // the label. The final padding sits inside the border, insetting the text 16dp sideways and
    // 14dp or 13dp vertically. Focus is read before drawing, so the border color follows it on the
    // next frame.
    BasicTextField(
      value = value,
      onValueChange = onValueChange,
      singleLine = singleLine,
      textStyle = textStyle,
      cursorBrush = SolidColor(Rc.accent),
      keyboardOptions = KeyboardOptions(keyboardType = keyboard),
      visualTransformation = transformation,
      modifier = Modifier
        .padding(top = 8.dp)
        .fillMaxWidth()
        .onFocusChanged { focused = it.isFocused }
        .background(Color(0x08FFFFFF), shape)
        .border(1.dp, if (focused) Rc.accent else Rc.line2, shape)
        .padding(horizontal = 16.dp, vertical = if (big) 14.dp else 13.dp),
      decorationBox = { inner ->
        Box {
          // The placeholder shows only while the value is empty and a placeholder was given. It
          // uses the field's own text style in Rc.line2 and is drawn before inner(), so typed text
          // and cursor lie over it at the same spot.
          if (value.isEmpty() && placeholder.isNotEmpty()) {
            Text(placeholder, style = textStyle.copy(color = Rc.line2), maxLines = 1)
          }
          inner()
        }
      },
    )
  }
}

/** Квадратный чекбокс со скруглением; отмеченный залит Rc.blue. */
@Composable
fun RcCheck(checked: Boolean, size: Dp = 22.dp) {
  // The 7dp corners stay fixed whatever size is passed, so bigger boxes look relatively squarer.
  val shape = RoundedCornerShape(7.dp)
  Box(
    modifier = Modifier
      .size(size)
      .background(if (checked) Rc.blue else Color.Transparent, shape)
      .border(1.dp, if (checked) Rc.blue else Rc.line2, shape),
  ) {
    // Unchecked draws only the bordered empty box. Checked draws the icon over the whole box with
    // 3dp padding, so the default 22dp box gives a 16dp check mark.
    if (checked) {
      Icon(
        Icons.Rounded.Check, contentDescription = null,
        tint = Color.White, modifier = Modifier.size(size).padding(3.dp),
      )
    }
  }
}

/** Индикатор ожидания: квадрат поворачивается на 180° и сжимается к середине цикла. */
@Composable
fun TurningSquare(size: Dp = 30.dp) {
  val t = rememberInfiniteTransition("turn")
  // turn runs from 0 to 1 over 1600ms on an eased curve that moves fast early and slows at the
  // end, then jumps back to 0 because of RepeatMode.Restart.
  val turn by t.animateFloat(
    0f, 1f,
    infiniteRepeatable(tween(1600, easing = CubicBezierEasing(0.2f, 0.7f, 0.2f, 1f)), RepeatMode.Restart),
    label = "turn",
  )
  // graphicsLayer comes before background, so rotation and scale change the drawn fill only; the
  // layout still takes the full size.
  Box(
    Modifier
      .size(size)
      .graphicsLayer {
        // One cycle turns 180°. A square looks the same at 180° as at 0°, so the jump back at
        // restart is not visible.
        rotationZ = turn * 180f
        // The scale is lowest at turn 0.5; at turn 0.25, abs(0.5 − 1) = 0.5, so z = 1 − 0.38 × 0.5
        // = 0.81.
        val z = 1f - 0.38f * (1f - abs(turn * 2f - 1f)) // уплотнение: 1→0.62→1
        scaleX = z
        scaleY = z
      }
      .background(Rc.field, RoundedCornerShape(9.dp)),
  )
}
