package br.com.torbevo.apps.services.videocompressor

/** How strongly a video is compressed: lower qualities keep less of the bitrate and of the size. */
enum class VideoQuality {
    VERY_LOW, LOW, MEDIUM, HIGH, VERY_HIGH
}
