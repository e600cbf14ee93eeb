// Stand-in for the katzext library (by.vkatz.katzext), which no registry serves: the members this app calls.
package by.vkatz.katzext.adapters

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

open class SimpleRecyclerViewAdapter<T>(
    private var items: List<T>,
    private val create: (ViewGroup) -> SimpleViewHolder<T>,
    private val type: (T) -> Int = { 0 },
    private val id: ((T) -> Any)? = null
) : RecyclerView.Adapter<SimpleViewHolder<T>>() {

    constructor(items: List<T>, id: (T) -> Any, create: (ViewGroup) -> SimpleViewHolder<T>) :
            this(items, create, { 0 }, id)

    constructor(items: List<T>, id: (T) -> Any, layoutRes: Int, bind: SimpleViewHolder<T>.(T) -> Unit) :
            this(items, { parent ->
                object : SimpleViewHolder<T>(layoutRes, parent) {
                    override fun bind(data: T) = bind(this, data)
                }
            }, { 0 }, id)

    fun setList(list: List<T>) {
        items = list
        notifyDataSetChanged()
    }

    fun setData(data: List<T>) {
        items = data
    }

    open fun getItemAt(pos: Int) = items[pos]

    override fun getItemCount() = items.size

    override fun getItemViewType(position: Int) = type(getItemAt(position))

    override fun getItemId(position: Int) = id?.invoke(getItemAt(position))?.hashCode()?.toLong() ?: position.toLong()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = create(parent)

    override fun onBindViewHolder(holder: SimpleViewHolder<T>, position: Int) = holder.bind(getItemAt(position))
}
