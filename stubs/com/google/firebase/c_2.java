// Stand-in for the Firebase app object (FirebaseApp), which the code names only under this
// obfuscated name and no package serves. It only carries the app context.
package com.google.firebase;

import android.content.Context;

public class c_2 {
    private final Context context;

    public c_2(Context context) {
        this.context = context;
    }

    public Context getApplicationContext() {
        return context;
    }
}
