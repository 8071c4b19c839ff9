// Stand-in for the dependency-injection provider interface (javax.inject.Provider) that the
// perf module's providers implement under this obfuscated name.
package r8;

public interface a_2<T> {
    T get();
}
