/*
 * Shows the TMDB title logo on the details screen and is meant to run on the main thread. With an
 * empty URL it hides the logo and shows the title and rating row. Otherwise it hides that row and
 * sizes the logo box from dimension resources, with density-scaled defaults. It then records the
 * URL in the activity's public tmdbLogoUrl field when one exists, and has Glide load the image at
 * the box size.
 */
package com.belbenix.unitvpro;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;

import java.lang.reflect.Field;

/**
 * Main-thread UI for the TMDB hero logo (fixed-size box, start-aligned, no stretch).
 */
public class MovieDetailsLogoUiRunnable implements Runnable
{
    private static final String TAG = "TmdbLogoSeries";

    private final FragmentActivity activity;
    private final String logoUrl;
    private final int requestSeq;

    public MovieDetailsLogoUiRunnable(FragmentActivity activity, String logoUrl,
        int requestSeq)
    {
        this.activity = activity;
        // Null is stored as empty, so run() needs only an isEmpty check to choose the hide path.
        this.logoUrl = logoUrl != null ? logoUrl : "";
        this.requestSeq = requestSeq;
    }

    @Override
    public void run()
    {
        // Glide.with throws for a destroyed activity, so finishing or destroyed activities are
        // skipped before any view or load work.
        if(activity == null || activity.isFinishing() || activity.isDestroyed())
            return;
        int logoId = activity.getResources().getIdentifier("iv_tmdb_logo", "id",
            activity.getPackageName());
        int rowId = activity.getResources().getIdentifier("layout_title_rating_row", "id",
            activity.getPackageName());
        ImageView ivLogo = (ImageView)activity.findViewById(logoId);
        View titleRatingRow = activity.findViewById(rowId);
        if(ivLogo == null)
        {
            Log.d(TAG, "details: iv_tmdb_logo null");
            return;
        }
        // The logo and the title row swap visibility, so an empty URL brings the text title back.
        if(logoUrl.isEmpty())
        {
            ivLogo.setVisibility(View.GONE);
            if(titleRatingRow != null)
                titleRatingRow.setVisibility(View.VISIBLE);
            return;
        }
        if(titleRatingRow != null)
            titleRatingRow.setVisibility(View.GONE);
        applyLogoBox(activity, ivLogo);
        ivLogo.setVisibility(View.VISIBLE);
        Log.d(TAG, "details: showing logo");
        storeLogoUrlField(activity, logoUrl);
        int maxW = dimen(activity, "app_movie_details_logo_box_w");
        int maxH = dimen(activity, "app_movie_details_logo_box_h");
        // Uses the same 300 by 72 dp defaults as applyLogoBox, so the decode size matches the box.
        if(maxW <= 0)
            maxW = (int)(300 * activity.getResources().getDisplayMetrics().density);
        if(maxH <= 0)
            maxH = (int)(72 * activity.getResources().getDisplayMetrics().density);
        // override caps the decode at the box size and fitCenter keeps the aspect ratio. A 1000 by
        // 200 logo into 600 by 144 px scales by min(0.6, 0.72) = 0.6 to 600 by 120.
        Glide.with((Context)activity)
            .load(logoUrl)
            .override(maxW, maxH)
            .fitCenter()
            .into(ivLogo);
    }

    private static void applyLogoBox(FragmentActivity a, ImageView ivLogo)
    {
        int w = dimen(a, "app_movie_details_logo_box_w");
        int h = dimen(a, "app_movie_details_logo_box_h");
        int top = dimen(a, "app_movie_details_logo_margin_top");
        if(w <= 0)
            w = (int)(300 * a.getResources().getDisplayMetrics().density);
        if(h <= 0)
            h = (int)(72 * a.getResources().getDisplayMetrics().density);
        // The top margin defaults to 16 dp. The bottom margin comes from
        // app_movie_details_content_gap and is 0 when that dimension is missing.
        if(top <= 0)
            top = (int)(16 * a.getResources().getDisplayMetrics().density);
        ViewGroup.LayoutParams lp = ivLogo.getLayoutParams();
        if(lp instanceof LinearLayout.LayoutParams)
        {
            LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams)lp;
            llp.width = w;
            llp.height = h;
            llp.gravity = Gravity.START;
            llp.topMargin = top;
            llp.setMarginStart(0);
            llp.bottomMargin = dimen(a, "app_movie_details_content_gap");
            ivLogo.setLayoutParams(llp);
        }
        else if(lp != null)
        {
            lp.width = w;
            lp.height = h;
            ivLogo.setLayoutParams(lp);
        }
        ivLogo.setScaleType(ImageView.ScaleType.FIT_START);
        ivLogo.setAdjustViewBounds(false);
    }

    private static void storeLogoUrlField(FragmentActivity a, String url)
    {
        try
        {
            Class<?> cls = a.getClass();
            // getField finds only public fields, inherited ones included; a missing field leaves
            // the activity unchanged.
            Field f = cls.getField("tmdbLogoUrl");
            f.set(a, url);
        }
        catch(Exception e)
        {
        }
    }

    private static int dimen(FragmentActivity a, String name)
    {
        int id = a.getResources().getIdentifier(name, "dimen", a.getPackageName());
        return id != 0 ? a.getResources().getDimensionPixelSize(id) : 0;
    }
}
