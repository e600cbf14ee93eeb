// Stand-in for the katzext library (by.vkatz.katzext), which no registry serves: the members this app calls.
package by.vkatz.katzext.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

open class SimpleViewHolder<T>(layoutRes: Int, parent: ViewGroup) :
    RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(layoutRes, parent, false)) {

    open fun bind(data: T) {}
}
