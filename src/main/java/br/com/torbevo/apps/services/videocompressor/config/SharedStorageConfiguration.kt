package br.com.torbevo.apps.services.videocompressor.config

/** Saves outputs in shared storage, in the folder of [saveAt]. */
data class SharedStorageConfiguration(val saveAt: SaveLocation)
