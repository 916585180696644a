/*
 * Extension helpers for HomeFragment that open a document picker, enable or disable the start
 * button, format byte counts with SI prefixes and compute a point value from a DetectType.
 * actionFileSearch first runs verifyStoragePermissions on API 23 and above, and launches the
 * picker only when that check passes. The picker's result comes back through the fragment's
 * onActivityResult under READ_REQUEST_CODE.
 */
package com.torroren.honyaku.util

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.torroren.honyaku.R
import com.torroren.honyaku.ui.home.HomeFragment
import java.text.CharacterIterator
import java.text.StringCharacterIterator

/**
 * Extension properties cannot hold state, so this getter returns the constant 42 each time it is
 * read.
 */
val HomeFragment.READ_REQUEST_CODE: Int
    get() = 42

fun HomeFragment.actionFileSearch() {
    if (Build.VERSION.SDK_INT >= 23 && !verifyStoragePermissions()) {
        requireContext().toast(rstr(R.string.file_permission))
        return
    }

    val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
    intent.addCategory(Intent.CATEGORY_OPENABLE)
    intent.type = "*/*"
    startActivityForResult(intent, READ_REQUEST_CODE)
}

//persmission method.
fun HomeFragment.verifyStoragePermissions(): Boolean {
    // Check if we have location permission
    val result = ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION)
    if (result == PackageManager.PERMISSION_GRANTED) {
        return true
    }

    val writePermission = ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
    // Requesting the permission is asynchronous, so the method returns false and actionFileSearch
    // shows a toast; the user has to start the search again once access is granted.
    if (writePermission != PackageManager.PERMISSION_GRANTED) {
        // We don't have permission so prompt the user
        ActivityCompat.requestPermissions(
                requireActivity(),
                PERMISSIONS_STORAGE,
                REQUEST_EXTERNAL_STORAGE
        )
        return false
    }

    return true
}

fun HomeFragment.drawTransBtn(status: Boolean) {
    // Before the fragment's view exists, or after it is destroyed, view is null and the call does
    // nothing.
    val btn = view?.findViewById<TextView>(R.id.startBtn)
    if (status) {
        btn?.isEnabled = true
    } else {
        btn?.isEnabled = false
    }
}

fun HomeFragment.humanReadableByteCountSI(bytes: Int): String {
    var bytes = bytes
    if (-1000 < bytes && bytes < 1000) {
        return "$bytes B"
    }
    val ci: CharacterIterator = StringCharacterIterator("kMGTPE")
    // The prefix iterator starts on 'k'. Using 999950 as the threshold makes values that would
    // round to 1000.0 move up a unit. For example, 1500000 is divided once to 1500 and the
    // iterator advances to 'M', which gives "1.5 MB".
    while (bytes <= -999950 || bytes >= 999950) {
        bytes /= 1000
        ci.next()
    }
    return java.lang.String.format("%.1f %cB", bytes / 1000.0, ci.current())
}

fun HomeFragment.getPoint(type: DetectType): Int {
    return when (type) {
        DetectType.video,
        DetectType.video_audio -> {
            durationTime.toInt()
        }
        DetectType.video_text_audio -> {
            // This type counts double; the other video types count durationTime once.
            durationTime.toInt() * 2
        }
        DetectType.image -> 1
    }
}
