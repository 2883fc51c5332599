/*
 * Wraps one private SharedPreferences file in a process-wide singleton. Callers must get the
 * instance, call setContext and then init before any read or write, because every other method
 * uses the handle that init opens. Each setter opens a new editor, puts one value, applies it and
 * returns the controller so writes can be chained. Getters read directly and return the given
 * default when the key is absent.
 */
package com.fentero.courier.BackgroundGeolocation;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesController {
    /**
     * Created lazily by getInstance and kept for the life of the process, so the context and
     * preferences handle set on it are shared by all callers.
     */
    private static SharedPreferencesController instance;
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;
    private Context context;

    private SharedPreferencesController() {
    }

    public SharedPreferencesController setContext(Context context) {
        this.context = context;
        return this;
    }

    public static SharedPreferencesController getInstance() {
        if (SharedPreferencesController.instance == null) {
            SharedPreferencesController.instance = new SharedPreferencesController();
        }

        return SharedPreferencesController.instance;
    }
    
    /**
     * With no context set, the call on the null context throws a NullPointerException.
     */
    public SharedPreferencesController init() {
        this.sharedPreferences = this.context.getSharedPreferences("com.alopeyk.courier", Context.MODE_PRIVATE);
        return this;
    }

    public void clearPrefs() {
        // clear and remove each use a new editor and apply it, so getters see the change at once
        // while the disk write happens in the background.
        SharedPreferences.Editor editor = this.openEditor();
        editor.clear();
        editor.apply();
    }

    public void remove(String key) {
        SharedPreferences.Editor editor = this.openEditor();
        editor.remove(key);
        editor.apply();
    }

    public SharedPreferencesController setInteger(String key, int value) {
        this.closeEditer(this.openEditor().putInt(key, value));
        return this;
    }

    /**
     * The double is cast to long, which truncates toward zero: 12.9 is stored as 12 and -12.9 as
     * -12.
     */
    public SharedPreferencesController setLong(String key, double value) {
        this.closeEditer(this.openEditor().putLong(key, (long) value));
        return this;
    }

    public SharedPreferencesController setFloat(String key, float value) {
        this.closeEditer(this.openEditor().putFloat(key, value));
        return this;
    }

    public SharedPreferencesController setString(String key, String value) {
        this.closeEditer(openEditor().putString(key, value));
        return this;
    }

    public SharedPreferencesController setBoolean(String key, boolean value) {
        this.closeEditer(openEditor().putBoolean(key, value));
        return this;
    }

    /**
     * Each call returns a fresh editor, so every setter commits on its own instead of batching.
     */
    private SharedPreferences.Editor openEditor() {
        return this.sharedPreferences.edit();
    }

    public String getString(String key, String defaultValue) {
        return this.sharedPreferences.getString(key, defaultValue);
    }

    public int getInteger(String key, int defaultValue) {
        return this.sharedPreferences.getInt(key, defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return this.sharedPreferences.getBoolean(key, defaultValue);
    }

    public long getLong(String key, long defaultValue) {
        return this.sharedPreferences.getLong(key, defaultValue);
    }

    public float getFloat(String key, float defaultValue) {
        return this.sharedPreferences.getFloat(key, defaultValue);
    }

    private void closeEditer(SharedPreferences.Editor editor) {
        editor.apply();
    }
}
