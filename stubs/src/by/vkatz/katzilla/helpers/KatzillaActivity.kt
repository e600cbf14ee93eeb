// Stand-in for the katzilla library (by.vkatz.katzilla), which no registry serves: the members this app calls.
package by.vkatz.katzilla.helpers

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import by.vkatz.katzilla.FragmentBackStack

/**
 * Creates the back stack and hands it to initContent; back goes back through it before leaving.
 */
abstract class KatzillaActivity : AppCompatActivity() {
    private val backStack = FragmentBackStack()

    abstract fun initContent(backStack: FragmentBackStack, savedInstanceState: Bundle?)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initContent(backStack, savedInstanceState)
    }

    override fun onBackPressed() {
        if (!backStack.back()) super.onBackPressed()
    }
}
