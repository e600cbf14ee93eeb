/*
 * Shows a video stream whose URL comes from the app's core data, in any orientation and without
 * the bottom bar or mini player. The playerIsPlaying property is the single switch for the video.
 * Reading it asks the video view, and writing it starts or pauses the video, clears the radio
 * player's URL when starting, and sets the play icon. Container taps flip it, onResume sets it on,
 * and onPause or radio playback sets it off, so the video and the radio do not play together. A
 * core data observer switches between the content group and the error group.
 */
package ru.calteto.box.ui.screens.look

import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import by.vkatz.katzext.utils.makeGone
import by.vkatz.katzext.utils.makeVisible
import by.vkatz.katzext.utils.makeVisibleOrGone
import by.vkatz.katzilla.FragmentScreen

import kotlinx.android.synthetic.main.look_screen.view.*

import ru.calteto.box.App
import ru.calteto.box.R
import ru.calteto.box.ui.model.AppScreen

class LookScreen : AppScreen<FragmentScreen.SimpleModel>()
{
    init
    {
        appScreenSettings.activeBotBarItemId = R.id.appBotBarLook
        appScreenSettings.botBarVisible = false
        appScreenSettings.miniPlayerVisible = false
        appScreenSettings.orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }

    // Starting the video stops the radio player; the play icon is shown while paused
    private var playerIsPlaying: Boolean
        get() = requireView().lookVideoPlayer?.isPlaying ?: false
        set(value)
        {
            if (value)
            {
                requireView().lookVideoPlayer?.start()
                App.player.playerUrl.value = null
            }
            else
            {
                requireView().lookVideoPlayer?.pause()
            }

            requireView().listenPlay?.makeVisibleOrGone(!value)
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, model: FragmentScreen.SimpleModel, savedInstanceState: Bundle?): View
    {
        App.analytics.logEvent { }
        return inflater.inflate(R.layout.look_screen, container, false)
    }

    override fun onViewCreated(view: View, model: FragmentScreen.SimpleModel, savedInstanceState: Bundle?)
    {
        super.onViewCreated(view, model, savedInstanceState)

        requireView().errorButton.setOnClickListener { }

        // The tap reads the current state through the getter and writes back the opposite state.
        requireView().lookVideoPlayerContainer.setOnClickListener { playerIsPlaying = !playerIsPlaying }

        // Pause the video when the radio player starts playing
        App.player.playerIsPlaying.observe(this) {
            if (it) { playerIsPlaying = false }
        }

        App.data.coreData.observe(this) {
            // The content stays shown while loading or once data exists. The error group appears
            // only when loading has finished with no data, for example isLoading false and data
            // null.
            if (it.isLoading || it.data != null)
            {
                requireView().listenErrorGroup.makeGone()
                requireView().lookContentGroup.makeVisible()

                val videoUrl = it.data?.videoUrl
                // A null URL, as during loading, leaves the video view untouched.
                if (videoUrl != null)
                {
                    requireView().lookVideoPlayer.setVideoURI(Uri.parse(videoUrl))
                    // This starts the video view directly rather than through playerIsPlaying, so
                    // the radio URL and the play icon are left as they are.
                    requireView().lookVideoPlayer.start()
                }
            }
            else
            {
                requireView().listenErrorGroup.makeVisible()
                requireView().lookContentGroup.makeGone()
            }
        }
    }

    override fun onPause()
    {
        super.onPause()
        playerIsPlaying = false
    }

    override fun onResume()
    {
        super.onResume()
        // Every resume restarts the video and clears the radio URL, even if the video was paused
        // before leaving.
        playerIsPlaying = true
    }
}
