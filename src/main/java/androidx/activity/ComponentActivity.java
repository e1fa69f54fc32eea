/*
 * Activity base class that only builds a Context on a directory.
 */
package androidx.activity;

import android.content.Context;

import java.io.File;

public class ComponentActivity extends Context {
    public ComponentActivity(File dir) {
        super(dir);
    }
}
