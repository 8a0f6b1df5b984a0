/*
 * Splits message text into ordered runs of plain text and emoji by walking regex matches from left
 * to right. Each match becomes an emoji segment. The text between the end of the previous match
 * and the start of the next one becomes a text segment. For example, "a★b" yields text "a", emoji
 * "★", text "b".
 */
package com.pelviria.app

/**
 * Splits a message string into an ordered list of [Segment] objects.
 *
 * Text runs become [TextSegment]; recognised emoji become [EmojiSegment].
 * The regex captures:
 *  - Base emoji glyphs (Unicode symbols/symbol categories)
 *  - Optional variation selector-16 (U+FE0F)
 *  - Optional combining enclosing keycap (U+20E3)
 *  - Optional ZWJ (U+200D) sequences for compound emoji like 👨‍👩‍👧
 *  - Regional Indicator pairs for flag sequences (🇺🇸)
 */
object MessageSegmenter {

    /**
     * Alternatives are tried in order at each position, so a two-indicator flag wins before the
     * single-symbol branch; every branch consumes at least one character, so findAll never yields
     * an empty match.
     */
    private val EMOJI_REGEX = Regex(
        // Standard emoji ranges + modifiers
        buildString {
            // Regional indicator pairs (flags like 🇺🇸), tried first so a flag is not split
            append("[\\x{1F1E6}-\\x{1F1FF}]{2}|")
            // Base emoji glyphs: basic symbol/symbol-modifier categories
            append("[\\p{So}\\p{Sk}][\\uFE0F\\u20E3]?")
            // ZWJ sequences
            append("(?:\\u200D[\\p{So}\\p{Sk}][\\uFE0F\\u20E3]?)*")
            // Surrogate pair characters, optionally joined by ZWJ
            append("|[\\uD83C-\\uDBFF][\\uDC00-\\uDFFF](?:\\u200D[\\uD83C-\\uDBFF][\\uDC00-\\uDFFF])*[\\uFE0F]?")
        }
    )

    /**
     * Splits [message] into segments.  Never returns an empty list for
     * a non-blank input; falls back to a single [TextSegment] if
     * segmentation produces nothing.
     */
    fun segment(message: String): List<Segment> {
        // Whitespace-only input also returns an empty list, not a text segment.
        if (message.isBlank()) return emptyList()

        val segments = mutableListOf<Segment>()
        var lastEnd = 0

        for (match in EMOJI_REGEX.findAll(message)) {
            // Text run before this emoji
            if (match.range.first > lastEnd) {
                val text = message.substring(lastEnd, match.range.first)
                if (text.isNotEmpty()) segments.add(TextSegment(text))
            }
            segments.add(EmojiSegment(match.value))
            // range.last is inclusive, so adding one gives the exclusive start of the next text
            // run; for a match at 1..1, the trailing text begins at index 2.
            lastEnd = match.range.last + 1
        }

        // Trailing text
        if (lastEnd < message.length) {
            val text = message.substring(lastEnd)
            if (text.isNotEmpty()) segments.add(TextSegment(text))
        }

        if (segments.isEmpty()) {
            segments.add(TextSegment(message))
        }
        return segments
    }
}
