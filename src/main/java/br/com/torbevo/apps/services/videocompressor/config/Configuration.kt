package br.com.torbevo.apps.services.videocompressor.config

import br.com.torbevo.apps.services.videocompressor.VideoQuality

/**
 * What a compression makes: a bitrate in Mbps and a size replace the ones [quality] would pick;
 * [videoNames] names each output (without extension) by the index of its uri.
 */
data class Configuration(
    val quality: VideoQuality,
    val isMinBitrateCheckEnabled: Boolean,
    val videoBitrateInMbps: Int?,
    val disableAudio: Boolean,
    val keepOriginalResolution: Boolean,
    val videoHeight: Double?,
    val videoWidth: Double?,
    val videoNames: List<String>,
)
