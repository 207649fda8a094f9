/*
 * Stand-in for the Godot engine's UsedByGodot annotation: marks the plug-in methods that game
 * scripts may call. Kept at run time, so a host can find them.
 */
package org.godotengine.godot.plugin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface UsedByGodot {}
