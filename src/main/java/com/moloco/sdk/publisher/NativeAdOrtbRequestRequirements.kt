package com.moloco.sdk.publisher

// What a native ad asks the bidder for (OpenRTB Native 1.2 request assets and event trackers).
object NativeAdOrtbRequestRequirements {
    class Requirements(val assets: Map<Int, Asset>, val eventTrackers: List<EventTracker>) {
        sealed class Asset(val id: Int, val required: Boolean) {
            class Title(id: Int, required: Boolean, val maxChars: Int) : Asset(id, required)

            class Image(id: Int, required: Boolean, val type: Int) : Asset(id, required)

            class Video(id: Int, required: Boolean) : Asset(id, required)

            class Data(id: Int, required: Boolean, val type: Int, val length: Int) : Asset(id, required)
        }

        class EventTracker(val event: Int, val methods: List<Int>)
    }
}
