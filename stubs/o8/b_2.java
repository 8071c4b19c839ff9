// Stand-in for the dependency-injection null check helper, named only under this obfuscated name.
package o8;

public final class b_2 {
    public static <T> T c(T reference, String errorMessage) {
        if (reference == null) {
            throw new NullPointerException(errorMessage);
        }
        return reference;
    }
}
