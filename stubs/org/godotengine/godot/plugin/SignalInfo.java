/*
 * Stand-in for the Godot engine's SignalInfo (org.godotengine.godot.plugin.SignalInfo): a signal's
 * name and parameter types, as a plug-in declares them.
 */
package org.godotengine.godot.plugin;

public final class SignalInfo {
    private final String name;
    private final Class<?>[] paramTypes;

    public SignalInfo(String name, Class<?>... paramTypes) {
        this.name = name;
        this.paramTypes = paramTypes.clone();
    }

    public String getName() {
        return name;
    }

    public Class<?>[] getParamTypes() {
        return paramTypes.clone();
    }
}
