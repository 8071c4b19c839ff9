// Stand-in for Firebase Performance's config resolver (ConfigResolver; firebase-perf is not
// served): one shared instance.
package com.google.firebase.perf.config;

public class ConfigResolver {
    private static ConfigResolver instance;

    public static synchronized ConfigResolver getInstance() {
        if (instance == null) {
            instance = new ConfigResolver();
        }
        return instance;
    }
}
