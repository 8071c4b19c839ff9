package mediacache;

import com.cyvifen.android.filter_internal_media.database.AppMediaDatabase;
import com.cyvifen.android.filter_internal_media.database.tables.PathMovieDbTable;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Video hash per file path: new entries are held here until flush() writes them to
 * PathMovieDbTable.
 */
public class PathCache {
    private static final PathCache instance = new PathCache();
    private final LinkedHashMap<String, PathMovieDbTable> pending = new LinkedHashMap<>();

    public static PathCache getInstance() {
        return instance;
    }

    public synchronized void put(PathMovieDbTable path) {
        pending.put(path.Path, path);
    }

    /** The hash of the video at path: pending, else stored, else null. */
    public String getHash(String path) {
        PathMovieDbTable entry;
        synchronized (this) {
            entry = pending.get(path);
        }
        if (entry == null)
            entry = AppMediaDatabase.getInstance().pathDao().getByPath(path);
        return entry == null ? null : entry.shortHash;
    }

    public void flush() {
        ArrayList<PathMovieDbTable> paths;
        synchronized (this) {
            if (pending.isEmpty())
                return;
            paths = new ArrayList<>(pending.values());
        }
        AppMediaDatabase.getInstance().pathDao().insert(paths);
        // Entries leave the cache only once stored, so a lookup meanwhile still finds them.
        synchronized (this) {
            for (PathMovieDbTable entry : paths)
                pending.remove(entry.Path, entry);
        }
    }
}
