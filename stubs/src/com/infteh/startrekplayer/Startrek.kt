// Stand-in for the Startrek native player (com.infteh.startrekplayer), which no registry serves. It plays no
// sound: it keeps the playing, paused and stopped state of the url it is given and reports every change to its
// delegate, as the native player does.
package com.infteh.startrekplayer

enum class StartrekPlayerQuality { AUTO_QUALITY, LOW_QUALITY, HIGH_QUALITY }

enum class StartrekPlayerState { STOPPED, PLAYING, PAUSED }

/**
 * The native player's network and audio settings; the stand-in plays nothing, so it keeps none of them.
 */
object StartrekAndroid {
    const val PREFERRED_ABI = ""

    @JvmStatic
    fun getSSLCertificates() = ByteArray(0)

    @JvmStatic
    fun setAudioSessionId(id: Int) {}
}

object StartrekNetwork {
    @JvmStatic
    fun setCaCertificates(certificates: ByteArray) {}

    @JvmStatic
    fun setNetBuffer(value: Int) {}

    @JvmStatic
    fun setNetPrebuf(value: Int) {}

    @JvmStatic
    fun setReferer(value: String) {}
}

interface StartrekPlayerDelegate {
    fun ended()
    fun error(message: String?)
    fun streamUrlChanged(url: String?)
    fun isRestartedChanged(isRestarted: Boolean)
    fun isHlsChanged(isHLS: Boolean)
    fun isSeekableChanged(isSeekable: Boolean)
    fun stateChanged(state: StartrekPlayerState?)
    fun isPlayingChanged(isPlaying: Boolean)
    fun isStalledChanged(isStalled: Boolean)
    fun isPausedChanged(isPaused: Boolean)
    fun isStoppedChanged(isStopped: Boolean)
    fun lengthChanged(length: Double)
    fun bufferedLengthChanged(bufferedLength: Double)
    fun startPositionChanged(startPosition: Double)
    fun positionChanged(position: Double)
    fun playbackRateChanged(rate: Double)
    fun metaChanged(meta: String?)
    fun volumeChanged(volume: Double)
    fun duckVolumeChanged(volume: Boolean)
    fun playingBitratesChanged(bitrates: ArrayList<Int>?)
    fun availableBitratesChanged(bitrates: ArrayList<Int>?)
    fun currentBitrateChanged(bitrate: Int)
    fun currentQualityChanged(quality: StartrekPlayerQuality?)
    fun playingBitrateChanged(bitrate: Int)
    fun playingQualityChanged(quality: StartrekPlayerQuality?)
    fun daastUrlChanged(url: String?)
    fun daastStarted(meta: String?, url: String?, clickUrl: String?)
    fun daastError(message: String?)
    fun daastSkipped()
    fun daastEnded()
}

class StartrekPlayer private constructor() {
    companion object {
        @JvmStatic
        fun create() = StartrekPlayer()
    }

    private var delegate: StartrekPlayerDelegate? = null
    var url: String? = null
        private set
    var state = StartrekPlayerState.STOPPED
        private set
    val isStopped get() = state == StartrekPlayerState.STOPPED
    val isPaused get() = state == StartrekPlayerState.PAUSED
    val isPlaying get() = state == StartrekPlayerState.PLAYING
    var duckVolume = false
        private set
    var daastClicks = 0
        private set

    fun setDelegate(delegate: StartrekPlayerDelegate) {
        this.delegate = delegate
    }

    fun setPlayingQuality(quality: StartrekPlayerQuality) {
        delegate?.playingQualityChanged(quality)
    }

    fun setIsRestarted(value: Boolean) {
        delegate?.isRestartedChanged(value)
    }

    fun setDaastUrl(url: String) {
        delegate?.daastUrlChanged(url)
    }

    fun daastClick() {
        daastClicks++
    }

    fun setDuckVolume(value: Boolean) {
        if (duckVolume == value) return
        duckVolume = value
        delegate?.duckVolumeChanged(value)
    }

    fun playUrl(url: String) {
        if (!isStopped) stop()
        this.url = url
        delegate?.streamUrlChanged(url)
        delegate?.isHlsChanged(url.endsWith(".m3u8"))
        setState(StartrekPlayerState.PLAYING)
    }

    fun play() {
        if (url != null) setState(StartrekPlayerState.PLAYING)
    }

    fun pause() {
        if (isPlaying) setState(StartrekPlayerState.PAUSED)
    }

    fun stop() {
        setState(StartrekPlayerState.STOPPED)
    }

    private fun setState(value: StartrekPlayerState) {
        val old = state
        if (old == value) return
        state = value
        delegate?.stateChanged(value)
        if (old == StartrekPlayerState.PAUSED || value == StartrekPlayerState.PAUSED) delegate?.isPausedChanged(isPaused)
        if (old == StartrekPlayerState.STOPPED || value == StartrekPlayerState.STOPPED) delegate?.isStoppedChanged(isStopped)
        if (old == StartrekPlayerState.PLAYING || value == StartrekPlayerState.PLAYING) delegate?.isPlayingChanged(isPlaying)
    }
}
