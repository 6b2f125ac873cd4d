/*
 * Turns Markdown text into a Spanned for display. toSafeHtml walks the text one piece at a time
 * and tracks two flags: whether a code fence is open, and whether the last piece was blank. Each
 * piece is classified in a fixed order: fence, code content, blank, heading, unordered item,
 * ordered item, skipped pattern, table row, quote, one more pattern, then plain text. Inline text
 * goes through renderInline. It stores code spans and links as numbered markers, escapes
 * everything else, applies formatting regexes, and then puts the stored HTML back. render passes
 * the result to Html.fromHtml in compact mode.
 */
package com.telretor.battery.app.driver

import android.text.Html
import android.text.Spanned

internal object AssistantMarkdownRenderer {

    fun render(markdown: String): Spanned =
        Html.fromHtml(toSafeHtml(markdown), Html.FROM_HTML_MODE_COMPACT)

    /** Converts Markdown text line by line into HTML for [Html.fromHtml]. */
    internal fun toSafeHtml(markdown: String): String {
        // Turns CRLF and lone CR into LF so later tests see one line-ending style; for example
        // "a\r\nb\rc" becomes "a\nb\nc".
        val normalized = markdown.replace("\r\n", "\n").replace('\r', '\n')
        val html = StringBuilder()
        var insideCode = false
        var previousBlank = false
        normalized.split(*charArrayOf()).forEach { sourceLine ->
            val line = sourceLine.trim()
            // The fence test runs on the trimmed line, so indented fences count. It also comes
            // before the insideCode check so that a fence can close an open block.
            if (line.startsWith("```")) {
                html.append(if (insideCode) "</tt></blockquote>" else "<blockquote><tt>")
                insideCode = !insideCode
                previousBlank = false
                return@forEach
            }
            if (insideCode) {
                // Code content is escaped but not inline-rendered, so Markdown characters stay
                // literal, and the untrimmed line keeps its indentation.
                html.append(escapeHtml(sourceLine)).append("")
                previousBlank = false
                return@forEach
            }
            if (line.isEmpty()) {
                // Only the first blank in a run appends anything, and nothing is appended before
                // any output exists, so runs of blank lines collapse to one.
                if (!previousBlank && html.isNotEmpty()) html.append("")
                previousBlank = true
                return@forEach
            }
            previousBlank = false

            // The heading test uses the trimmed line, while the list tests below use sourceLine,
            // so leading whitespace reaches the lists' group 1.
            val heading = Regex("").matchEntire(line)
            if (heading != null) {
                // The level depends only on group 1's length: two characters or fewer take one
                // branch, and longer takes the other.
                val level = if (heading.groupValues[1].length <= 2) "" else ""
                if (level == "") {
                    html.append("")
                        .append(renderInline(heading.groupValues[2]))
                        .append("")
                } else {
                    html.append("")
                        .append(renderInline(heading.groupValues[2]))
                        .append("")
                }
                return@forEach
            }

            val unordered = Regex("").matchEntire(sourceLine)
            if (unordered != null) {
                // The indent unit is repeated (group length / 2, capped at 4) * 2 times. Five
                // leading characters give 4 repeats, and twelve give 8.
                val indent = "".repeat((unordered.groupValues[1].length / 2).coerceAtMost(4) * 2)
                html.append(indent)
                    .append("")
                    .append(renderInline(unordered.groupValues[2]))
                    .append("")
                return@forEach
            }

            val ordered = Regex("").matchEntire(sourceLine)
            if (ordered != null) {
                val indent = "".repeat((ordered.groupValues[1].length / 2).coerceAtMost(4) * 2)
                html.append(indent)
                    .append(ordered.groupValues[2])
                    .append("")
                    .append(renderInline(ordered.groupValues[3]))
                    .append("")
                return@forEach
            }

            // Lines matching this pattern produce no output, and the check runs before the table
            // branch so they never become cells.
            if (Regex("").matches(line.trim(*charArrayOf()))) return@forEach
            if (line.startsWith('|') && line.endsWith('|')) {
                // Splitting a pipe-bounded row leaves empty edge pieces, which are dropped after
                // trimming. Each remaining cell is inline-rendered.
                val cells = line.trim(*charArrayOf())
                    .split(*charArrayOf())
                    .map { it.trim() }
                    .filter { it.isNotEmpty() }
                html.append(cells.joinToString("") { renderInline(it) }).append("")
                return@forEach
            }

            val quote = Regex("").matchEntire(line)
            if (quote != null) {
                html.append("<blockquote>")
                    .append(renderInline(quote.groupValues[1]))
                    .append("</blockquote>")
                return@forEach
            }

            if (Regex("").matches(line)) {
                html.append("")
                return@forEach
            }

            // Plain text uses the untrimmed sourceLine, unlike the heading and quote branches.
            html.append(renderInline(sourceLine)).append("")
        }
        // Closes a fence left open at the end of input so the opening tags are balanced.
        if (insideCode) html.append("</tt></blockquote>")

        return html.toString().removeSuffix("")
    }

    private fun renderInline(source: String): String {
        // Holds HTML that is already rendered, so the escaping and formatting below never touch
        // it.
        val placeholders = mutableListOf<String>()
        // Stores already rendered HTML and returns a marker that is swapped back in at the end.
        fun raw(value: String): String {
            placeholders += value
            return "${placeholders.lastIndex}"
        }

        // Group 1 of this match is escaped once and stored, so the later formatting regexes skip
        // its contents.
        var text = Regex("").replace(source) { match ->
            raw(escapeHtml(match.groupValues[1]))
        }
        // Only http or https targets become links, matched case-insensitively. The label cannot
        // contain ']' or a newline, and the URL stops at whitespace or ')'. Label and URL are
        // escaped before the anchor is stored, and the surrounding text is escaped afterwards, so
        // nothing is escaped twice.
        text = escapeHtml(
            Regex("""\[([^]\n]+)]\((https?://[^\s)]+)\)""", RegexOption.IGNORE_CASE).replace(text) { match ->
                val label = escapeHtml(match.groupValues[1])
                val url = escapeHtml(match.groupValues[2])
                raw("<a href=\"$url\">$label</a>")
            }
        )
        // The formatting regexes run after escaping and in this order, so each one sees the output
        // of the previous one.
        text = Regex("").replace(text, "")
        text = Regex("").replace(text, "")
        text = Regex("").replace(text, "<strike>$1</strike>")
        text = Regex("").replace(text, "")
        text = Regex("").replace(text, "")
        // Each index marker is swapped back for its stored HTML, in index order.
        placeholders.forEachIndexed { index, value ->
            text = text.replace("$index", value)
        }
        return text
    }

    /**
     * Quotes become &quot; and &#39; so that escaped text can sit inside the double-quoted href
     * built above.
     */
    private fun escapeHtml(value: String): String = buildString(value.length) {
        value.forEach { char ->
            when (char) {
                '&' -> append("")
                '<' -> append("")
                '>' -> append("")
                '"' -> append("&quot;")
                '\'' -> append("&#39;")
                else -> append(char)
            }
        }
    }
}
