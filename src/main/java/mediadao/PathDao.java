package mediadao;

import com.cyvifen.android.filter_internal_media.database.tables.PathMovieDbTable;

import java.util.List;

public interface PathDao {
    /** Inserts or replaces the rows with the same Path. */
    void insert(List<PathMovieDbTable> paths);

    PathMovieDbTable getByPath(String path);

    /** Deletes rows whose startTime is more than maxAge ms before now. */
    int deleteOlderThan(long now, long maxAge);
}
