/*
 * Keeps the last MainActivity passed to set as a weak reference; get returns null before any set
 * or after the activity is collected.
 */
package com.nordabex.baimusic;

/** 全局弱引用 MainActivity */
public class MainActivityRef {
    private static java.lang.ref.WeakReference<MainActivity> ref;
    public static void set(MainActivity a) { ref = new java.lang.ref.WeakReference<>(a); }
    public static MainActivity get() { return ref != null ? ref.get() : null; }
}
