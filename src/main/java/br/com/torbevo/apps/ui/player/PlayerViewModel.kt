/*
 * Stores the playback position per media id in the SDDB video table. fetchProgress must run first:
 * it loads or creates the model and publishes its saved seconds, and without it saveProgress and
 * completed do nothing. saveProgress writes at most once every five seconds, inserting on the
 * first write and updating afterwards. completed deletes the row. Database calls run on the
 * caller's thread, and fetchProgress sets LiveData.value, which requires the main thread.
 */
package br.com.torbevo.apps.ui.player

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.MutableLiveData

import br.com.torbevo.apps.model.PlayerMediaData
import br.com.torbevo.apps.model.VideoModel
import br.com.torbevo.apps.model.database.SDDB

class PlayerViewModel : ViewModel() {
    private val _progressSeconds = MutableLiveData<Long>()

    private var _videoModel: VideoModel? = null

    private var _insertFirst = false
    private var _lastSave = 0L

    private val SECONDS_TO_SAVE = 5

    val progressSeconds: LiveData<Long> = _progressSeconds

    private fun currentSeconds(): Long {
        return System.currentTimeMillis() / 1000
    }

    fun completed() {
        _videoModel?.also { videoModel ->
            SDDB.getInstance()
                .getVideoDao()
                .deleteById(videoModel.id)
        }
    }

    fun fetchProgress(videoData: PlayerMediaData) {
        var model = SDDB.getInstance().getVideoDao().getById(videoData.mediaId).firstOrNull()
        // Resetting the throttle here delays the first save by five seconds: with a fetch at
        // t=100, a save at 103 is ignored and one at 105 is written.
        _lastSave = currentSeconds()

        if (model == null) {
            // A new model is only in memory until the first accepted save inserts it.
            model = VideoModel(videoData.mediaId, 0L)
            _insertFirst = true
        } else {
            _insertFirst = false
        }

        _videoModel = model

        _progressSeconds.value = model.progressSeconds
    }

    fun saveProgress(seconds: Long) {
        val currentSeconds = currentSeconds()

        // Calls inside the window are dropped, not queued, so the last few seconds before leaving
        // may go unsaved.
        if (currentSeconds - _lastSave < SECONDS_TO_SAVE) return

        _videoModel?.also { videoModel ->
            videoModel.progressSeconds = seconds

            SDDB.getInstance()
                .getVideoDao()
                .also { videoDao ->
                    if (_insertFirst) videoDao.insert(videoModel)
                    else videoDao.update(videoModel)
                }

            // After the insert, later saves switch to update.
            _insertFirst = false
            _lastSave = currentSeconds
        }
    }
}
