package com.pelviria.app

import org.junit.Assert.assertEquals
import org.junit.Test

class MessageSegmenterTest {

    @Test
    fun splitsTextRunsAndEmojiKeepingSequencesWhole() {
        assertEquals(
            listOf(TextSegment("Salut "), EmojiSegment("🔥"), EmojiSegment("❤️"), TextSegment(" ça va")),
            MessageSegmenter.segment("Salut 🔥❤️ ça va")
        )
        assertEquals(
            listOf(TextSegment("Famille "), EmojiSegment("👨‍👩‍👧"), TextSegment(" et "), EmojiSegment("🇫🇷")),
            MessageSegmenter.segment("Famille 👨‍👩‍👧 et 🇫🇷")
        )
    }

    @Test
    fun blankInputGivesNothing() {
        assertEquals(emptyList<Segment>(), MessageSegmenter.segment("  "))
    }
}
