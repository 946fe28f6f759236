/*
 * Shows a dialog asking whether to resume at the saved position, formatted as m:ss by
 * PlaybackProgressStore.formatResumeLabel. The positive button runs onContinue, while the negative
 * button and cancelling the dialog both run onFromStart.
 */
@file:JvmName("PlaybackProgressStoreKt")

package com.belbenix.unitvpro

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

fun AppCompatActivity.showResumePlaybackDialog(
    positionMs: Long,
    onContinue: () -> Unit,
    onFromStart: () -> Unit
) {
    val label = PlaybackProgressStore.formatResumeLabel(positionMs)
    AlertDialog.Builder(this)
        .setTitle("Continuar de onde parou?")
        .setMessage("Há uma reprodução salva aos $label.\n\nDeseja continuar de onde parou?")
        .setPositiveButton("Continuar") { _, _ -> onContinue() }
        .setNegativeButton("Do início") { _, _ -> onFromStart() }
        .setOnCancelListener { onFromStart() }
        .setCancelable(true)
        .show()
}
