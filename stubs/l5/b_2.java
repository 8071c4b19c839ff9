// Stand-in for Firebase's lazy provider type, named only under this obfuscated name.
package l5;

public interface b_2<T> {
    T get();
}
