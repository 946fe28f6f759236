/*
 * Resizes the movie details screen's views after creation, finding each by resource name and
 * skipping ids that do not resolve. The text width is 52% of the fixed TV layout width. It is set
 * as a max width on text views, as the width of the cast list and of wrap-content row containers,
 * and as a percentage width on the info container. The logo box and actions column get sizes from
 * dimension resources, with density-scaled defaults when a dimension is missing or zero. Every
 * lookup goes through findViewById, so before a content view is set each step finds nothing.
 */
package com.belbenix.unitvpro;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Field;

/**
 * Premium movie details layout: text column at a fixed fraction of the layout width,
 * minimum synopsis lines, fixed-size TMDB logo box, action column width.
 */
public final class MovieDetailsLayoutHelper
{
    /**
     * Share of the layout width given to the text column. For example, a 1920 px layout gives
     * (int)(1920 × 0.52) = 998 px.
     */
    private static final float TEXT_WIDTH_FRACTION = 0.52f;

    private MovieDetailsLayoutHelper()
    {
    }

    public static void tuneAfterCreate(Activity activity)
    {
        if(activity == null)
            return;
        applyPremiumLayout(activity);
    }

    private static void applyPremiumLayout(Activity a)
    {
        // Computed once and reused as the cap for each text view and as the cast list width.
        int textMax = (int)(FixedTvDisplay.layoutWidthPx(a) * TEXT_WIDTH_FRACTION);
        View infoLeft = findView(a, "layout_info_container");
        // Uses a constraint percent width when the parent supports it, and otherwise a fixed pixel
        // width from the same fraction.
        if(infoLeft != null)
            applyConstraintPercentWidth(infoLeft, TEXT_WIDTH_FRACTION);
        applyTextColumnWidth(a, textMax);
        applyLogoBox(a);
        TextView tvSynopsis = findTv(a, "tv_synopsis");
        if(tvSynopsis != null)
        {
            tvSynopsis.setMaxWidth(textMax);
            int lines = a.getResources().getInteger(a.getResources().getIdentifier(
                "app_movie_details_synopsis_max_lines", "integer", a.getPackageName()));
            // The resource line count is raised to at least 4: 3 becomes 4, and 6 stays 6.
            tvSynopsis.setMaxLines(lines < 4 ? 4 : lines);
        }
        TextView tvDirector = findTv(a, "tv_director");
        TextView tvCast = findTv(a, "tv_cast");
        if(tvDirector != null)
            tvDirector.setMaxWidth(textMax);
        if(tvCast != null)
            tvCast.setMaxWidth(textMax);
        View rvCast = findView(a, "rv_cast");
        if(rvCast != null)
        {
            ViewGroup.LayoutParams lp = rvCast.getLayoutParams();
            if(lp != null)
            {
                // The cast list gets this exact width, not just a cap.
                lp.width = textMax;
                rvCast.setLayoutParams(lp);
            }
        }
        View actions = findView(a, "layout_actions_column");
        if(actions != null)
        {
            int min = dimen(a, "app_movie_details_actions_col_min_w");
            // A missing or zero dimension falls back to 148 dp, which is 296 px at density 2.0.
            if(min <= 0)
                min = (int)(148 * a.getResources().getDisplayMetrics().density);
            ViewGroup.LayoutParams lp = actions.getLayoutParams();
            if(lp != null)
            {
                lp.width = min;
                actions.setLayoutParams(lp);
            }
        }
    }

