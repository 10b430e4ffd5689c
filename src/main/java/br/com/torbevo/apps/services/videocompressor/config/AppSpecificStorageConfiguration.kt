package br.com.torbevo.apps.services.videocompressor.config

/** Saves outputs in the app's files directory, in [subFolderName]. */
data class AppSpecificStorageConfiguration(val subFolderName: String)
