// Stand-in for the view accessors that the Kotlin Android Extensions plugin generated for listen_screen.xml;
// that plugin no longer loads in today's compiler.
package kotlinx.android.synthetic.main.listen_screen.view

import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import ru.calteto.box.R

val View.listenToolbarList: ImageButton get() = findViewById(R.id.listenToolbarList)
val View.listenToolbarTitle: TextView get() = findViewById(R.id.listenToolbarTitle)
val View.listenToolbarAlarm: ImageView get() = findViewById(R.id.listenToolbarAlarm)
