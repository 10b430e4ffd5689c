package br.com.torbevo.apps.services.videocompressor.config

/** The shared media collection an output goes to. */
enum class SaveLocation {
    pictures, downloads, movies
}
