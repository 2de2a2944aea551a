// Stand-in for the compose-markdown library's MarkdownText (dev.jeziellago.compose.markdowntext),
// which no registry reachable here serves. It renders the common Markdown the app shows (headings,
// bullet items, **bold**, *italic*, `code`) as styled Compose text; other syntax stays as written.
package dev.jeziellago.compose.markdowntext

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.em

@Composable
fun MarkdownText(
    markdown: String,
    modifier: Modifier = Modifier,
    style: TextStyle = TextStyle.Default,
) {
    val text = remember(markdown) { renderMarkdown(markdown) }
    // Drawn as one Compose Text holding an AnnotatedString and taking only markdown, modifier and
    // style, whereas the library renders through Markwon into an Android TextView and accepts many
    // more parameters.
    Text(text = text, modifier = modifier, style = style)
}

internal fun renderMarkdown(markdown: String): AnnotatedString = buildAnnotatedString {
    markdown.lines().forEachIndexed { index, raw ->
        if (index > 0) append('\n')
        val heading = Regex("^(#{1,6})\\s+(.*)$").find(raw)
        when {
            heading != null -> withStyle(
                SpanStyle(fontWeight = FontWeight.Bold, fontSize = (1.5f - 0.1f * heading.groupValues[1].length).em)
            ) { appendInline(heading.groupValues[2]) }
            Regex("^\\s*[-*+]\\s+").containsMatchIn(raw) -> {
                append("• ")
                appendInline(raw.replaceFirst(Regex("^\\s*[-*+]\\s+"), ""))
            }
            else -> appendInline(raw)
        }
    }
}

private fun AnnotatedString.Builder.appendInline(line: String) {
    val token = Regex("\\*\\*(.+?)\\*\\*|\\*(.+?)\\*|`(.+?)`")
    var last = 0
    token.findAll(line).forEach { m ->
        append(line.substring(last, m.range.first))
        val (bold, italic, code) = m.destructured
        when {
            bold.isNotEmpty() -> withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(bold) }
            italic.isNotEmpty() -> withStyle(SpanStyle(fontStyle = FontStyle.Italic)) { append(italic) }
            else -> withStyle(SpanStyle(fontFamily = FontFamily.Monospace)) { append(code) }
        }
        last = m.range.last + 1
    }
    append(line.substring(last))
}
