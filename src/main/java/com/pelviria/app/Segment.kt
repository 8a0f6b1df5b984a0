/*
 * Models a message as an ordered list of text or emoji pieces for sequential playback.
 */
package com.pelviria.app

/**
 * A segment of a notification message.
 *
 * Notification text is split into an ordered list of [Segment] objects
 * so each segment can be played in sequence.
 */
sealed class Segment

data class TextSegment(val text: String) : Segment()
