/*
 * Builds the rows of a cast list in a RecyclerView. Each row shows a name and a photo, taken from
 * two parallel lists at the same index. The row layout and its two child views are found by
 * resource name at runtime. Photos load through Glide as a fixed square, center-cropped, and rows
 * with no URL get their image cleared instead.
 */
package com.belbenix.unitvpro;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import java.util.List;

public class DetailsCastAdapter extends RecyclerView.Adapter<DetailsCastAdapter.VH> {

    private final Context context;
    private final List<String> names;
    private final List<String> photoUrls;
    /**
     * Photo edge in pixels, computed as 56 dp times the screen density. At density 2.0 this is 112
     * px, used for both width and height of the Glide request.
     */
    private final int photoPx;

    public DetailsCastAdapter(Context context, List<String> names, List<String> photoUrls) {
        this.context = context;
        this.names = names;
        this.photoUrls = photoUrls;
        this.photoPx = (int) (56 * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        // getIdentifier returns 0 when no layout with this name exists in the package.
        int layoutRes = context.getResources().getIdentifier(
                "item_cast_person",
                "layout",
                context.getPackageName());
        View itemView =
                LayoutInflater.from(context).inflate(layoutRes, parent, false);
        return new VH(itemView);
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        holder.name.setText((CharSequence) this.names.get(position));
        String url = (String) this.photoUrls.get(position);
        // Cancelling the Glide request and clearing the drawable keeps a recycled holder from
        // showing the previous person's photo, or from receiving a late load meant for it.
        if (url == null || url.isEmpty()) {
            Glide.with(this.context).clear(holder.photo);
            holder.photo.setImageDrawable(null);
            return;
        }

        ((RequestBuilder) ((RequestBuilder) Glide.with(this.context).load(url).override(this.photoPx, this.photoPx)).centerCrop()).into(holder.photo);
    }

    @Override
    public int getItemCount() {
        // The count comes from names alone, so photoUrls must hold at least as many entries, or
        // binding throws IndexOutOfBoundsException.
        return this.names.size();
    }

    static final class VH extends RecyclerView.ViewHolder {

        final ImageView photo;
        final TextView name;

        VH(View itemView) {
            super(itemView);
            Context ctx = itemView.getContext();
            String pkg = ctx.getPackageName();
            int photoId = ctx.getResources().getIdentifier("iv_cast_photo", "id", pkg);
            int nameId = ctx.getResources().getIdentifier("tv_cast_name", "id", pkg);
            photo = (ImageView) itemView.findViewById(photoId);
            name = (TextView) itemView.findViewById(nameId);
        }
    }
}
