/*
 * Holds one movie entry from the get_vod_streams list, filled by Gson through the SerializedName
 * keys; the getters hand the parsed values back unchanged.
 */
package com.belbenix.unitvpro;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/** A movie, as get_vod_streams returns it. */
public class VodStream {
    /**
     * A missing stream_id leaves 0, since the field is a primitive int, while missing strings and
     * the backdrop list stay null.
     */
    @SerializedName("stream_id")
    private int streamId;
    @SerializedName("name")
    private String name;
    @SerializedName("stream_icon")
    private String streamIcon;
    @SerializedName("category_id")
    private String categoryId;
    @SerializedName("container_extension")
    private String containerExtension;
    @SerializedName("added")
    private String added;
    @SerializedName("backdrop_path")
    private List<String> backdropPath;

    public int getStreamId() {
        return streamId;
    }

    public String getName() {
        return name;
    }

    public String getStreamIcon() {
        return streamIcon;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public String getContainerExtension() {
        return containerExtension;
    }

    public String getAdded() {
        return added;
    }

    public List<String> getBackdropPath() {
        return backdropPath;
    }
}
