// Stand-in for the katzilla library (by.vkatz.katzilla), which no registry serves: the members this app calls.
package by.vkatz.katzilla

import androidx.fragment.app.FragmentManager
import kotlin.reflect.KClass

/**
 * A stack of screens shown one at a time in a container.
 */
class FragmentBackStack {
    private lateinit var fragmentManager: FragmentManager
    private var container = 0
    private val stack = ArrayList<FragmentScreen<*>>()

    fun <M : FragmentScreen.SimpleModel> bind(fragmentManager: FragmentManager, container: Int, cls: KClass<out FragmentScreen<M>>, model: M) {
        this.fragmentManager = fragmentManager
        this.container = container
        if (stack.isEmpty()) go(cls, model, null) else show(stack.last())
    }

    @Suppress("UNCHECKED_CAST")
    fun <M : FragmentScreen.SimpleModel> go(cls: KClass<out FragmentScreen<M>>, model: M?, transition: Any?) {
        val screen = cls.java.newInstance()
        screen.model = model ?: FragmentScreen.SimpleModel() as M
        screen.parent = this
        stack.add(screen)
        show(screen)
    }

    @Suppress("UNCHECKED_CAST")
    inline fun <reified T : FragmentScreen<*>> go() = go(T::class as KClass<FragmentScreen<FragmentScreen.SimpleModel>>, null, null)

    /**
     * Returns to the topmost screen of that class, or goes to a new one when there is none.
     */
    fun <M : FragmentScreen.SimpleModel> backToOrGo(cls: KClass<out FragmentScreen<M>>, model: M?, transition: Any?) {
        val index = stack.indexOfLast { cls.isInstance(it) }
        if (index < 0) return go(cls, model, transition)
        while (stack.size > index + 1) stack.removeAt(stack.size - 1)
        show(stack[index])
    }

    /**
     * Shows the screen below the top one; false when there is none.
     */
    fun back(): Boolean {
        if (stack.size < 2) return false
        stack.removeAt(stack.size - 1)
        show(stack.last())
        return true
    }

    private fun show(screen: FragmentScreen<*>) {
        fragmentManager.beginTransaction().replace(container, screen).commitAllowingStateLoss()
    }
}
