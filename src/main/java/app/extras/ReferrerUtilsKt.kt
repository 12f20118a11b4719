/*
 * Turns intent extras or a map into a PersistableBundle through an ExtrasBuilder's "_" key, or an
 * empty bundle when none results, and reads an intent's referrer.
 */
package app.extras

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.BadParcelableException
import android.os.BaseBundle
import android.os.Bundle
import android.os.PersistableBundle

const val PWA_KEY = "pwa"
fun extractExtras(intent: Intent?) = ExtrasBuilder().apply { put("_", intent?.extras) }.bundle.getPersistableBundle("_") ?: PersistableBundle()
fun mapToExtras(map: Map<*, *>?) = ExtrasBuilder().apply { put("_", map) }.bundle.getPersistableBundle("_") ?: PersistableBundle()

/**
 * Tries the intent's extras first, then Activity's own getReferrer, since a member wins over this
 * extension.
 */
val Activity?.referrer: Uri? get() = (this?.intent?.let { getIntentReferrer(it) }) ?: this?.referrer

fun parseReferrer(bundle: BaseBundle?): Uri? = (
    try {
        ((bundle as? Bundle)?.getParcelable<Uri>(Intent.EXTRA_REFERRER)
            ?: bundle?.getString(Intent.EXTRA_REFERRER_NAME)?.let { Uri.parse(it) })
    }
    catch(ex: BadParcelableException) { null }
        )?.let {
            // A referrer of a web app gets its own scheme
            when (bundle?.getString(PWA_KEY)?.isNotBlank()) {
                true -> it.buildUpon().scheme("android-pwa").build()
                    else -> it
            }
        }

fun getIntentReferrer(intent: Intent?): Uri? = parseReferrer(intent?.extras)
