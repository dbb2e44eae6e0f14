package local.nexremote.viewer.data

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** Saved computers and the settings the screens read, over SharedPreferences. */
class Prefs(context: Context) {
    private val sp = context.getSharedPreferences("nexremote", Context.MODE_PRIVATE)

    /** Saved computers in the order they were first saved. */
    fun computers(): List<Computer> {
        val arr = JSONArray(sp.getString("computers", "[]"))
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            Computer(o.getString("id"), o.optString("name"), o.optString("password"))
        }
    }

    /** Saves [c]; an entry with the same ID is replaced in place, so there is one entry per ID. */
    fun save(c: Computer) {
        val list = computers().toMutableList()
        val i = list.indexOfFirst { it.id == c.id }
        if (i >= 0) list[i] = c else list.add(c)
        write(list)
    }

    fun remove(id: String) = write(computers().filter { it.id != id })

    private fun write(list: List<Computer>) {
        val arr = JSONArray()
        list.forEach { arr.put(JSONObject().put("id", it.id).put("name", it.name).put("password", it.password)) }
        sp.edit().putString("computers", arr.toString()).apply()
    }

    /** The signalling server; the update metadata comes over HTTP from the same host. */
    var serverUrl: String
        get() = sp.getString("serverUrl", null) ?: "ws://127.0.0.1:8765/ws"
        set(v) = sp.edit().putString("serverUrl", v).apply()

    var quality: String
        get() = sp.getString("quality", null) ?: "med"
        set(v) = sp.edit().putString("quality", v).apply()

    var sound: Boolean
        get() = sp.getBoolean("sound", true)
        set(v) = sp.edit().putBoolean("sound", v).apply()

    var clipboard: Boolean
        get() = sp.getBoolean("clipboard", true)
        set(v) = sp.edit().putBoolean("clipboard", v).apply()

    var touchpadMode: Boolean
        get() = sp.getBoolean("touchpadMode", true)
        set(v) = sp.edit().putBoolean("touchpadMode", v).apply()

    var helpShown: Boolean
        get() = sp.getBoolean("helpShown", false)
        set(v) = sp.edit().putBoolean("helpShown", v).apply()

    /** The name of each quality option that the session's Tune menu lists. */
    fun qualityLabel(v: String): String = when (v) {
        "eco" -> "Экономия трафика"
        "med" -> "Сбалансированное"
        "high" -> "Высокое качество"
        else -> v
    }
}
