/*
 * Station holds one radio station's metadata and converts it to and from an Android Parcel.
 * CREATOR rebuilds a Station by reading values in the same order that writeToParcel writes them.
 * The map and the list are each written as a count followed by their entries. Nested streams and
 * the optional location use their own parcel methods, and a 1/0 flag comes before the location.
 */
package ru.calteto.box.data

import android.os.Parcel
import android.os.Parcelable

data class Station(
		// Является ли эта радиостанция станцией по умолчанию
		var default: Boolean = false,
		// Тип станции
		var type: String = "",
		// Идентификатор станции
		var name: String = "",
		// Название станции
		var title: String = "",
		// Адрес плейлиста станции
		var playlistUrl: String = "",
		// Адрес плейлиста станции (уменьшенная версия)
		var shortPlaylistUrl: String = "",
		// Хранилище версий логотипов станции
		var logos: HashMap<String, String> = HashMap(),
		// Потоки радиостанции
		var streams: ArrayList<Stream> = ArrayList(),
		// Порядок сортировки станции
		var sort: Long = 0,
		// Локация
		var location: Location? = null) : Parcelable {

	companion object CREATOR : Parcelable.Creator<Station> {
		override fun createFromParcel(parcel: Parcel): Station {
			// These arguments must be read in the same order writeToParcel writes them, because a
			// single change in order moves every later read out of place.
			return Station(
					parcel.readInt() != 0,
					parcel.readString(),
					parcel.readString(),
					parcel.readString(),
					parcel.readString(),
					parcel.readString(),
					HashMap<String, String>().also {
						// The count comes first, followed by that many key and value string pairs,
						// so a count of 2 reads four strings.
						val size = parcel.readInt()
						for (count in 0 until size)
							it[parcel.readString()] = parcel.readString()
					},
					ArrayList<Stream>().also{
						val size = parcel.readInt()
						for (count in 0 until size)
							it.add(Stream.createFromParcel(parcel))
					},
					parcel.readLong(),
					if (parcel.readInt() != 0) Location.createFromParcel(parcel) else null
				)
		}

		override fun newArray(size: Int): Array<Station?> {
			return arrayOfNulls(size)
		}
	}

	override fun describeContents(): Int {
		return 0
	}

	override fun writeToParcel(dest: Parcel, flags: Int) {
		dest.also {
			it.writeInt(if (default) 1 else 0)
			it.writeString(type)
			it.writeString(name)
			it.writeString(title)
			it.writeString(playlistUrl)
			it.writeString(shortPlaylistUrl)
			it.writeInt(logos.size)
			logos.entries.forEach { pair ->
				it.writeString(pair.key)
				it.writeString(pair.value)
			}
			it.writeInt(streams.size)
			streams.forEach { stream ->
				stream.writeToParcel(it, 0)
			}
			it.writeLong(sort)

			// The reader uses this 1/0 flag to decide whether a Location follows, so a null
			// location writes only the 0.
			if (location != null) {
				it.writeInt(1)
				location?.writeToParcel(it, 0)
			} else {
				it.writeInt(0)
			}
		}
	}
}
