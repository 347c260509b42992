/*
 * Small generic collection helpers (iteration with the iterator exposed, list mapping, set and map
 * builders), plus the status bar height read from the platform's own dimension resource.
 */
package ru.daltano.rreader.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Util {

    /**
     * The iterator is passed along so the function can call it.remove() and drop the current
     * element without a ConcurrentModificationException.
     */
    public static <T> void iterate(Collection<T> collections, IteratorFunction<T> function) {
        Iterator<T> it = collections.iterator();
        while (it.hasNext()) {
            T o = it.next();
            function.call(o, it);
        }
    }

    /**
     * Output keeps the input order and size, one result per element.
     */
    public static <F, T> List<T> transform(List<F> list, Function<F, T> function) {
        List<T> to = new ArrayList<>();
        for (F f : list) {
            to.add(function.call(f));
        }
        return to;
    }

    /**
     * The first exception from the function stops the loop and propagates, so no partial list is
     * returned.
     */
    public static <F, T> List<T> transform(List<F> list, FunctionThrowable<F, T> function) throws Exception {
        List<T> to = new ArrayList<>();
        for (F f : list) {
            to.add(function.call(f));
        }
        return to;
    }

    /**
     * Duplicates collapse, so set(1, 1, 2) gives a two-element set.
     */
    public static <T> Set<T> set(T ... items) {
        Set<T> set = new HashSet<>();
        for (T item : items) {
            set.add(item);
        }
        return set;
    }

    public static <T, V> Map<T, V> mapOf(T k1, V v1) {
        Map<T, V> map = new HashMap<>();
        map.put(k1, v1);
        return map;
    }

    /**
     * The maps are built from the last pair backwards, so k1 is put last and wins on equal keys:
     * mapOf("a", 1, "a", 2) gives {a=1}.
     */
    public static <T, V> Map<T, V> mapOf(T k1, V v1, T k2, V v2) {
        Map<T, V> map = mapOf(k2, v2);
        map.put(k1, v1);
        return map;
    }

    public static <T, V> Map<T, V> mapOf(T k1, V v1, T k2, V v2, T k3, V v3) {
        Map<T, V> map = mapOf(k2, v2, k3, v3);
        map.put(k1, v1);
        return map;
    }

    public static int getStatusBarHeight(Activity activity) {
        int r = 0;
        // getIdentifier returns 0 when the resource is not found, so the method then returns 0.
        int rid = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (rid > 0) {
            r = activity.getResources().getDimensionPixelSize(rid);
        }
        return r;
    }
}
