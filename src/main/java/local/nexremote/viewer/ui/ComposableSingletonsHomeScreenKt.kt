package local.nexremote.viewer.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.DesktopWindows
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Shared composable lambdas used by the home screen.
 */
internal object `ComposableSingletons$HomeScreenKt` {

    // Header row with the app logo and title.
    internal val `lambda$1653758551`: @Composable (LazyItemScope) -> Unit =
        { _: LazyItemScope ->
            Row(
                modifier = Modifier.fillMaxWidth()
                    .padding(horizontal = Side, vertical = 16.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // 28.dp rounded badge on Rc.field; the 17.dp icon inside leaves about 5.5.dp on
                // each side, centred by contentAlignment.
                Box(
                    modifier = Modifier
                        .size(28.dp)
                        .background(Rc.field, shape = RoundedCornerShape(8.dp)),
                    contentAlignment = Alignment.Center
                ) {
                    // Decorative icon, so contentDescription is null and the title text carries
                    // the meaning.
                    Icon(
                        imageVector = Icons.Outlined.DesktopWindows,
                        contentDescription = null,
                        modifier = Modifier.size(17.dp),
                        tint = Color.White
                    )
                }
                // 11.dp gap between the badge and the title.
                Spacer(modifier = Modifier.width(11.dp))
                // Negative letter spacing of -0.3.sp tightens the title set in the unbounded font.
                Text(
                    text = "Nex Remote",
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = unbounded,
                    letterSpacing = (-0.3).sp
                )
            }
        }

    /**
     * Section caption shown above the saved entries; horizontal padding reuses Side so it lines up
     * with the header row, and the 8.dp bottom gap separates it from the first entry.
     */
    internal val `lambda$-1948842596`: @Composable (LazyItemScope) -> Unit =
        { _: LazyItemScope ->
            Caption(
                text = "Сохранённые",
                modifier = Modifier.padding(start = Side, end = Side, bottom = 8.dp)
            )
        }

    /**
     * Delete icon tinted Rc.dim so it stays secondary to the entry it sits beside; the description
     * "Удалить" is what accessibility services read.
     */
    internal val `lambda$-1486276002`: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Outlined.Delete,
                contentDescription = "Удалить",
                tint = Rc.dim
            )
        }

    /**
     * Fixed 22.dp vertical gap emitted as its own list item between sections.
     */
    internal val `lambda$1925103685`: @Composable (LazyItemScope) -> Unit =
        { _: LazyItemScope ->
            Spacer(modifier = Modifier.height(22.dp))
        }

    /**
     * Dismiss icon labelled "Позже"; white at 0.8 alpha keeps it visible but softer than
     * full-white content, and contentDescription keeps it announced by screen readers.
     */
    internal val `lambda$-1667423347`: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Rounded.Close,
                contentDescription = "Позже",
                modifier = Modifier.size(20.dp),
                tint = Color.White.copy(alpha = 0.8f)
            )
        }
}
