/*
 * Stand-in for the Godot engine's plug-in base class (org.godotengine.godot.plugin.GodotPlugin):
 * a plain stand-in, as the engine can't run here. It gives a plug-in its activity and context,
 * the lifecycle hooks that the engine calls, and emitSignal, checked as the engine checks it.
 */
package org.godotengine.godot.plugin;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import java.util.Collections;
import java.util.Set;

import org.godotengine.godot.Godot;

public abstract class GodotPlugin {
    private final Godot godot;

    public GodotPlugin(Godot godot) {
        this.godot = godot;
    }

    public Activity getActivity() {
        return godot.getActivity();
    }

    public Context getContext() {
        return getActivity();
    }

    public void runOnUiThread(Runnable action) {
        getActivity().runOnUiThread(action);
    }

    public abstract String getPluginName();

    public Set<SignalInfo> getPluginSignals() {
        return Collections.emptySet();
    }

    /** Returns a view that the engine lays over the game, or null. */
    public View onMainCreate(Activity activity) {
        return null;
    }

    /**
     * Nothing in these stubs calls the lifecycle hooks, which the engine calls through the
     * activity's life, so a host must call them itself.
     */
    public void onGodotSetupCompleted() {}

    public void onMainResume() {}

    public void onMainDestroy() {}

    public boolean shouldBeOnTop() {
        return true;
    }

    /** Refuses a signal that getPluginSignals does not declare, or arguments that don't match. */
    protected void emitSignal(String name, Object... args) {
        SignalInfo info = null;
        for (SignalInfo declared : getPluginSignals())
            if (declared.getName().equals(name)) info = declared;
        if (info == null)
            throw new IllegalArgumentException("Signal " + name + " is not declared");
        Class<?>[] types = info.getParamTypes();
        if (types.length != args.length)
            throw new IllegalArgumentException("Signal " + name + " takes " + types.length + " arguments");
        for (int i = 0; i < types.length; i++) {
            if (!types[i].isInstance(args[i]))
                throw new IllegalArgumentException("Argument " + i + " of " + name + " is not " + types[i].getSimpleName());
        }
        godot.onSignal(this, name, args);
    }
}
