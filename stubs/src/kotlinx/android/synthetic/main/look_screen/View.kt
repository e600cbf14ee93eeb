// Stand-in for the view accessors that the Kotlin Android Extensions plugin generated for look_screen.xml;
// that plugin no longer loads in today's compiler.
package kotlinx.android.synthetic.main.look_screen.view

import android.view.View
import android.widget.VideoView
import ru.calteto.box.R

val View.lookVideoPlayer: VideoView get() = findViewById(R.id.lookVideoPlayer)
val View.lookVideoPlayerContainer: View get() = findViewById(R.id.lookVideoPlayerContainer)
val View.lookContentGroup: View get() = findViewById(R.id.lookContentGroup)
val View.listenPlay: View get() = findViewById(R.id.listenPlay)
val View.listenErrorGroup: View get() = findViewById(R.id.listenErrorGroup)
val View.errorButton: View get() = findViewById(R.id.errorButton)
