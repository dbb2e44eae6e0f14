/*
 * Shows a typed ID in groups of three digits in a Compose text field while keeping the cursor
 * consistent. filter formats the raw text with formatId and pairs the result with an OffsetMapping
 * that converts cursor offsets in both directions.
 */
package local.nexremote.viewer.ui

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

/** Shows the ID in groups of three digits separated by spaces. */
private object IdTransformation : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val out = formatId(text.text)
        val map = object : OffsetMapping {
            // digit offset -> offset in the formatted string (one space after each 3 digits)
            override fun originalToTransformed(offset: Int) = (offset + offset / 3).coerceAtMost(out.length)
            // Inverse of the mapping above: every four formatted characters hold three digits and
            // one space, so offset 9 gives 9 - 2 = 7. The result is clamped to the raw text
            // length.
            override fun transformedToOriginal(offset: Int) = (offset - offset / 4).coerceAtMost(text.length)
        }
        return TransformedText(AnnotatedString(out), map)
    }
}
