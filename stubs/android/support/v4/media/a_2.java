// Stand-in for an R8-generated helper (android.support.v4.media.a_2). The reporting database's
// generated code calls it only with a registered database callback, and none is ever registered.
package android.support.v4.media;

public class a_2 {
    public static void a(Object callback) {
    }
}
