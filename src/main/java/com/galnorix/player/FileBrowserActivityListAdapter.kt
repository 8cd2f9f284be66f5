/*
 * Builds each file-browser row as an icon plus text whose first line is the name, ellipsized to
 * fit, and whose optional smaller second line joins a loudness result with a duration, tag summary
 * or probing placeholder. The label comes from the adapter's own strings, while everything else is
 * looked up from the activity's entry at the same position, so the two lists must stay
 * index-aligned.
 */
package com.galnorix.player

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.style.RelativeSizeSpan
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

class FileBrowserActivityListAdapter(private val activity: FileBrowserActivity, items: ArrayList<String>) : ArrayAdapter<String>(activity, android.R.layout.simple_list_item_activated_1, items) {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = super.getView(position, convertView, parent)
        // getOrNull leaves a row with no entry, and so no details, when the shown list is shorter
        // than the items.
        val entry = activity.shown.getOrNull(position)
        val row = view as TextView
        row.setCompoundDrawablesRelativeWithIntrinsicBounds(activity.iconFor(entry), 0, 0, 0)
        row.compoundDrawablePadding = (8 * row.resources.displayMetrics.density).toInt()
        val id = if (entry != null) activity.probeKey(entry) else null
        val tagged = if (id != null) activity.tags[id] else null
        // The placeholder is used only for files, never directories, whose key is still being
        // probed.
        val probing = id != null && entry != null && !entry.directory && activity.probing.contains(id)
        // Albums prefer their rendered tag summary; otherwise the format label, such as FLAC, is
        // followed by the tag text or the placeholder.
        val duration = if (entry is FileBrowserActivity.Entry.Album) {
            // The uppercased extension of the "path" query parameter, of the "name" one (disc
            // albums), or of the Uri path, labels the album's format.
            val location = entry.source.getQueryParameter("path") ?: entry.source.getQueryParameter("name") ?: entry.source.path.orEmpty()
            val ext = location.substringAfterLast('.').uppercase()
            entry.tags?.forAlbum(listOf(ext), entry.durationMs)?.render()
                ?: SpannableStringBuilder(ext).apply { (tagged ?: if (probing) activity.skeleton else null)?.let { append(" · ").append(it) } }
        } else tagged ?: if (probing) activity.skeleton else null
        val name = getItem(position) ?: ""
        // Before layout the parent's width is 0, so the screen width is used instead.
        val width = parent.width.takeIf { it > 0 } ?: row.resources.displayMetrics.widthPixels
        val iconWidth = row.compoundDrawablesRelative.firstOrNull()?.intrinsicWidth ?: 0
        val avail = width - row.paddingLeft - row.paddingRight - iconWidth - row.compoundDrawablePadding
        // Ellipsizing the name to one line's width keeps it on the first line, leaving the second
        // line for the details under maxLines 2.
        val shown: CharSequence = if (avail > 0) TextUtils.ellipsize(name, row.paint, avail.toFloat(), TextUtils.TruncateAt.END) else name
        val spannable = SpannableStringBuilder(shown)
        val source = when (entry) {
            is FileBrowserActivity.Entry.Local -> android.net.Uri.fromFile(entry.file)
            is FileBrowserActivity.Entry.Remote -> activity.remoteShare?.let { RemoteFiles.uri(it, entry.path, entry.size) }
            is FileBrowserActivity.Entry.Disc -> activity.disc?.let { IsoFiles.uri(it, entry.file) }
            is FileBrowserActivity.Entry.Album -> entry.source
            else -> null
        }
        val loudness = source?.let { activity.loudnessDebug[Normalization.sourceKey(it)] }
        if (duration != null || loudness != null) {
            spannable.append('\n')
            if (loudness != null) spannable.append(loudness)
            if (duration != null) {
                if (loudness != null) spannable.append(" · ")
                spannable.append(duration)
            }
            // Starting at shown.length, the span covers the newline and the details, drawing them
            // at 92% size.
            spannable.setSpan(RelativeSizeSpan(0.92f), shown.length, spannable.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        row.text = spannable
        row.maxLines = 2
        row.ellipsize = TextUtils.TruncateAt.END
        return view
    }
}
