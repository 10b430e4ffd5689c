/*
 * Room access to the video table: VideoModel rows are inserted or updated whole, and deleted or
 * read by their string id.
 */
package br.com.torbevo.apps.model.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import br.com.torbevo.apps.model.VideoModel

@Dao
interface VideoDao {
    @Insert
    fun insert(videoModel: VideoModel)

    @Update
    fun update(videoModel: VideoModel)

    @Query("DELETE FROM video WHERE id = :id")
    fun deleteById(id: String)

    /**
     * Empty when no row matches.
     */
    @Query("SELECT * FROM video WHERE id = :id")
    fun getById(id: String): List<VideoModel>
}
