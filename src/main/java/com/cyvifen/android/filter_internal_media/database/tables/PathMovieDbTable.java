package com.cyvifen.android.filter_internal_media.database.tables;

/**
 * Row of PathMovieDbTable: the hash of the video at one file path; startTime is when the row was
 * written, in ms.
 */
public class PathMovieDbTable {
    public String Path;
    public String shortHash;
    public long startTime;

    public PathMovieDbTable(String Path, String shortHash, long startTime) {
        this.Path = Path;
        this.shortHash = shortHash;
        this.startTime = startTime;
    }
}
