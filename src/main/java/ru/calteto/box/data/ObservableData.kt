/*
 * Lets a value and its loading flag be observed as one holder; only the data setter notifies, so
 * isLoading must be set before data.
 */
package ru.calteto.box.data

import android.os.Looper
import androidx.lifecycle.LiveData

/**
 * A LiveData whose value is the holder itself: observers read data and isLoading from it. Setting data
 * notifies them.
 */
class ObservableData<T>(data: T, var isLoading: Boolean = false) : LiveData<ObservableData<T>>() {
    var data: T = data
        set(value) {
            field = value
            if (Looper.myLooper() == Looper.getMainLooper()) setValue(this) else postValue(this)
        }

    init {
        // Goes through the setter so the initial value is published; the property initializer
        // alone notifies nobody.
        this.data = data
    }
}
