/*
 * Checks the platform plug-in end to end on a Robolectric activity: the accessibility overlay that
 * mirrors a published menu JSON, volume key capture, thermal, battery and font readings, the
 * encrypted session file, sharing through a chooser, and update installs from files/updates. Each
 * test starts a fresh host and drains its startup signals, then calls HwmPlatform's @UsedByGodot
 * methods or the overlay's accessibility actions and compares the signal lines from take. The menu
 * helpers build valid JSON that single tests bend into bad cases. stage builds real APKs with the
 * aapt tool, so the install tests need aapt and the framework resources on the path it names.
 */
package org.miterio.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HwmPlatformTest {
    /**
     * Base64 image data that share_png accepts; p8 checks the shared copy against its first byte.
     */
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==";
    private HwmHost host;
    private HwmPlatform platform;

    @Before
    public void start() throws Exception {
        host = new HwmHost().start();
        platform = host.plugin(HwmPlatform.class);
        host.take();
    }

    /**
     * Builds an enabled, unselected menu node whose name equals its id, with bounds 0,0,10,10.
     * extra is spliced in before the closing brace, so it must start with a comma.
     */
    private static String node(String id, String role, String extra) {
        return "{\"id\":\"" + id + "\",\"role\":\"" + role + "\",\"name\":\"" + id + "\",\"value\":\"\","
                + "\"disabled_reason\":\"\",\"enabled\":true,\"selected\":false,\"bounds\":[0,0,10,10]" + extra + "}";
    }

    /**
     * A menu of schema 1 on a 100 by 100 area; the epoch is what actions and focus requests are
     * matched against.
     */
    private static String menu(long epoch, String... nodes) {
        return "{\"schema_version\":1,\"epoch\":" + epoch + ",\"width\":100,\"height\":100,\"nodes\":["
                + String.join(",", nodes) + "]}";
    }

    private View widget(String id) {
        ViewGroup overlay = (ViewGroup) host.views.get("HwmPlatform");
        for (int i = 0; i < overlay.getChildCount(); i++)
            if (overlay.getChildAt(i).getContentDescription().toString().equals(id)) return overlay.getChildAt(i);
        return null;
    }

    @Test
    public void p1OverlayMirrorsMenuAndReportsActions() throws Exception {
        // A menu with only a schema version has no epoch, size or nodes, so publish_menu refuses
        // it and returns false.
        assertFalse(platform.publish_menu("{\"schema_version\":1}"));
        assertTrue(platform.publish_menu(menu(7, node("play", "button", ""))));
        widget("play").performAccessibilityAction(AccessibilityNodeInfo.ACTION_CLICK, null);
        host.views.get("HwmPlatform").performAccessibilityAction(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD, null);
        // Arguments are joined by spaces, so empty ones show as doubled spaces. The click gives id
        // play, action activate, an empty value and epoch 7. A forward scroll on the overlay gives
        // an empty id, scroll, down and epoch 7.
        assertEquals(List.of("HwmPlatform.accessibility_action play activate  7",
                "HwmPlatform.accessibility_action  scroll down 7"), host.take());

        AccessibilityManager manager = host.activity.getSystemService(AccessibilityManager.class);
        // Focus requests are only checked with accessibility and touch exploration turned on in
        // the shadow manager.
        shadowOf(manager).setEnabled(true);
        shadowOf(manager).setTouchExplorationEnabled(true);
        // Epoch 6 is older than the published 7, so this request is ignored and the widget does
        // not get focus.
        platform.focus_menu("play", 6);
        assertFalse(widget("play").isAccessibilityFocused());
        platform.focus_menu("play", 7);
        assertTrue(widget("play").isAccessibilityFocused());
    }

    @Test
    public void menuValidityRejectsEachBadField() throws Exception {
        // A slider fraction of exactly 1 is accepted, so 1 is inside the allowed range.
        assertTrue(HwmMenuAccessibility.valid(new JSONObject(menu(0, node("a", "slider", ",\"fraction\":1")))));
        // Each bad menu changes one thing: a negative epoch, an empty id, an unknown role, a
        // duplicate id, a slider fraction of 1.5, a slider without a fraction, bounds starting at
        // 95, enabled as a string, and a width of 0.
        for (String bad : new String[] {
                menu(-1), menu(1, node("", "button", "")), menu(1, node("a", "link", "")),
                menu(1, node("a", "button", ""), node("a", "label", "")),
                menu(1, node("a", "slider", ",\"fraction\":1.5")), menu(1, node("a", "slider", "")),
                menu(1, node("a", "button", "").replace("[0,0,10,10]", "[95,0,10,10]")),
                menu(1, node("a", "button", "").replace("true", "\"yes\"")),
                menu(1).replace("\"width\":100", "\"width\":0")})
            assertFalse(bad, HwmMenuAccessibility.valid(new JSONObject(bad)));
    }

    @Test
    public void publishRebuildsOnNewEpochOrRoleAndReportsEdits() throws Exception {
        platform.publish_menu(menu(1, node("a", "button", ""), node("v", "slider", ",\"fraction\":0.25"),
                node("t", "textbox", "")));
        host.settle();
        View button = widget("a");
        platform.publish_menu(menu(1, node("a", "button", "")));
        host.settle();
        // The same epoch and role keep the existing widget object, and a node missing from the new
        // menu loses its widget.
        assertSame(button, widget("a"));
        assertNull(widget("v"));
        platform.publish_menu(menu(2, node("a", "button", "")));
        host.settle();
        // A new epoch rebuilds the widget even though the node is unchanged.
        assertNotSame(button, widget("a"));
        platform.publish_menu(menu(2, node("a", "checkbox", ""), node("v", "slider", ",\"fraction\":0.25"),
                node("t", "textbox", "")));
        host.settle();
        // A role change at the same epoch yields a widget tagged with the new role, and publishing
        // emits no signals.
        assertEquals("checkbox", widget("a").getTag());
        assertEquals(List.of(), host.take());

        Bundle progress = new Bundle();
        // The test sends a progress of 600 and expects the action line to carry 0.6.
        progress.putFloat(AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE, 600);
        widget("v").performAccessibilityAction(android.R.id.accessibilityActionSetProgress, progress);
        Bundle text = new Bundle();
        text.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, "zed");
        widget("t").performAccessibilityAction(AccessibilityNodeInfo.ACTION_SET_TEXT, text);
        // Both edits carry the current epoch 2 as their last argument.
        assertEquals(List.of("HwmPlatform.accessibility_action v set_value 0.6 2",
                "HwmPlatform.accessibility_action t edit zed 2"), host.take());
    }

    /** Records the keys that reach the activity, the window's original callback. */
    public static class KeyActivity extends Activity {
        final List<Integer> keys = new ArrayList<>();

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            keys.add(event.getKeyCode());
            // Returning false lets the event go on as unhandled, so the test sees only whether a
            // key reached the activity at all.
            return false;
        }
    }

    @Test
    public void p2VolumeKeysAreCapturedOnlyWhileOn() throws Exception {
        // This test needs its own host on a KeyActivity, so keys that pass the plug-in are
        // recorded.
        KeyActivity activity = Robolectric.buildActivity(KeyActivity.class).setup().get();
        HwmHost host = new HwmHost(activity).start();
        host.take();
        View window = activity.getWindow().getDecorView();
        host.plugin(HwmPlatform.class).set_volume_capture(true);
        // While capture is on, the plug-in consumes the key, and the line reports the key and
        // whether it was pressed: up true for a down event, down false for an up event.
        assertTrue(window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(List.of("HwmPlatform.volume_key up true", "HwmPlatform.volume_key down false"), host.take());
        // Captured keys never reach the activity.
        assertEquals(List.of(), activity.keys);
        host.plugin(HwmPlatform.class).set_volume_capture(false);
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(List.of(), host.take());
        // With capture off, the key goes on to the activity and no signal is emitted.
        assertEquals(List.of(KeyEvent.KEYCODE_VOLUME_UP), activity.keys);
    }

    @Test
    public void p3ThermalStatus() {
        shadowOf(host.activity.getSystemService(PowerManager.class)).setCurrentThermalStatus(4);
        // The shadow's thermal status, 4 here, is returned as it is.
        assertEquals(4, platform.get_thermal_status());
    }

    @Test
    public void p4BatteryTemperatureFromTheStickyBroadcast() {
        // Before any battery broadcast, the reading is -1.
        assertEquals(-1.0, platform.get_battery_temperature(), 0);
        host.activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 312));
        // EXTRA_TEMPERATURE is in tenths of a degree Celsius, so 312 reads as 31.2.
        assertEquals(31.2, platform.get_battery_temperature(), 1e-9);
    }

    @Test
    public void p5FontScaleAndDiagnostics() throws Exception {
        RuntimeEnvironment.setFontScale(1.5f);
        // The settings value of 9 must not win: the scale comes from the context configuration,
        // and the diagnostics report the settings value as null and unavailable.
        Settings.System.putFloat(host.activity.getContentResolver(), Settings.System.FONT_SCALE, 9f);
        assertEquals(1.5, platform.get_font_scale(), 1e-6);
        JSONObject diagnostics = new JSONObject(platform.get_font_scale_diagnostics());
        assertEquals(1.5, diagnostics.getDouble("contextFontScale"), 1e-6);
        assertTrue(diagnostics.isNull("settingsFontScale"));
        assertFalse(diagnostics.getBoolean("settingsAvailable"));
    }

    @Test
    public void p6SessionIsSavedEncryptedAndCleared() throws Exception {
        assertEquals("", platform.load_session());
        assertTrue(platform.save_session("token-1"));
        File file = new File(host.activity.getNoBackupFilesDir(), "hwm-session.enc");
        // The token must not appear in plain text in the file under the no-backup folder.
        assertFalse(new String(Files.readAllBytes(file.toPath())).contains("token-1"));
        assertEquals("token-1", platform.load_session());
        platform.clear_session();
        assertFalse(file.exists());
        // Clearing deletes the file, and a session of 8,193 characters is refused.
        assertFalse(platform.save_session("x".repeat(8_193)));
    }

    @Test
    public void tamperedOrForeignSessionLoadsEmptyAndIsDeleted() throws Exception {
        File file = new File(host.activity.getNoBackupFilesDir(), "hwm-session.enc");
        platform.save_session("token-1");
        byte[] bytes = Files.readAllBytes(file.toPath());
        // One flipped bit in the last byte must make load_session return empty and delete the file
        // instead of throwing.
        bytes[bytes.length - 1] ^= 1;
        Files.write(file.toPath(), bytes);
        assertEquals("", platform.load_session());
        assertFalse(file.exists());

        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, KeyGenerator.getInstance("AES").generateKey());
        byte[] secret = cipher.doFinal("token-2".getBytes());
        // Builds a file of one byte holding 12, then the 12-byte IV that AES/GCM generates by
        // default, then the ciphertext; 13 counts the first byte plus the IV. The key is a fresh
        // one that the keystore does not hold, so loading must fail, return empty and delete the
        // file.
        Files.write(file.toPath(), ByteBuffer.allocate(13 + secret.length).put((byte) 12)
                .put(cipher.getIV()).put(secret).array());
        assertEquals("", platform.load_session());
        assertFalse(file.exists());
    }

    private Intent shared() {
        // The started activity is the chooser; the intent being shared travels inside it in
        // EXTRA_INTENT.
        return shadowOf(host.activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }

    @Test
    public void p7ShareInviteOpensAChooser() throws Exception {
        platform.share_invite("ABCD2345");
        assertEquals(List.of("HwmPlatform.share_outcome presented"), host.take());
        // The invite text must contain the code passed in.
        assertTrue(shared().getStringExtra(Intent.EXTRA_TEXT).contains("ABCD2345"));
    }

    @Test
    public void p8SharePngThroughTheShareProvider() throws Exception {
        platform.share_png(PNG, "My score");
        assertEquals(List.of("HwmPlatform.share_outcome presented"), host.take());
        Intent image = shared();
        assertEquals("My score", image.getStringExtra(Intent.EXTRA_TEXT));
        Uri stream = image.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        // The image is offered through the package's share authority, not as a file path, and the
        // copy lies in cache/hwm-share under the URI's last path segment.
        assertEquals("org.miterio.platform.hwm.share", stream.getAuthority());
        File shared = new File(new File(host.activity.getCacheDir(), "hwm-share"), stream.getLastPathSegment());
        assertEquals((byte) 0x89, Files.readAllBytes(shared.toPath())[0]);
    }

    @Test
    public void shareRefusesBadInput() throws Exception {
        // Lowercase and ABCD1234 are refused while ABCD2345 is accepted in p7, so codes are
        // checked against a fixed character set.
        platform.share_invite("abcd2345");
        platform.share_invite("ABCD1234");
        // Base64 that is not an image and a null caption are refused too.
        platform.share_png("aGVsbG8gd29ybGQ=", "text");
        platform.share_png(PNG, null);
        assertEquals(4, host.take().stream().filter("HwmPlatform.share_outcome failed"::equals).count());
        // The four failed outcomes are counted, and none of the four calls may start an activity.
        assertNull(shadowOf(host.activity).getNextStartedActivity());
    }

    @Test
    public void p9InstallPermissionAndSettings() throws Exception {
        shadowOf(host.activity.getPackageManager()).setCanRequestPackageInstalls(false);
        assertFalse(platform.can_install_updates());
        shadowOf(host.activity.getPackageManager()).setCanRequestPackageInstalls(true);
        assertTrue(platform.can_install_updates());
        // The settings screen for unknown sources opens for this package only, with data
        // package:org.miterio.platform.
        assertTrue(platform.open_install_settings());
        Intent settings = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:org.miterio.platform", settings.getDataString());
    }

    /** Packs an APK of this package name and version with aapt into updates/name. */
    private File stage(String name, String packageName, int version) throws Exception {
        File updates = new File(host.activity.getFilesDir(), "updates");
        File manifest = new File(host.activity.getCacheDir(), "AndroidManifest.xml");
        updates.mkdirs();
        // A minimal manifest carrying only the package name and versionCode, which is enough for
        // the update checks.
        Files.writeString(manifest.toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
                + packageName + "\" android:versionCode=\"" + version + "\"/>");
        File apk = new File(updates, name);
        // aapt needs the framework resources at this fixed path; -f overwrites an APK left by an
        // earlier stage call.
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-I",
                "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).inheritIO().start();
        assertEquals(0, aapt.waitFor());
        return apk;
    }

    private static String sha256(File file) throws Exception {
        // HexFormat.of writes lowercase hex, the only form updateCheck accepts, as the uppercase
        // case below shows.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath())));
    }

    private List<String> install(File file) throws Exception {
        platform.install_update(file.getPath(), sha256(file));
        return host.take();
    }

    @Test
    public void p10InstallUpdatePresentsTheInstaller() throws Exception {
        File apk = stage("new.apk", "org.miterio.platform", 5);
        shadowOf(host.activity.getPackageManager()).setCanRequestPackageInstalls(false);
        // Without install permission, the check stops at permission_required and nothing is
        // started.
        assertEquals(List.of("HwmPlatform.update_install permission_required"), install(apk));
        shadowOf(host.activity.getPackageManager()).setCanRequestPackageInstalls(true);
        assertEquals(List.of("HwmPlatform.update_install presented"), install(apk));
        Intent view = shadowOf(host.activity).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", view.getType());
        // The installer gets the APK through the share provider under hwm_updates, with the
        // package-archive MIME type.
        assertEquals("content://org.miterio.platform.hwm.share/hwm_updates/new.apk", view.getDataString());
    }

    @Test
    public void installUpdateRefusesOtherPackagesAndVersions() throws Exception {
        File notApk = new File(stage("a.apk", "org.miterio.platform", 5).getParentFile(), "b.apk");
        Files.writeString(notApk.toPath(), "not an archive");
        // A file that is not an archive fails as not_apk even though its hash matches.
        assertEquals(List.of("HwmPlatform.update_install failed:not_apk"), install(notApk));
        assertEquals(List.of("HwmPlatform.update_install failed:wrong_package"),
                install(stage("c.apk", "org.example.other", 5)));
        // Version 0 is refused as not newer, while version 5 was accepted in p10.
        assertEquals(List.of("HwmPlatform.update_install failed:not_newer"),
                install(stage("d.apk", "org.miterio.platform", 0)));
    }

    @Test
    public void updateCheckVerdicts() throws Exception {
        File apk = stage("u.apk", "org.miterio.platform", 5);
        File updates = apk.getParentFile();
        String hash = sha256(apk);
        assertEquals("ok", HwmPlatform.updateCheck(apk, updates, hash));
        // Replacing every copy of the first hex digit keeps the format valid but changes the
        // digest, giving bad_hash rather than invalid.
        assertEquals("bad_hash", HwmPlatform.updateCheck(apk, updates, hash.replace(hash.charAt(0), hash.charAt(0) == 'a' ? 'b' : 'a')));
        assertEquals("invalid", HwmPlatform.updateCheck(apk, updates, hash.toUpperCase()));
        // Passing files instead of files/updates as the folder makes the same file invalid.
        assertEquals("invalid", HwmPlatform.updateCheck(apk, updates.getParentFile(), hash));
        // A path that leaves the folder through .. is invalid even though it names an existing
        // file.
        assertEquals("invalid", HwmPlatform.updateCheck(new File(updates, "../u.apk"), updates, hash));
        File zip = new File(updates, "u.zip");
        Files.copy(apk.toPath(), zip.toPath());
        // A copy with the same bytes and hash is invalid only because of its .zip name.
        assertEquals("invalid", HwmPlatform.updateCheck(zip, updates, hash));
        assertEquals("invalid", HwmPlatform.updateCheck(new File(updates, "gone.apk"), updates, hash));
    }

    @Test
    public void p11PlatformResumedOnlyAfterSetup() throws Exception {
        HwmHost host = new HwmHost();
        // This host is not started, so resuming before setup completes must emit nothing; start
        // then runs setup and resume, which emits platform_resumed once.
        host.resume();
        assertEquals(List.of(), host.take());
        host.start();
        assertEquals(List.of("HwmPlatform.platform_resumed"), host.take());
    }
}
