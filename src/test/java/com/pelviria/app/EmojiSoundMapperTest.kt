package com.pelviria.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EmojiSoundMapperTest {

    @Test
    fun mapsEachEmojiOfTheJsonToItsRawSound() {
        val mapper = EmojiSoundMapper(RuntimeEnvironment.getApplication())
        assertEquals(19, mapper.getMappedEmojis().size)
        assertEquals(R.raw.fire, mapper.getSoundResId("🔥"))
        assertEquals(R.raw.heart, mapper.getSoundResId("❤️"))
        assertEquals(R.raw.thumbsup, mapper.getSoundResId("👍"))
        assertNull(mapper.getSoundResId("🦄"))
    }
}
