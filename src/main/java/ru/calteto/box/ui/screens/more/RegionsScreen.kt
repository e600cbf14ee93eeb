/*
 * Lists stations as selectable regions and switches between loading, error and content groups
 * according to the model's screenData. Tapping a row starts playback of that station through
 * App.player. Every change of the player's URL rebinds all rows, so the row of the current station
 * is recoloured as playback moves.
 */
package ru.calteto.box.ui.screens.more

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import by.vkatz.katzext.adapters.SimpleRecyclerViewAdapter
import by.vkatz.katzext.adapters.SimpleViewHolder
import by.vkatz.katzext.utils.makeGone
import by.vkatz.katzext.utils.makeVisible
import by.vkatz.katzext.widgets.ExtendProgressBar

import kotlinx.android.extensions.LayoutContainer

import ru.calteto.box.App
import ru.calteto.box.R
import ru.calteto.box.data.Station
import ru.calteto.box.ui.model.AppScreen

class RegionsScreen : AppScreen<RegionsViewModel>() {

    /**
     * Assigned in onViewCreated before either observer is registered; touching it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var regionStationsAdapter: SimpleRecyclerViewAdapter<Station>
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, model: RegionsViewModel, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.region_screen, container, false)
    }

    override fun onViewCreated(view: View, model: RegionsViewModel, savedInstanceState: Bundle?) {
        super.onViewCreated(view, model, savedInstanceState)
        requireView().findViewById<ImageButton>(R.id.regionsToolbarBack).setOnClickListener { parent?.back() }
        requireView().findViewById<RecyclerView>(R.id.regionsList).layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        // Starts empty; rows appear only once setContentMode hands the adapter a list.
        regionStationsAdapter = SimpleRecyclerViewAdapter(arrayListOf(), { it.name }, ::ItemViewHolder)
        requireView().findViewById<RecyclerView>(R.id.regionsList).adapter = regionStationsAdapter
        model.screenData.observe(this) {
            // Loading is checked first, so it wins even when data is present; only a finished load
            // with null data is an error. For example, isLoading false with an empty list still
            // goes to content mode and shows an empty list.
            if (it.isLoading) setLoadingMode() else if (it.data == null) setErrorMode() else setContentMode(it.data!!)
        }
        App.player.playerUrl.observe(this) {
            // The URL value itself is unused; a full rebind lets bind re-evaluate which row
            // matches the current station.
            regionStationsAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Each of the three mode methods leaves exactly one of the content, loading and error groups
     * visible.
     */
    private fun setLoadingMode() {
        requireView().findViewById<ConstraintLayout>(R.id.regionsContentGroup).makeGone()
        requireView().findViewById<ExtendProgressBar>(R.id.regionsLoadingGroup).makeVisible()
        requireView().findViewById<View>(R.id.regionsErrorGroup).makeGone()
    }

    private fun setErrorMode() {
        requireView().findViewById<ConstraintLayout>(R.id.regionsContentGroup).makeGone()
        requireView().findViewById<ExtendProgressBar>(R.id.regionsLoadingGroup).makeGone()
        requireView().findViewById<View>(R.id.regionsErrorGroup).makeVisible()
    }

    private fun setContentMode(data: List<Station>) {
        requireView().findViewById<ConstraintLayout>(R.id.regionsContentGroup).makeVisible()
        requireView().findViewById<ExtendProgressBar>(R.id.regionsLoadingGroup).makeGone()
        requireView().findViewById<View>(R.id.regionsErrorGroup).makeGone()
        regionStationsAdapter.setData(data)
        regionStationsAdapter.notifyDataSetChanged()
    }

    inner class ItemViewHolder(parent: ViewGroup) : SimpleViewHolder<Station>(R.layout.regions_list_item, parent), LayoutContainer {

        override val containerView: View? = itemView
        /**
         * Null until the first bind, so a tap on an unbound holder plays nothing.
         */
        private var data: Station? = null

        init {
            // The listener is attached once per holder and reads data at click time, so a recycled
            // holder plays whatever station it was last bound to.
            itemView.setOnClickListener { data?.let { App.player.play(it) } }
        }

        override fun bind(data: Station) {
            this.data = data
            containerView?.findViewById<TextView>(R.id.regionTitle)?.text = data.title
            // Matching is by station name; with no current station the comparison fails and the
            // row is black. Both branches set a colour because holders are reused, and a recycled
            // row would otherwise keep an old highlight.
            if (App.player.currentStation.value?.name == data.name) {
                containerView?.findViewById<TextView>(R.id.regionTitle)?.setTextColor(Color.parseColor("#f15a26"))
            } else containerView?.findViewById<TextView>(R.id.regionTitle)?.setTextColor(Color.parseColor("#000000"))
        }
    }
}
