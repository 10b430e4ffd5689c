/*
 * Declares an empty final class; it holds no fields or methods.
 */
package br.com.torbevo.apps.services.videocompressor.compressor;

public final class CompressorPlaceholder {
}
