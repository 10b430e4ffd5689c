/*
 * Declares an empty final class; it holds no fields or methods.
 */
package br.com.torbevo.apps.ui.player;

public final class PlayerPlaceholderF {
}
