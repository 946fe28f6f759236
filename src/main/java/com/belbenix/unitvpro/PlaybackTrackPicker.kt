/*
 * Lets the user pick one audio track or one video quality from the tracks the player currently
 * exposes. Both public entry points share one dialog path. It checks that the player exists and is
 * not idle, then gathers supported tracks of the requested type using a caller-supplied label
 * builder, and makes repeated labels unique. On a tap, it replaces any earlier override of that
 * type with one that pins the chosen track. The dialog keeps the track groups captured when it
 * opened, so its list reflects the tracks of that moment.
 */
package com.belbenix.unitvpro

import android.content.Context
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import java.util.Locale

/**
 * Seleção explícita de faixa de áudio e de qualidade de vídeo.
 */
object PlaybackTrackPicker {

    fun showAudioPicker(activity: AppCompatActivity, player: ExoPlayer?) {
        showPicker(
            activity,
            player,
            activity.getString(R.string.track_picker_audio_title),
            C.TRACK_TYPE_AUDIO
        ) { f -> buildAudioLabel(activity, f) }
    }

    fun showVideoQualityPicker(activity: AppCompatActivity, player: ExoPlayer?) {
        showPicker(
            activity,
            player,
            activity.getString(R.string.track_picker_quality_title),
            C.TRACK_TYPE_VIDEO
        ) { f -> buildVideoLabel(activity, f) }
    }

    private fun showPicker(
        activity: AppCompatActivity,
        player: ExoPlayer?,
        title: String,
        trackType: Int,
        label: (Format) -> String
    ) {
        if (player == null) {
            Toast.makeText(activity, R.string.track_picker_player_unavailable, Toast.LENGTH_SHORT)
                .show()
            return
        }
        // Idle means no media is prepared, so there are no tracks to list, and a toast asks the
        // user to load something first.
        if (player.playbackState == Player.STATE_IDLE) {
            Toast.makeText(activity, R.string.track_picker_load_first, Toast.LENGTH_SHORT).show()
            return
        }
        val entries = collectTrackEntries(player, trackType, label)
        if (entries.isEmpty()) {
            AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(R.string.track_picker_no_tracks)
                .setPositiveButton(android.R.string.ok, null)
                .show()
            return
        }
        // Dialog item positions match the indices of entries, so which maps straight back to its
        // TrackEntry.
        val labels = entries.map { it.first }.toTypedArray()
        AlertDialog.Builder(activity)
            .setTitle(title)
            .setItems(labels) { _, which ->
                applyOverride(player, trackType, entries[which].second)
            }
            .show()
    }

    private fun collectTrackEntries(
        player: ExoPlayer,
        trackType: Int,
        label: (Format) -> String
    ): List<Pair<String, TrackEntry>> {
        val out = ArrayList<Pair<String, TrackEntry>>()
        val tracks = player.currentTracks
        for (group in tracks.groups) {
            if (group.type != trackType) continue
            for (i in 0 until group.length) {
                // Unsupported tracks are skipped, but i stays the track's real position in the
                // group, because the override addresses tracks by that index.
                if (!group.isTrackSupported(i)) continue
                val format = group.getTrackFormat(i)
                val lab = label(format)
                out.add(lab to TrackEntry(group, i))
            }
        }
        return dedupeLabels(out)
    }

    /**
     * Garante rótulos únicos, numerando as repetições.
     */
    private fun dedupeLabels(items: List<Pair<String, TrackEntry>>): List<Pair<String, TrackEntry>> {
        // Counts each label as it appears, so the first keeps its text and later copies get a
        // suffix, while the order is kept: "1280×720", "1280×720", "1280×720" becomes "1280×720",
        // "1280×720 (2)", "1280×720 (3)".
        val seen = LinkedHashMap<String, Int>()
        val out = ArrayList<Pair<String, TrackEntry>>()
        for ((lab, entry) in items) {
            val n = (seen[lab] ?: 0) + 1
            seen[lab] = n
            val unique = if (n == 1) lab else "$lab ($n)"
            out.add(unique to entry)
        }
        return out
    }

    private fun applyOverride(player: ExoPlayer, trackType: Int, entry: TrackEntry) {
        val override = TrackSelectionOverride(
            entry.group.mediaTrackGroup,
            listOf(entry.trackIndex)
        )
        // Clearing overrides of this type before adding the new one leaves at most one override
        // per type, and overrides of the other track type stay as they were.
        player.trackSelectionParameters =
            player.trackSelectionParameters.buildUpon()
                .clearOverridesOfType(trackType)
                .addOverride(override)
                .build()
    }

    private fun buildAudioLabel(context: Context, f: Format): String {
        val lang = f.language?.takeIf { it.isNotBlank() }
        // Turns a language tag into its display name in the default locale, for example "pt" into
        // "Portuguese" on an English device. An empty name leaves langDisplay blank, and an
        // exception falls back to the upper-cased code.
        val langDisplay = lang?.let { code ->
            try {
                Locale.forLanguageTag(code).displayName.takeIf { it.isNotEmpty() } ?: ""
            } catch (_: Exception) {
                code.uppercase(Locale.getDefault())
            }
        } ?: ""
        val label = f.label?.takeIf { it.isNotBlank() }
        var out = ""
        // Joins the label and the language with " · " when both exist, otherwise uses whichever
        // one exists, and otherwise uses the default string.
        if (!label.isNullOrEmpty() && langDisplay.isNotEmpty()) {
            out = "$label · $langDisplay"
        } else if (!label.isNullOrEmpty()) {
            out = label
        } else if (langDisplay.isNotEmpty()) {
            out = langDisplay
        } else {
            out = context.getString(R.string.track_picker_audio_default)
        }
        return out
    }

    private fun buildVideoLabel(context: Context, f: Format): String {
        // For example, width 1920, height 1080 and bitrate 4500999 give "1920×1080 · 4500 kbps",
        // since integer division truncates. Values that are not positive are left out.
        val res = if (f.width > 0 && f.height > 0) "${f.width}×${f.height}" else null
        val br = if (f.bitrate > 0) "${f.bitrate / 1000} kbps" else null
        val label = f.label?.takeIf { it.isNotBlank() }
        var out = listOfNotNull(res, br, label).joinToString(" · ")
        if (out.isEmpty()) {
            out = context.getString(R.string.track_picker_quality_default)
        }
        return out
    }

    /**
     * trackIndex is the position inside group, not inside the whole track list.
     */
    private data class TrackEntry(val group: Tracks.Group, val trackIndex: Int)
}
