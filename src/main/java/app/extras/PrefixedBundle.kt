/*
 * Wraps a PersistableBundle under a prefix and converts values from intents, bundles and maps into
 * that form. attachTo stores the wrapped bundle as one intent extra named by the prefix, and the
 * parse functions read it back. They merge it with the intent's top-level extras whose keys carry
 * the prefix. filterBundle renames or selects keys by mode, putValue turns each value into
 * something a PersistableBundle can hold, and fromBundle wraps the outcome or yields null on
 * failure.
 */
package app.extras

import android.content.Intent
import android.os.BaseBundle
import android.os.Parcelable
import android.os.PersistableBundle
import logging.LogMessage
import logging.Logger2
import util.stringify
import java.util.Objects

class PrefixedBundle(val prefix: String, val bundle: PersistableBundle) {
    val size get() = this.bundle.size()
    override fun toString()  = stringify(this, this.prefix, this.bundle.size())
    /**
     * Rebuilds the bundle entry by entry through putValue into a new bundle, so keys stay as they
     * are and every value is converted again.
     */
    fun toBundle(log: Logger2?): PersistableBundle {
        bundle.deepCopy()
        val out = PersistableBundle()
        for(k in bundle.keySet())
            putValue(log, prefix, k, bundle[k], out)

        return out
    }

    fun <T> attachTo(intents: T): T {
        // Each intent, or the single one, gets the wrapped bundle itself as one extra named by the
        // prefix, which is the extra parseWithSupport reads back.
        if (intents is Iterable<*>) for(it in intents as Iterable<Intent>) it.putExtra(prefix, bundle)
        else (intents as Intent).putExtra(prefix, bundle)
        return intents
    }

    override fun equals(other: Any?) = when {
        other !is PrefixedBundle -> false
        this === other -> true
        else -> prefix == other.prefix && bundle == other.bundle
    }

    override fun hashCode() = Objects.hash(prefix, bundle)