    private static void applyTextColumnWidth(Activity a, int textMax)
    {
        // Ids that do not resolve are 0 and are skipped. tv_director, tv_synopsis and tv_cast get
        // the same max width again in applyPremiumLayout.
        int[] ids = new int[] { id(a, "layout_title_rating_row"),
            id(a, "tv_subtitle"), id(a, "tv_season_count"), id(a, "tv_genres_list"),
            id(a, "tv_director"), id(a, "tv_synopsis"), id(a, "tv_cast"),
            id(a, "tv_cast_label") };
        for(int i = 0; i < ids.length; i++)
        {
            if(ids[i] == 0)
                continue;
            View v = a.findViewById(ids[i]);
            if(v instanceof TextView)
                ((TextView)v).setMaxWidth(textMax);
            else if(v instanceof ViewGroup)
            {
                ViewGroup.LayoutParams lp = v.getLayoutParams();
                // Containers are widened only when they wrap content, so match-parent, zero and
                // fixed widths from the layout are kept.
                if(lp != null && lp.width == ViewGroup.LayoutParams.WRAP_CONTENT)
                {
                    lp.width = textMax;
                    v.setLayoutParams(lp);
                }
            }
        }
    }

    private static void applyLogoBox(Activity a)
    {
        ImageView logo = (ImageView)findView(a, "iv_tmdb_logo");
        if(logo == null)
            return;
        int w = dimen(a, "app_movie_details_logo_box_w");
        int h = dimen(a, "app_movie_details_logo_box_h");
        // Defaults are 300 by 72 dp scaled by density, which is 600 by 144 px at density 2.0.
        if(w <= 0)
            w = (int)(300 * a.getResources().getDisplayMetrics().density);
        if(h <= 0)
            h = (int)(72 * a.getResources().getDisplayMetrics().density);
        ViewGroup.LayoutParams lp = logo.getLayoutParams();
        // Inside a LinearLayout the logo also gets start gravity and a zero start margin; under
        // other parents only the size is set.
        if(lp instanceof LinearLayout.LayoutParams)
        {
            LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams)lp;
            llp.width = w;
            llp.height = h;
            llp.gravity = Gravity.START;
            llp.setMarginStart(0);
            logo.setLayoutParams(llp);
        }
        else if(lp != null)
        {
            lp.width = w;
            lp.height = h;
            logo.setLayoutParams(lp);
        }
        // FIT_START with adjustViewBounds off keeps the box at a fixed size and scales the image,
        // keeping its aspect ratio, against the start edge.
        logo.setScaleType(ImageView.ScaleType.FIT_START);
        logo.setAdjustViewBounds(false);
    }

    private static int id(Activity a, String name)
    {
        return a.getResources().getIdentifier(name, "id", a.getPackageName());
    }

    private static View findView(Activity a, String name)
    {
        int id = id(a, name);
        return id != 0 ? a.findViewById(id) : null;
    }

    private static TextView findTv(Activity a, String name)
    {
        View v = findView(a, name);
        return v instanceof TextView ? (TextView)v : null;
    }

    private static void applyConstraintPercentWidth(View v, float percent)
    {
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        if(lp == null)
            return;
        try
        {
            // With ConstraintLayout params, a width of 0 means match-constraint, so the percent
            // width takes effect. A horizontal bias of 0 pins the view to the start side.
            Class<?> cl = Class.forName("androidx.constraintlayout.widget.ConstraintLayout$LayoutParams");
            if(cl.isInstance(lp))
            {
                Field fWidth = ViewGroup.LayoutParams.class.getDeclaredField("width");
                fWidth.setAccessible(true);
                fWidth.setInt(lp, 0);
                cl.getField("matchConstraintPercentWidth").setFloat(lp, percent);
                cl.getField("horizontalBias").setFloat(lp, 0f);
                v.setLayoutParams(lp);
                return;
            }
        }
        catch(Exception e)
        {
        }
        // Covers any other parent and any exception from the ConstraintLayout path, using a pixel
        // width from the same fraction.
        lp.width = (int)(FixedTvDisplay.layoutWidthPx(v.getContext()) * percent);
        v.setLayoutParams(lp);
    }

    /**
     * Returns 0 for a missing dimension, and callers read 0 as a request for their default.
     */
    private static int dimen(Activity a, String name)
    {
        int id = a.getResources().getIdentifier(name, "dimen", a.getPackageName());
        return id != 0 ? a.getResources().getDimensionPixelSize(id) : 0;
    }
}
