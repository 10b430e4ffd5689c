/*
 * Lists the kinds of event the plugin reports to Flutter during compression.
 */
package app.videocompress

enum class CompressionEvent {
    START,
    PROGRESS,
    END,
    ERROR,
    CANCEL,
}
