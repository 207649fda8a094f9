/*
 * Stand-in for the Godot engine's Godot object (org.godotengine.godot.Godot). The engine has
 * native code that can't run here; this plain stand-in does the part that the plug-ins rest on:
 * it loads the plug-ins that the application's manifest registers and hands on their signals.
 */
package org.godotengine.godot;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.godotengine.godot.plugin.GodotPlugin;

public class Godot {
    /** Meta-data name prefix under which a library registers a plug-in class. */
    private static final String PLUGIN_PREFIX = "org.godotengine.plugin.v2.";

    /** Receives every signal that a plug-in emits, from any thread. */
    public interface SignalListener {
        void onSignal(String plugin, String signal, Object[] args);
    }

    private final Activity activity;
    private final List<GodotPlugin> plugins = new ArrayList<>();
    private volatile SignalListener listener;

    /** Builds the engine on the game's activity and loads the registered plug-ins. */
    public Godot(Activity activity) throws Exception {
        this.activity = activity;
        Bundle metaData = activity.getPackageManager().getApplicationInfo(
                activity.getPackageName(), PackageManager.GET_META_DATA).metaData;
        if (metaData == null) return;
        for (String name : metaData.keySet()) {
            if (!name.startsWith(PLUGIN_PREFIX)) continue;
            plugins.add((GodotPlugin) Class.forName(metaData.getString(name))
                    .getConstructor(Godot.class).newInstance(this));
        }
    }

    public Activity getActivity() {
        return activity;
    }

    public List<GodotPlugin> getPlugins() {
        return Collections.unmodifiableList(plugins);
    }

    public void setSignalListener(SignalListener listener) {
        this.listener = listener;
    }

    /** Called by GodotPlugin.emitSignal once the signal has been checked. */
    public void onSignal(GodotPlugin plugin, String signal, Object[] args) {
        SignalListener current = listener;
        if (current != null) current.onSignal(plugin.getPluginName(), signal, args);
    }
}
