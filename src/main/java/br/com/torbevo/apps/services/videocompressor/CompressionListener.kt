package br.com.torbevo.apps.services.videocompressor

/**
 * Receives the stages of each video a [VideoCompressor.start] call compresses, on the compressor's
 * own thread. [index] is the video's position in the list of uris.
 */
interface CompressionListener {
    fun onStart(index: Int, originalSize: Long, originalFilePath: String?)
    fun onSuccess(index: Int, size: Long, path: String?)
    fun onFailure(index: Int, failureMessage: String)
    fun onProgress(index: Int, percent: Float)
    fun onCancelled(index: Int)
}
