/*
 * Drives the plug-ins from a text script. run reads the file named by the calls system property,
 * skips blank and '#' lines, puts the app's files and cache paths in place of {files} and {cache},
 * and passes each line to run(String). That method either simulates a device event through
 * Robolectric shadows, key events, broadcasts or the overlay's accessibility actions, or reaches a
 * plug-in's @UsedByGodot method by reflection through call. After startup and after every line,
 * report prints the signals from HwmHost.take and every activity started since, so each step's
 * output follows its own line.
 */
package org.miterio.platform;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;

import com.google.android.gms.ads.FullScreenAd;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.UsedByGodot;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The example host: plays the Godot engine's part for the plug-ins and runs the calls file given
 * with -Dcalls=<file>, one line at a time (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class HwmExample {
    private HwmHost host;

    @Test
    public void run() throws Exception {
        String calls = System.getProperty("calls");
        if (calls == null) {
            System.out.println("Give a calls file: mvn -q test -Dtest=HwmExample -Dcalls=<file>");
            return;
        }
        // start runs onGodotSetupCompleted and then resume on every plug-in, so the first report
        // prints the startup signals before any script line runs.
        host = new HwmHost().start();
        report();
        for (String raw : Files.readAllLines(Path.of(calls))) {
            String line = raw.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            // The substitution happens before the command is parsed, so a path such as
            // {files}/updates/new.apk works in any argument, including those passed to plug-in
            // methods.
            line = line.replace("{files}", host.activity.getFilesDir().getPath())
                    .replace("{cache}", host.activity.getCacheDir().getPath());
            // A failing line only prints its exception; the script goes on with the next line, and
            // report still runs so signals emitted before the failure are not lost.
            try {
                run(line);
            } catch (Exception failure) {
                System.out.println("error " + line + ": " + failure);
            }
            report();
        }
    }

    /** Prints the signals and the started activities that the last step gave. */
    private void report() throws InterruptedException {
        for (String signal : host.take()) System.out.println("signal " + signal);
        Intent started;
        // getNextStartedActivity removes each intent it returns, so this loop drains the queue and
        // an activity is printed once only.
        while ((started = shadowOf(host.activity).getNextStartedActivity()) != null)
            System.out.println("started " + describe(started));
    }

    private void run(String line) throws Exception {
        // The first word picks the command. words[1] keeps the rest with its spaces for call,
        // while args splits it on single spaces, so two spaces in a row give an empty argument.
        String[] words = line.split(" ", 2);
        String rest = words.length > 1 ? words[1] : "";
        String[] args = rest.split(" ");
        Context context = host.activity;
        switch (words[0]) {
            case "stage":
                File updates = new File(context.getFilesDir(), "updates");
                updates.mkdirs();
                // stage <source> <name> copies a file into files/updates/<name>, replacing one
                // already there; mkdirs comes first because Files.copy does not create the folder.
                Files.copy(Path.of(args[0]), new File(updates, args[1]).toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
                return;
            case "key":
                // Any word but up means volume down. Each press sends a down event and then an up
                // event through the decor view, the way a real key arrives.
                int code = args[0].equals("up") ? KeyEvent.KEYCODE_VOLUME_UP : KeyEvent.KEYCODE_VOLUME_DOWN;
                for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP})
                    host.activity.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(action, code));
                return;
            case "activate":
                // activate <name> presses the widget; activate <name> <value> sets a slider's
                // progress or a text field's text instead.
                activate(args[0], args.length > 1 ? args[1] : null);
                return;
            case "scroll":
                // Any word but forward scrolls backward.
                overlay().performAccessibilityAction(args[0].equals("forward")
                        ? AccessibilityNodeInfo.ACTION_SCROLL_FORWARD
                        : AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD, null);
                return;
            case "battery":
                // The value is in tenths of a degree Celsius, as BatteryManager reports it:
                // battery 312 stands for 31.2 °C. A sticky broadcast stays available to later
                // registerReceiver calls.
                context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                        .putExtra(BatteryManager.EXTRA_TEMPERATURE, Integer.parseInt(args[0])));
                return;
            case "thermal":
                shadowOf(context.getSystemService(PowerManager.class))
                        .setCurrentThermalStatus(Integer.parseInt(args[0]));
                return;
            case "font":
                RuntimeEnvironment.setFontScale(Float.parseFloat(args[0]));
                return;
            case "installs":
                // Only the word allowed grants the permission; any other word takes it away.
                shadowOf(context.getPackageManager()).setCanRequestPackageInstalls(args[0].equals("allowed"));
                return;
            case "ad":
                // Only ad watch passes true to finishShownAd; in the tests, true ends a rewarded
                // ad with Earned and false with Dismissed.
                if (!FullScreenAd.finishShownAd(host.activity, args[0].equals("watch")))
                    System.out.println("no ad on screen");
                return;
            case "ads":
                // ads nofill makes later loads end in NoFill; any other word lets them fill again.
                FullScreenAd.setNoFill(args[0].equals("nofill"));
                return;
            case "resume":
                host.resume();
                return;
            case "destroy":
                host.destroy();
                return;
            default:
                // Every other first word is taken as Plugin.method, for example
                // HwmPlatform.get_thermal_status.
                call(words[0], rest);
        }
    }

    /** Calls a plug-in's @UsedByGodot method as a game script would. */
    private void call(String target, String rest) throws Exception {
        // The target is split at its first dot into plug-in name and method name. A target with no
        // dot matches no plug-in and ends in unknown line. The first annotated method with that
        // name is called, so overloads with the same name are not told apart.
        int dot = target.indexOf('.');
        for (GodotPlugin plugin : host.godot.getPlugins()) {
            if (dot < 0 || !plugin.getPluginName().equals(target.substring(0, dot))) continue;
            for (Method method : plugin.getClass().getMethods()) {
                if (!method.isAnnotationPresent(UsedByGodot.class)
                        || !method.getName().equals(target.substring(dot + 1))) continue;
                Class<?>[] types = method.getParameterTypes();
                // The split limit gives the last parameter everything after the earlier ones,
                // spaces included: for HwmPlatform.share_png <base64> My score, the caption
                // arrives as My score. A method without parameters ignores the rest of the line.
                String[] args = types.length == 0 ? new String[0] : rest.split(" ", types.length);
                Object[] values = new Object[types.length];
                // Missing arguments become empty strings. convert turns them into false for a
                // boolean, and into a NumberFormatException for numbers, which run prints as an
                // error.
                for (int i = 0; i < types.length; i++) values[i] = convert(types[i], i < args.length ? args[i] : "");
                Object result = method.invoke(plugin, values);
                // Only non-void methods print a return line, so the output shows whether a call
                // returned something.
                if (method.getReturnType() != void.class) System.out.println("return " + result);
                return;
            }
        }
        System.out.println("unknown line: " + target + " " + rest);
    }

    /**
     * Parses only the four primitive types the plug-in methods take. Every other parameter gets
     * the text as it is, which suits String parameters.
     */
    private static Object convert(Class<?> type, String text) {
        if (type == boolean.class) return Boolean.parseBoolean(text);
        if (type == int.class) return Integer.parseInt(text);
        if (type == long.class) return Long.parseLong(text);
        if (type == double.class) return Double.parseDouble(text);
        return text;
    }

    private ViewGroup overlay() {
        // The overlay is the view HwmPlatform's onMainCreate returned, which HwmHost records by
        // plug-in name.
        return (ViewGroup) host.views.get("HwmPlatform");
    }

    /** An accessibility service acts on the mirrored widget whose description starts with name. */
    private void activate(String name, String value) {
        ViewGroup overlay = overlay();
        for (int i = 0; i < overlay.getChildCount(); i++) {
            View widget = overlay.getChildAt(i);
            CharSequence description = widget.getContentDescription();
            // This is a prefix match in child order: the first widget whose description starts
            // with name wins, so activate pl would press a widget described as play.
            if (description == null || !description.toString().startsWith(name)) continue;
            Bundle arguments = new Bundle();
            if (value == null) {
                widget.performAccessibilityAction(AccessibilityNodeInfo.ACTION_CLICK, null);
            } else if ("slider".equals(widget.getTag())) {
                arguments.putFloat(AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE, Float.parseFloat(value));
                widget.performAccessibilityAction(android.R.id.accessibilityActionSetProgress, arguments);
            } else {
                arguments.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, value);
                widget.performAccessibilityAction(AccessibilityNodeInfo.ACTION_SET_TEXT, arguments);
            }
            return;
        }
        System.out.println("no widget " + name);
    }

    private static String describe(Intent intent) {
        // A chooser carries the shared intent in EXTRA_INTENT. The printed line keeps the outer
        // intent's action, such as the chooser's, but takes data, type, text and stream from the
        // inner intent when there is one.
        Intent shared = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        Intent shown = shared != null ? shared : intent;
        StringBuilder text = new StringBuilder(intent.getAction());
        if (shown.getData() != null) text.append(" data=").append(shown.getData());
        if (shown.getType() != null) text.append(" type=").append(shown.getType());
        if (shown.getStringExtra(Intent.EXTRA_TEXT) != null)
            text.append(" text=").append(shown.getStringExtra(Intent.EXTRA_TEXT));
        Uri stream = shown.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        if (stream != null) text.append(" stream=").append(stream);
        return text.toString();
    }
}
