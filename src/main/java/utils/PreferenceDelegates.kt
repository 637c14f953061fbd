package utils

import android.content.SharedPreferences
import java.util.Calendar
import java.util.concurrent.TimeUnit
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

// Property delegates that keep a value in SharedPreferences under a key, so a class declares its
// stored settings as plain properties (see RateTheAppManager).

/** False until set. */
fun SharedPreferences.boolean(key: String): ReadWriteProperty<Any?, Boolean> = object : ReadWriteProperty<Any?, Boolean> {
    override fun getValue(thisRef: Any?, property: KProperty<*>) = getBoolean(key, false)
    override fun setValue(thisRef: Any?, property: KProperty<*>, value: Boolean) = edit().putBoolean(key, value).apply()
}

/** 0 until set. */
fun SharedPreferences.int(key: String): ReadWriteProperty<Any?, Int> = object : ReadWriteProperty<Any?, Int> {
    override fun getValue(thisRef: Any?, property: KProperty<*>) = getInt(key, 0)
    override fun setValue(thisRef: Any?, property: KProperty<*>, value: Int) = edit().putInt(key, value).apply()
}

/** "" until set. */
fun SharedPreferences.string(key: String): ReadWriteProperty<Any?, String> = object : ReadWriteProperty<Any?, String> {
    override fun getValue(thisRef: Any?, property: KProperty<*>) = getString(key, null) ?: ""
    override fun setValue(thisRef: Any?, property: KProperty<*>, value: String) = edit().putString(key, value).apply()
}

/**
 * A point in time kept as the text of its epoch milliseconds (so a reader can test getString(key)
 * for "never set"); the current time until set.
 */
fun SharedPreferences.calendar(key: String): ReadWriteProperty<Any?, Calendar> = object : ReadWriteProperty<Any?, Calendar> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): Calendar =
        Calendar.getInstance().apply { getString(key, null)?.let { timeInMillis = it.toLong() } }
    override fun setValue(thisRef: Any?, property: KProperty<*>, value: Calendar) =
        edit().putString(key, value.timeInMillis.toString()).apply()
}

val Calendar.year: Int
    get() = get(Calendar.YEAR)

/** Whole days from other to this one. */
fun Calendar.daysSince(other: Calendar): Int =
    TimeUnit.MILLISECONDS.toDays(timeInMillis - other.timeInMillis).toInt()
