/*
 * Each test and the example build one host, call start before using the plug-ins, and read emitted
 * signals with take. take first settles the main looper and the plug-ins' threads named hwm-, so
 * asynchronous work has finished before the list is copied. Signals may arrive from those threads
 * while take reads them, so the listener and take share a copy-on-write list. resume and destroy
 * pass lifecycle calls on to every plug-in, so tests can check what plug-ins do around them.
 */
package org.miterio.platform;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.FileProvider;

import com.google.android.gms.ads.FullScreenAd;

import java.lang.reflect.Field;
import java.security.Security;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import keystore.AndroidKeyStoreProvider;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.robolectric.Robolectric;

/**
 * Plays the Godot engine's part for the tests and the example: builds an activity and a Godot on
 * it, which loads the plug-ins that the packaged manifest registers, lays each plug-in's view over
 * the activity's content and records every signal as "Plugin.signal arg arg...".
 */
final class HwmHost {
    final Activity activity;
    final Godot godot;
    /** The view that each plug-in's onMainCreate returned, by plug-in name. */
    final Map<String, View> views = new HashMap<>();
    /**
     * A copy-on-write list, because the listener can run on plug-in threads while take copies and
     * trims the list on the test thread.
     */
    private final List<String> signals = new CopyOnWriteArrayList<>();

    HwmHost() throws Exception {
        // setup drives the activity through create, start and resume, so plug-ins get a visible
        // activity to add their views to.
        this(Robolectric.buildActivity(Activity.class).setup().get());
    }

    HwmHost(Activity activity) throws Exception {
        // Security providers are global to the JVM, and every test builds a host, so the keystore
        // provider is added only when it is not yet registered.
        if (Security.getProvider(AndroidKeyStoreProvider.NAME) == null)
            Security.addProvider(new AndroidKeyStoreProvider());
        // The no-fill switch is static, and a test that set it would otherwise leave later tests
        // without ads.
        FullScreenAd.setNoFill(false);
        // Each test has new app folders in the same class loader; FileProvider caches the old ones.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        this.activity = activity;
        godot = new Godot(activity);
        // Each signal becomes one line, for example HwmAds availability with argument Available as
        // HwmAds.availability Available. An empty argument leaves two spaces in a row.
        godot.setSignalListener((plugin, signal, args) -> {
            StringBuilder line = new StringBuilder(plugin).append('.').append(signal);
            for (Object arg : args) line.append(' ').append(arg);
            signals.add(line.toString());
        });
        for (GodotPlugin plugin : godot.getPlugins()) {
            // A plug-in that returns no view is still recorded, with a null value, but nothing is
            // added to the activity.
            View view = plugin.onMainCreate(activity);
            views.put(plugin.getPluginName(), view);
            if (view != null) activity.addContentView(view, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /** The engine's setup completes and the game resumes. */
    HwmHost start() {
        // Setup completes on every plug-in before any of them resumes; p11 relies on this order
        // for platform_resumed.
        for (GodotPlugin plugin : godot.getPlugins()) plugin.onGodotSetupCompleted();
        resume();
        return this;
    }

    void resume() {
        for (GodotPlugin plugin : godot.getPlugins()) plugin.onMainResume();
    }

    void destroy() {
        for (GodotPlugin plugin : godot.getPlugins()) plugin.onMainDestroy();
    }

    <T extends GodotPlugin> T plugin(Class<T> type) {
        // Returns the first loaded plug-in of that type and fails loudly instead of returning
        // null.
        for (GodotPlugin plugin : godot.getPlugins())
            if (type.isInstance(plugin)) return type.cast(plugin);
        throw new IllegalStateException(type + " is not loaded");
    }

    /** Runs the main looper until it and the plug-ins' own threads are idle, at most 10 s. */
    void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = false;
            for (Thread thread : Thread.getAllStackTraces().keySet())
                busy |= thread.getName().startsWith("hwm-") && thread.isAlive();
            // Both conditions are checked after idling, because plug-in threads can post new work
            // to the main looper while they finish.
            if (!busy && shadowOf(Looper.getMainLooper()).isIdle()) return;
            // When the deadline passes, settle returns without an error, and take then returns
            // whatever was recorded by then.
            Thread.sleep(10);
        }
    }

    /** Settles, then returns the signals recorded since the last call. */
    List<String> take() throws InterruptedException {
        settle();
        List<String> taken = new ArrayList<>(signals);
        // Only the copied lines are removed, so a signal added between the copy and the removal
        // stays for the next take.
        signals.removeAll(taken);
        return taken;
    }
}
