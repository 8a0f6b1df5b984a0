/*
 * Carries one emoji string matched during message segmentation as a segment.
 */
package com.pelviria.app

data class EmojiSegment(val emoji: String) : Segment()
