// Stand-in for the katzext library (by.vkatz.katzext), which no registry serves: the members this app calls.
package by.vkatz.katzext.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatTextView

class ExtendTextView(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs)

class ExtendProgressBar(context: Context, attrs: AttributeSet? = null) : ProgressBar(context, attrs)

/**
 * A layout whose last child is a menu that slides over the content: shown when expanded, gone when collapsed.
 */
class SlideMenuLayout(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    fun isExpanded(menu: View) = menu.visibility == View.VISIBLE

    fun collapse(menu: View) {
        menu.visibility = View.GONE
    }

    fun toggle() {
        val menu = getChildAt(childCount - 1)
        menu.visibility = if (isExpanded(menu)) View.GONE else View.VISIBLE
    }
}
