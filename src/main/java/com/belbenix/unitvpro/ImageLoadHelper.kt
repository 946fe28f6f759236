/*
 * Loads a poster into an ImageView through Glide, center-cropped, with stock Android drawables
 * shown while loading and on failure. A null or blank URL is passed to Glide as null, so no fetch
 * is attempted and the view ends on a drawable instead.
 */
package com.belbenix.unitvpro

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy

object ImageLoadHelper {

    fun loadPoster(view: ImageView, url: String?) {
        Glide.with(view.context)
            .load(if (url.isNullOrBlank()) null else url)
            .placeholder(android.R.drawable.ic_menu_gallery)
            .error(android.R.drawable.ic_menu_report_image)
            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
            .centerCrop()
            .into(view)
    }
}
