/*
 * Shows the Listen player content in a dialog with the toolbar hidden, a fresh model and the
 * dialog's view lifecycle, and reloads the track list whenever the dialog resumes.
 */
package ru.calteto.box.ui.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import ru.calteto.box.R
import ru.calteto.box.ui.screens.listen.ListenScreenContent
import ru.calteto.box.ui.screens.listen.ListenScreenModel

/**
 * The Listen screen's player content in a dialog.
 */
class ListenScreenDialog : DialogFragment() {
    private val content = ListenScreenContent()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.listen_screen, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Only listen_screen's toolbar is hidden; the rest of the layout is used as is.
        view.findViewById<View>(R.id.listenToolbar).visibility = View.GONE
        // viewLifecycleOwner ends the observers when this view is destroyed.
        content.init(view, ListenScreenModel(), viewLifecycleOwner, childFragmentManager)
    }

    override fun onResume() {
        super.onResume()
        // Refreshes the full playlist each time the dialog comes back to the foreground.
        content.makeReloadPlayList()
    }
}
