package com.belbenix.unitvpro;

import com.google.gson.annotations.SerializedName;

/**
 * One programme of get_short_epg. The server sends title and description in Base64; the times
 * are Unix seconds.
 */
public class EpgListing {
    @SerializedName("id")
    private final String id;
    @SerializedName("channel_id")
    private final String channelId;
    @SerializedName("title")
    private final String title;
    @SerializedName("start")
    private final String start;
    @SerializedName("end")
    private final String end;
    @SerializedName("description")
    private final String description;
    @SerializedName("start_timestamp")
    private final Long startTimestamp;
    @SerializedName("stop_timestamp")
    private final Long stopTimestamp;

    public EpgListing(String id, String channelId, String title, String start, String end,
                      String description, Long startTimestamp, Long stopTimestamp) {
        this.id = id;
        this.channelId = channelId;
        this.title = title;
        this.start = start;
        this.end = end;
        this.description = description;
        this.startTimestamp = startTimestamp;
        this.stopTimestamp = stopTimestamp;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public Long getStartTimestamp() {
        return startTimestamp;
    }

    public Long getStopTimestamp() {
        return stopTimestamp;
    }
}
