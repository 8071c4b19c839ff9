package mediacache;

import com.cyvifen.android.filter_internal_media.database.AppMediaDatabase;
import com.cyvifen.android.filter_internal_media.database.tables.MovieDbTable;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Decisions per video hash: new ones are held here until flush() writes them to MovieDbTable.
 */
public class HashCache {
    private static final HashCache instance = new HashCache();
    private final LinkedHashMap<String, MovieDbTable> pending = new LinkedHashMap<>();

    public static HashCache getInstance() {
        return instance;
    }

    public synchronized void put(MovieDbTable movie) {
        pending.put(movie.Hash, movie);
    }

    /** The pending entry, else the stored row, else null. */
    public MovieDbTable get(String hash) {
        synchronized (this) {
            MovieDbTable movie = pending.get(hash);
            if (movie != null)
                return movie;
        }
        return AppMediaDatabase.getInstance().movieDao().getByHash(hash);
    }

    public void flush() {
        ArrayList<MovieDbTable> movies;
        synchronized (this) {
            if (pending.isEmpty())
                return;
            movies = new ArrayList<>(pending.values());
        }
        AppMediaDatabase.getInstance().movieDao().insert(movies);
        // Entries leave the cache only once stored, so a lookup meanwhile still finds them.
        synchronized (this) {
            for (MovieDbTable entry : movies)
                pending.remove(entry.Hash, entry);
        }
    }
}
