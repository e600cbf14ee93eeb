// Stand-in for the katzilla library (by.vkatz.katzilla), which no registry serves: the members this app calls.
package by.vkatz.katzilla

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

/**
 * A screen of a FragmentBackStack; the stack hands it its model before it is shown.
 */
abstract class FragmentScreen<M : FragmentScreen.SimpleModel> : Fragment() {
    open class SimpleModel

    var parent: FragmentBackStack? = null
    lateinit var model: M

    abstract fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, model: M, savedInstanceState: Bundle?): View

    open fun onViewCreated(view: View, model: M, savedInstanceState: Bundle?) {}

    final override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        onCreateView(inflater, container, model, savedInstanceState)

    final override fun onViewCreated(view: View, savedInstanceState: Bundle?) = onViewCreated(view, model, savedInstanceState)
}
