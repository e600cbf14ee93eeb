/*
 * Station picker dialog: a three-column grid of the loaded config's stations, empty when the
 * config is missing.
 */
package ru.calteto.box.ui.screens.alarm

import android.app.AlertDialog
import android.content.Context
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import by.vkatz.katzext.adapters.SimpleRecyclerViewAdapter
import com.squareup.picasso.Picasso
import ru.calteto.box.App
import ru.calteto.box.R
import ru.calteto.box.data.Station

/**
 * A grid of the config's stations, logo and title; a pick hands the station on and closes the dialog.
 */
object StationSelectionGridDialog {
    fun show(context: Context, onSelected: (Station) -> Unit) {
        val grid = RecyclerView(context)
        // Created before the adapter so each item's click can dismiss it.
        val dialog = AlertDialog.Builder(context).setView(grid).create()
        grid.layoutManager = GridLayoutManager(context, 3)
        // Items are keyed by station name.
        grid.adapter = SimpleRecyclerViewAdapter<Station>(App.data.coreData.data?.stations ?: ArrayList(), { it.name }, R.layout.station_grid_item, { station ->
            itemView.findViewById<TextView>(R.id.stationGridTitle).text = station.title
            val logo = itemView.findViewById<ImageView>(R.id.stationGridLogo)
            val url = station.logos[App.THREAD_IMAGE_KEY]
            // A missing or empty logo url shows the placeholder without loading; otherwise Picasso
            // shows it until the image arrives.
            if (url.isNullOrEmpty()) logo.setImageResource(R.drawable.ic_image_placeholder)
            else Picasso.get().load(url).placeholder(R.drawable.ic_image_placeholder).into(logo)
            itemView.setOnClickListener {
                // The dialog closes before the callback runs.
                dialog.dismiss()
                onSelected(station)
            }
        })
        dialog.show()
    }
}
