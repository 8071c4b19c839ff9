package mediadao;

import com.cyvifen.android.filter_internal_media.database.tables.MovieDbTable;

import java.util.List;

public interface MovieDao {
    /** Inserts or replaces the rows with the same Hash. */
    void insert(List<MovieDbTable> movies);

    MovieDbTable getByHash(String hash);

    /** Deletes rows whose StartTime is more than maxAge ms before now. */
    int deleteOlderThan(long now, long maxAge);
}
