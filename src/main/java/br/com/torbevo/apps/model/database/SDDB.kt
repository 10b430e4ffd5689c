/*
 * Holds one process-wide Room database, stored in the file sd.db, that hands out a VideoDao. init
 * must run before getInstance, because reading the unset lateinit field throws.
 */
package br.com.torbevo.apps.model.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import br.com.torbevo.apps.model.VideoModel

@Database(
    entities = [VideoModel::class],
    version = SDDB.DB_VERSION,
    exportSchema = false
)
abstract class SDDB : RoomDatabase() {

    abstract fun getVideoDao(): VideoDao

    companion object {
        private lateinit var instance: SDDB

        /**
         * If this number no longer matches the schema on disk and no migration is given, the
         * fallback below applies.
         */
        const val DB_VERSION = 9

        fun getInstance() = instance

        fun init(applicationContext: Context) {
            instance = Room
                .databaseBuilder(applicationContext, SDDB::class.java, "sd.db")
                .allowMainThreadQueries()
                .apply {
                    // Room then drops and recreates the tables, so saved video progress is lost.
                    fallbackToDestructiveMigration()
                }
                .build()
        }
    }
}
