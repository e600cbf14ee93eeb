/*
 * Stream describes one audio stream and stores itself in a Parcel as four strings followed by an
 * int for the default flag. Station writes and reads each of its streams through these methods, so
 * this field order is also part of Station's parcel layout.
 */
package ru.calteto.box.data

import android.os.Parcel
import android.os.Parcelable

data class Stream(
		// Тип аудио-потока
		var type: String = "",
		// Битрейт потока
		var bitrate: String = "",
		// Название потока
		var title: String = "",
		// Адрес потока
		var url: String = "",
		// Является ли поток потоком по умолчанию
		var default: Boolean = false) : Parcelable {

	companion object CREATOR : Parcelable.Creator<Stream> {
		override fun createFromParcel(parcel: Parcel): Stream {
			return Stream(
					parcel.readString(),
					parcel.readString(),
					parcel.readString(),
					parcel.readString(),
					parcel.readInt() != 0
			)
		}

		override fun newArray(size: Int): Array<Stream?> {
			return arrayOfNulls(size)
		}
	}

	override fun describeContents(): Int {
		return 0
	}

	override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
		writeString(type)
		writeString(bitrate)
		writeString(title)
		writeString(url)
		// The reader treats any nonzero int as true, so this value writes 1 or 0.
		writeInt(if (default) 1 else 0)
	}
}
