/*
 * Names the player events passed between components; the background service acts only on LOADED,
 * PLAY, UNPAUSE, PAUSE, STOP, COMPLETED and ERROR.
 */
package br.com.torbevo.apps.ui.player

enum class PlayerEvent {
    OPEN,

    LOADED,

    MAXIMIZE,
    MINIMIZE,

    FULLSCREEN,
    PIP,

    SHOW,
    PLAY,
    PROGRESS,
    PAUSE,
    STOP,
    UNPAUSE,
    ERROR,
    COMPLETED,
    SHOW_CONTROLS,
    HIDE_CONTROLS,

    TOGGLE_FULLSCREEN,
    TOGGLE_PIP,

    CAPS,
    CLOSE,
}
