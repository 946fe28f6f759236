package com.belbenix.unitvpro;

import com.google.gson.annotations.SerializedName;

/** A live channel, as get_live_streams returns it. */
public class LiveStream implements Cloneable {
    @SerializedName("stream_id")
    private int streamId;
    @SerializedName("name")
    private String name;
    @SerializedName("stream_icon")
    private String streamIcon;
    @SerializedName("epg_channel_id")
    private String epgChannelId;
    @SerializedName("category_id")
    private String categoryId;

    public int getStreamId() {
        return streamId;
    }

    public String getName() {
        return name;
    }

    public String getStreamIcon() {
        return streamIcon;
    }

    public String getEpgChannelId() {
        return epgChannelId;
    }

    public String getCategoryId() {
        return categoryId;
    }

    /** The same channel under another name (the Home lists channels by their cleaned names). */
    public LiveStream copy(String name) {
        try {
            LiveStream copy = (LiveStream) super.clone();
            copy.name = name;
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    /** The id get_short_epg takes for this channel: its stream id. */
    public int resolveEpgStreamId() {
        return streamId;
    }
}
