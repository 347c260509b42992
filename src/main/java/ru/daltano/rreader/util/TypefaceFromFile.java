/*
 * Creates a Typeface from a file path through Typeface.createFromFile, which is looked up by
 * reflection; when the lookup fails the object reports itself unavailable and returns null for
 * every file.
 */
package ru.daltano.rreader.util;

import android.graphics.Typeface;

import java.lang.reflect.Method;

public class TypefaceFromFile {
    private Method createFromFile;

    public TypefaceFromFile() {
        try {
            // Looked up once per instance, so repeated createTypeface calls pay no further lookup
            // cost.
            createFromFile = Typeface.class.getMethod("createFromFile", String.class);
        } catch (Exception e) {
            // method not available on this platform
        }
    }

    public boolean isAvailable() {
        return createFromFile != null;
    }

    public Typeface createTypeface(String file) {
        Typeface tf = null;
        if (createFromFile != null) {
            try {
                // The null receiver works because createFromFile is static.
                Object o = createFromFile.invoke(null, file);
                if (o instanceof Typeface) {
                    tf = (Typeface) o;
                }
            } catch (Exception e) {
                // ignore, null is returned
            }
        }
        return tf;
    }
}
