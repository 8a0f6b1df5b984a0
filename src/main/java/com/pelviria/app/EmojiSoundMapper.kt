/*
 * Turns a bundled JSON object of emoji-to-sound-name pairs into emoji-to-raw-resource-ID lookups.
 * The map is built once, on the first query, by reading the raw JSON, parsing it and resolving
 * each name with getIdentifier. All three public queries read that same cached map. Any read or
 * parse failure leaves an empty map, so every emoji then reports no sound.
 */
package com.pelviria.app

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * Loads a JSON map of emoji → sound resource name from raw resources and
 * resolves resource IDs at runtime.
 *
 * The JSON is the raw resource R.raw.emoji_sounds and maps each emoji to
 * the name of a raw sound resource. The mapper resolves these names to
 * the app's R.raw.* resource IDs.
 */
class EmojiSoundMapper(private val context: Context) {

    companion object {
        private const val TAG = "EmojiSoundMapper"
    }

    // emoji → resolved R.raw.* resource ID
    private val emojiToResId: Map<String, Int> by lazy {
        // Evaluated on first access and kept for the object's lifetime; a failed load is cached as
        // an empty map and never retried.
        loadMapping()
    }

    /**
     * Reads the JSON resource, parses it, and resolves each sound name to a
     * resource ID via context.resources.getIdentifier().
     */
    private fun loadMapping(): Map<String, Int> {
        val json = try {
            context.resources.openRawResource(R.raw.emoji_sounds)
                .bufferedReader().use { it.readText() }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to load emoji sound mapping", e)
            return emptyMap()
        }
        return try {
            val type = object : TypeToken<Map<String, String>>() {}.type
            val rawMap: Map<String, String> = Gson().fromJson(json, type)
            rawMap.entries.mapNotNull { (emoji, soundName) ->
                val resId = context.resources.getIdentifier(
                    soundName, "raw", context.packageName
                )
                // getIdentifier returns 0 for an unknown name, so such entries are dropped and
                // hasSoundFor agrees with getSoundResId.
                if (resId != 0) {
                    emoji to resId
                } else {
                    Log.w(TAG, "Sound file not found for emoji $emoji → $soundName")
                    null
                }
            }.toMap()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to load emoji sound mapping", e)
            emptyMap()
        }
    }

    /**
     * Returns the raw resource ID for [emoji], or null if no sound is mapped.
     */
    fun getSoundResId(emoji: String): Int? =
        emojiToResId[emoji]?.takeIf { it != 0 }

    /**
     * Returns true if [emoji] has a mapped sound.
     */
    fun hasSoundFor(emoji: String): Boolean =
        emojiToResId.containsKey(emoji)

    /**
     * Returns the set of all mapped emoji strings.
     */
    fun getMappedEmojis(): Set<String> = emojiToResId.keys
}