    companion object BundleConverter {
        /** Keys are taken as they are. */
        const val MODE_NONE = 0
        /** The prefix is cut off the keys that start with it. */
        const val MODE_UNPREFIX = 1
        /** The prefix is put before the keys that lack it. */
        const val MODE_PREFIX = 2
        /** Only keys with the prefix are taken, without it. */
        const val MODE_STRIP = 3
        /** Keys with the prefix are removed from the source bundle. */
        const val MODE_COLLECT = 4

        // Null extras give null without logging; otherwise the wrapper is logged at level 2 when
        // empty or 3 when not, and any exception on the way is logged at level 6 and also gives
        // null.
        fun fromBundle(log: Logger2?, prefix: String, extras: PersistableBundle?): PrefixedBundle? = if (extras == null) null else try {
            val level = if (extras.size() == 0) 2 else 3
            val result = PrefixedBundle(prefix, extras)
            if (log != null && log.isLoggable(level)) {
                val message = log.message("__92e074f6eae5d7aa2278d7f7faab035e__%s", result)
                if (message is LogMessage) log.write(log.tag(), level, message)
                else if (message != null) log.writeFormatted(log.tag(), level, message)
            }

            result
        }catch(ex: Throwable) {
            if (log != null && log.isLoggable(6)) {
                val message = log.errorMessage(ex, "__541e7eeea1132c1b1ec0ffb5a2f729136b2af4cd0f00ea5499a9e66b2c75107c__%s", extras)
                if (message is LogMessage) log.write(log.tag(), 6, message)
                else if (message != null) log.writeFormatted(log.tag(), 6, message)
            }
            null
        }

        // A null source or an unknown mode gives an empty bundle. With prefix "p_" and keys "p_a"
        // and "b", MODE_UNPREFIX yields "a" and "b", MODE_PREFIX "p_a" and "p_b", MODE_STRIP only
        // "a", and MODE_COLLECT yields nothing but removes "p_a" from the source.
        fun filterBundle(log: Logger2?, prefix: String, bundle: BaseBundle?, filter: Int): PersistableBundle {
            val keys = bundle?.keySet() ?: emptySet()
            val result = PersistableBundle(keys.size)
            var list: MutableList<String>? = null
            for(key in keys) {
                val (key, value) = when (filter) {
                    MODE_NONE -> key to bundle?.get(key)
                    // If "p_a" and "a" both exist they map to the same name, and whichever comes
                    // later in the key set wins, because putValue overwrites.
                    MODE_UNPREFIX -> (if (key.startsWith(prefix)) key.substring(prefix.length) else key) to bundle?.get(key)
                    MODE_PREFIX -> (if (!key.startsWith(prefix)) (prefix + key) else key) to bundle?.get(key)
                    MODE_STRIP -> {
                        if (!key.startsWith(prefix)) continue
                        (key.substring(prefix.length))!! to bundle?.get(key)
                    }
                    MODE_COLLECT -> {
                        if (!key.startsWith(prefix)) continue
                        // Keys are only gathered here and removed after the loop, so the key set
                        // is not changed while it is being iterated.
                        if (list == null) list = mutableListOf(key)
                        else list.add(key)
                        continue
                    }
                    else -> continue
                }

                putValue(log, prefix, key, value, result)
            }

            list?.forEach { bundle?.remove(it) }
            return result
        }

        // Returns pb so calls can be chained in the folds below; the prefix is only passed on and
        // never applied to keys here.
        fun putValue(log: Logger2?, prefix: String, key: String, value: Any?, pb: PersistableBundle): PersistableBundle {
            // Empty strings are dropped, and byte, char and short arrays are widened to int
            // arrays. A collection becomes a nested bundle keyed by index plus a dash, with nulls
            // skipped, so [x, null, y] gives "0-" and "2-". Map entries with a null key or value
            // are dropped. PersistableBundle is matched before BaseBundle, so only other bundle
            // kinds are copied recursively with MODE_NONE, and a type with no branch is logged at
            // level 5 and not stored.
            when (value) {
                is CharSequence -> value.toString().apply { if (isNotEmpty()) pb.putString(key, this)}
                is Int -> pb.putInt(key, value)
                is Long -> pb.putLong(key, value)
                is Double -> pb.putDouble(key, value)
                is Boolean -> pb.putBoolean(key, value)
                is Enum<*> -> pb.putString(key, value.toString())
                is Array<*> if (value.javaClass.componentType == String::class.java) -> pb.putStringArray(key, value as Array<String>)
                is ByteArray -> pb.putIntArray(key, IntArray(value.size) { value[it].toInt() })
                is CharArray -> pb.putIntArray(key, IntArray(value.size) { value[it].code })
                is ShortArray -> pb.putIntArray(key, IntArray(value.size) { value[it].toInt() })
                is IntArray -> pb.putIntArray(key, value)
                is LongArray -> pb.putLongArray(key, value)
                is DoubleArray -> pb.putDoubleArray(key, value)
                is BooleanArray -> pb.putBooleanArray(key, value)
                is PersistableBundle -> pb.putPersistableBundle(key, PersistableBundle(value))
                is Collection<*> -> value.mapIndexedNotNull { i, it -> it?.let { i to it } }
                    .fold(PersistableBundle()) { bundle, (i, it) ->
                        PrefixedBundle.putValue(log, prefix, "${i}-", it, bundle)
                    }
                    .let { pb.putPersistableBundle(key, it) }
                is Map<*, *> -> value.entries
                    .mapNotNull { (key, value) -> if (key != null && value != null) key.toString() to value else null }
                    .fold(PersistableBundle()) { bundle, (key, value) ->
                        putValue(log, prefix, key.toString(), value, bundle)
                    }
                    .let { pb.putPersistableBundle(key, it) }
                is BaseBundle -> pb.putPersistableBundle(key, this.filterBundle(log, prefix, value, MODE_NONE))
                is Enum<*> -> pb.putString(key, value.name)
                else -> log?.log(5, "__189fec684195028b1620861b497c66218cf552d4b2ad684cf2910375ee3dcd0d13b5e89289fa5f22df3265654a057cac__%s__1c6120245b109a05178ecaaf41866283__%s__fc1fb81e46441bd713d7002b9b3f261a__%s", key, value, pb)
            }

            return pb
        }

        // Merges the given bundle, with the prefix cut off its keys, and then the intent's extras
        // that start with the prefix, stripped of it. Because the extras are written last, they
        // win on a shared key. A failure in either step is logged at level 6, and an empty or
        // missing result gives null.
        fun extractFromIntent(log: Logger2?, prefix: String, intent: Intent?, bundle: BaseBundle?, supported: Boolean): PersistableBundle? {
            var preResult = if (supported) try { this.filterBundle(log, prefix, bundle, MODE_UNPREFIX) }catch(ex: Throwable) {
                if (log != null && log.isLoggable(6)) {
                    val message = log.errorMessage(ex, "__1db6b3bf8bec65435b17c13a3e69945c86d6ae3ad87b4a7f152cbd7e59a5636bca6049e898aa1f91b293a4447d45c858__%s", bundle)
                    if (message is LogMessage) log.write(log.tag(), 6, message)
                    else if (message != null) log.writeFormatted(log.tag(), 6, message)
                }
                null
            } else null
            try {
                // With supported false only the MODE_COLLECT pass runs; its output is not kept,
                // preResult stays null and the method returns null.
                intent?.extras?.also {
                    // The key equal to the prefix holds the nested bundle itself; removing it
                    // first keeps MODE_STRIP from copying it under the empty key.
                    if (supported) preResult = it.apply { remove(prefix) }.let { this.filterBundle(log, prefix, it, MODE_STRIP) }.let { bundle ->
                        if (preResult != null) {
                            bundle.keySet().forEach { putValue(log, prefix, it, bundle[it], preResult!!) }
                            preResult
                        } else bundle
                    } else this.filterBundle(log, prefix, it, MODE_COLLECT)
                }
            }catch(ex: Throwable) {
                if (log != null && log.isLoggable(6)) {
                    val message = log.errorMessage(ex, "__b16c476013b2e8bbe561d3cd666dd029dea27a7fc1329f08321fd37b79a84fa99fcf07f105f0ce2bc0662187728ceb6e__%s", intent)
                    if (message is LogMessage) log.write(log.tag(), 6, message)
                    else if (message != null) log.writeFormatted(log.tag(), 6, message)
                }
            }
            return preResult?.let { if (it.size() == 0) null else it }
        }

        fun parseIntent(log: Logger2?, prefix: String, intent: Intent?, bundle: BaseBundle?): PrefixedBundle? =
            fromBundle(log, prefix, this.extractFromIntent(log, prefix, intent, bundle, true))

        // For an Intent, the extra named by the prefix is used if it is a bundle. A bundle is
        // taken as that nested bundle with no intent. A map is first converted through putValue
        // under the prefix key and read back. Other types are logged at level 5 and give null.
        fun parseWithSupport(log: Logger2?, prefix: String, intentOrExtras: Any?, supported: Boolean): PrefixedBundle? =
            when (intentOrExtras) {
                is Intent -> extractFromIntent(log, prefix, intentOrExtras,
                    intentOrExtras.getParcelableExtra<Parcelable>(prefix) as? BaseBundle, supported)
                is BaseBundle -> extractFromIntent(log, prefix, null, intentOrExtras, supported)
                is Map<*, *> -> extractFromIntent(log, prefix, null,
                    putValue(log, prefix, prefix, intentOrExtras, PersistableBundle()).getPersistableBundle(prefix), supported)
                null -> null
                else -> {
                    if (log != null && log.isLoggable(5)) {
                        val message = log.message("__3f40e1f7ec5173519f162cf0a7f834f1a851666834310231d2234c114a1de8a2__%s", intentOrExtras)
                        if (message is LogMessage) log.write(log.tag(), 5, message)
                        else if (message != null) log.writeFormatted(log.tag(), 5, message)
                    }
                    null
                }
            }.let { fromBundle(log, prefix, it) }

        fun parse(log: Logger2?, prefix: String, intentOrExtras: Any?): PrefixedBundle?
            = parseWithSupport(log, prefix, intentOrExtras, true)

        fun putValueWithoutLog(key: String, value: Any?, pb: PersistableBundle) {
            // The prefix only reaches filterBundle with MODE_NONE, which ignores it, so the empty
            // prefix does not change what is stored.
            this.putValue(null, "", key, value, pb)
        }
    }
}
