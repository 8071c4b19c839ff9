package com.cyvifen.android.filter_internal_media.database.tables;

/**
 * Row of MovieDbTable: the decision on one video, keyed by its hash. Decisions are 1 (block),
 * 0 (allow) or null (none yet); StartTime is when the row was written, in ms.
 */
public class MovieDbTable {
    public String Hash;
    public String activePath;
    public Integer tempDecision;
    public Integer finalDecision;
    public Integer userDecision;
    public long StartTime;

    public MovieDbTable(String Hash, String activePath, Integer finalDecision, long StartTime) {
        this.Hash = Hash;
        this.activePath = activePath;
        this.finalDecision = finalDecision;
        this.StartTime = StartTime;
    }
}
