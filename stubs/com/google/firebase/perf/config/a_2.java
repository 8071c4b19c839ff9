// Stand-in for Firebase Performance's config resolver, named only under this obfuscated name:
// one shared instance.
package com.google.firebase.perf.config;

public class a_2 {
    private static a_2 instance;

    public static synchronized a_2 f() {
        if (instance == null) {
            instance = new a_2();
        }
        return instance;
    }
}
