/*
 * Bridges a Godot game to Android: methods marked for Godot read device state (thermal status,
 * battery temperature, font scale), publish an accessibility menu, keep an encrypted session
 * token, open share sheets and drive an update install. Results that arrive later are reported
 * through the signals declared below. onMainCreate builds the menu view and wraps the window
 * callback, so menu and volume features depend on it having run. Menu and share work is queued to
 * the UI thread, and update checks run on their own worker thread. Session methods synchronize on
 * the plugin instance, so reads and writes of the one encrypted file never interleave.
 */
package org.miterio.platform;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import androidx.core.content.FileProvider;
import androidx.core.content.pm.PackageInfoCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.SignalInfo;
import org.godotengine.godot.plugin.UsedByGodot;
import org.json.JSONException;
import org.json.JSONObject;

public final class HwmPlatform extends GodotPlugin {
	/**
	 * Size cap for a staged update: 512 × 1024 × 1024 = 536,870,912 bytes. updateCheck rejects
	 * anything larger.
	 */
	private static final long MAX_UPDATE_BYTES = 512L * 1024L * 1024L;
	/**
	 * Alias of the AES key in the Android keystore. key() creates the key on first use and reuses
	 * it afterwards, so a different alias means a new key; load_session would then fail to decrypt
	 * an existing file and delete it.
	 */
	private static final String KEY_ALIAS = "hwm.session.v1";
	private HwmMenuAccessibility accessibleMenu;
	/**
	 * Set once Godot setup completes and read on each resume; volatile so the write is visible
	 * across threads.
	 */
	private volatile boolean godotReady;
	/**
	 * Read by the window-callback proxy on every key dispatch; volatile so set_volume_capture's
	 * write is seen there without locking.
	 */
	private volatile boolean captureVolume = false;

	public HwmPlatform(Godot host) { super(host); }
	@Override public String getPluginName() { return "HwmPlatform"; }
	@Override public Set<SignalInfo> getPluginSignals() {
		return Set.of(
			new SignalInfo("volume_key", String.class, Boolean.class),
			new SignalInfo("share_outcome", String.class),
			new SignalInfo("platform_resumed"),
			new SignalInfo(
				"accessibility_action",
				String.class,
				String.class,
				String.class,
				Long.class
			),
			new SignalInfo("update_install", String.class)
		);
	}

	/**
	 * Menu actions are forwarded as accessibility_action signals, and the returned menu view is
	 * the one Godot adds to the activity.
	 */
	@Override public View onMainCreate(Activity activity) {
		accessibleMenu = new HwmMenuAccessibility(activity,
			(id, action, value, epoch) -> emitSignal("accessibility_action", id, action, value, epoch));
		installVolumeCapture(activity);
		return accessibleMenu;
	}

	@UsedByGodot
	public void set_volume_capture(boolean enabled) {
		captureVolume = enabled;
	}

	/**
	 * Replaces the window callback with a dynamic proxy that forwards every call to the original
	 * callback, except volume keys while capture is on. If the window or its callback is missing,
	 * nothing is wrapped and volume keys keep their normal behavior.
	 */
	private void installVolumeCapture(Activity activity) {
		var window = activity.getWindow();
		if (window == null) return;
		var base = window.getCallback();
		if (base == null) return;
		var wrapped = (Window.Callback) Proxy.newProxyInstance(
			Window.Callback.class.getClassLoader(),
			new Class<?>[] {Window.Callback.class},
			(proxy, method, args) -> {
				// Only single-argument dispatchKeyEvent calls carrying a KeyEvent are inspected;
				// all other callback methods pass straight through.
				if (captureVolume && "dispatchKeyEvent".equals(method.getName())
					&& args != null && args.length == 1 && args[0] instanceof KeyEvent) {
					KeyEvent event = (KeyEvent) args[0];
					int code = event.getKeyCode();
					if (code == KeyEvent.KEYCODE_VOLUME_UP || code == KeyEvent.KEYCODE_VOLUME_DOWN) {
						int action = event.getAction();
						// Only the first press and the release produce a signal; auto-repeats and
						// other actions are consumed silently. Holding volume up, for example,
						// emits ("up", true) once and ("up", false) on release.
						if (event.getRepeatCount() == 0 && (action == KeyEvent.ACTION_DOWN || action == KeyEvent.ACTION_UP)) {
							emitSignal("volume_key", code == KeyEvent.KEYCODE_VOLUME_UP ? "up" : "down",
									action == KeyEvent.ACTION_DOWN);
						}
						// Returning true marks the event handled, so the system does not also
						// change the volume while capture is on.
						return true;
					}
				}
				// Unwraps the reflective wrapper so the original callback's exception propagates
				// as itself.
				try { return method.invoke(base, args); }
				catch (InvocationTargetException error) { throw error.getCause(); }
			});
		window.setCallback(wrapped);
	}

	@Override public boolean shouldBeOnTop() { return true; }

	/**
	 * Returns -1 when there is no context or power service, or when the query throws.
	 */
	@UsedByGodot public int get_thermal_status() {
		var context = getContext();
		if (context == null) return -1;
		var power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		if (power == null) return -1;
		try {
			return power.getCurrentThermalStatus();
		} catch (RuntimeException ignored) {
			return -1;
		}
	}

	@UsedByGodot public double get_battery_temperature() {
		var context = getContext();
		if (context == null) return -1.0;
		try {
			// Registering a null receiver returns the last sticky ACTION_BATTERY_CHANGED intent
			// without subscribing to future ones.
			var status = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			if (status == null) return -1.0;
			// The extra is in tenths of a degree Celsius, and Integer.MIN_VALUE marks it as
			// absent. For example, 315 becomes 31.5, and a missing extra gives -1.0.
			int tenths = status.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Integer.MIN_VALUE);
			if (tenths == Integer.MIN_VALUE) return -1.0;
			return tenths / 10.0;
		} catch (RuntimeException ignored) {
			return -1.0;
		}
	}


	@UsedByGodot public double get_font_scale() {
		var context = getContext();
		if (context == null) return 1.0;
		float scale = context.getResources().getConfiguration().fontScale;
		// Falls back to 1.0 for NaN, infinite, zero or negative scales, so callers always get a
		// usable multiplier.
		return Float.isFinite(scale) && scale > 0.0f ? scale : 1.0;
	}

	/**
	 * Builds a JSON snapshot comparing the font scale from the context, the activity, system
	 * settings and the getter, plus scaledDensity. Every key is seeded with null or false first,
	 * so the output keeps the same shape. An exception sets error to true but keeps the fields
	 * filled so far.
	 */
	@UsedByGodot public String get_font_scale_diagnostics() {
		JSONObject payload = new JSONObject();
		try {
			payload.put("schemaVersion", 1);
			payload.put("error", false);
			for (String key : new String[] {"contextFontScale", "activityFontScale", "settingsFontScale", "getter", "scaledDensity"})
				payload.put(key, JSONObject.NULL);
			for (String key : new String[] {"contextAvailable", "activityAvailable", "settingsAvailable"})
				payload.put(key, false);

			var context = getContext();
			var activity = getActivity();
			payload.put("contextAvailable", context != null);
			payload.put("activityAvailable", activity != null);
			payload.put("getter", fontDiagnosticNumber(get_font_scale(), 4.0));
			if (context != null) {
				payload.put("contextFontScale", fontDiagnosticNumber(
					context.getResources().getConfiguration().fontScale, 4.0));
				payload.put("scaledDensity", fontDiagnosticNumber(
					context.getResources().getDisplayMetrics().scaledDensity, 16.0));
			}
			if (activity != null) {
				payload.put("activityFontScale", fontDiagnosticNumber(
					activity.getResources().getConfiguration().fontScale, 4.0));
			}
			// Prefers the activity's content resolver and falls back to the context's.
			var settingsContext = activity != null ? activity : context;
			if (settingsContext != null) {
				// The NaN default marks the setting as missing; settingsAvailable is true only for
				// a finite value in (0, 4].
				float settings = Settings.System.getFloat(settingsContext.getContentResolver(),
					Settings.System.FONT_SCALE, Float.NaN);
				payload.put("settingsAvailable", Float.isFinite(settings) && settings > 0.0f
					&& settings <= 4.0f);
				payload.put("settingsFontScale", fontDiagnosticNumber(settings, 4.0));
			}
		} catch (Exception ignored) {
			// If even setting the error flag throws, a fixed minimal error object is returned
			// instead.
			try { payload.put("error", true); } catch (JSONException ignoredAgain) { return "{\"schemaVersion\":1,\"error\":true}"; }
		}
		return payload.toString();
	}

	/**
	 * Boxes the value when it is finite and in (0, maximum], otherwise returns JSON null. With
	 * maximum 4.0, a scale of 1.3 is kept, while 0 or 5.0 become null.
	 */
	private static Object fontDiagnosticNumber(double value, double maximum) {
		return Double.isFinite(value) && value > 0.0 && value <= maximum
			? Double.valueOf(value) : JSONObject.NULL;
	}

	@UsedByGodot
	public boolean publish_menu(String json) {
		// Rejects null, text over 65,536 characters, or a call made while no menu exists (before
		// onMainCreate or after onMainDestroy).
		if (json == null || json.length() > 65_536 || accessibleMenu == null) return false;
		try {
			JSONObject menu = new JSONObject(json);
			// Parsing and validation run on the caller's thread, so the returned boolean reflects
			// them. Only the publish itself is queued to the UI thread, where the menu is checked
			// again because onMainDestroy may have cleared it meanwhile.
			if (!HwmMenuAccessibility.valid(menu)) return false;
			runOnUiThread(() -> {
				if (accessibleMenu != null) accessibleMenu.publish(menu);
			});
			return true;
		} catch (Exception ignored) {
			return false;
		}
	}

	@UsedByGodot
	public void focus_menu(String id, long epoch) {
		// The focus request is dropped silently if the menu has been destroyed by the time the UI
		// thread runs it.
		runOnUiThread(() -> {
			if (accessibleMenu != null) accessibleMenu.focus(id, epoch);
		});
	}

	@Override public void onMainDestroy() {
		// Clearing the menu makes later publish_menu calls return false and lets queued UI tasks
		// skip it.
		accessibleMenu = null;
	}

	private AtomicFile sessionFile() {
		// The file lives in the no-backup files directory, so automatic backup excludes it.
		return new AtomicFile(new File(getContext().getNoBackupFilesDir(), "hwm-session.enc"));
	}

	/**
	 * Loads the AES-256 GCM key from the Android keystore, generating it on first use. Randomized
	 * encryption is required, so the keystore chooses each nonce during encryption.
	 */
	private SecretKey key() throws Exception {
		var store = KeyStore.getInstance("AndroidKeyStore");
		store.load(null);
		if (store.containsAlias(KEY_ALIAS)) return (SecretKey) store.getKey(KEY_ALIAS, null);
		var generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
		generator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
			KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
			.setBlockModes(KeyProperties.BLOCK_MODE_GCM)
			.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
			.setRandomizedEncryptionRequired(true)
			.setKeySize(256)
			.build());
		return generator.generateKey();
	}

	@UsedByGodot
	public synchronized boolean save_session(String token) {
		// Limits the token to 8,192 UTF-8 bytes. A maximal token therefore produces 1 + 12 + 8,192
		// + 16 = 8,221 bytes on disk, under load_session's 8,256-byte cap.
		if (token == null || token.getBytes(StandardCharsets.UTF_8).length > 8_192) return false;
		var file = sessionFile();
		FileOutputStream output = null;
		try {
			var cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, key());
			byte[] encrypted = cipher.doFinal(token.getBytes(StandardCharsets.UTF_8));
			byte[] nonce = cipher.getIV();
			// Layout: nonce length byte, nonce, ciphertext with GCM tag.
			byte[] encoded = ByteBuffer.allocate(1 + nonce.length + encrypted.length)
				.put((byte) nonce.length).put(nonce).put(encrypted).array();
			// AtomicFile writes aside and commits in finishWrite, so readers do not see a partial
			// file. On any failure, failWrite discards the partial write.
			output = file.startWrite();
			output.write(encoded);
			file.finishWrite(output);
			return true;
		} catch (Exception ignored) {
			if (output != null) file.failWrite(output);
			return false;
		}
	}

	@UsedByGodot
	public synchronized String load_session() {
		var file = sessionFile();
		// A missing file means there is no session and yields an empty string.
		if (!file.getBaseFile().exists()) return "";
		try {
			// An oversized file counts as corrupt. Like every failure below, it reaches the catch,
			// which deletes the file and returns empty, so an unreadable session is discarded
			// rather than retried.
			if (file.getBaseFile().length() > 8_256) throw new IllegalStateException();
			byte[] encoded = file.readFully();
			var buffer = ByteBuffer.wrap(encoded);
			int nonceLength = buffer.get() & 0xff;
			// After the length byte, there must be more than 12 + 16 = 28 bytes, so the ciphertext
			// needs at least one byte beyond the tag. A saved empty token fails this check and
			// loads as empty.
			if (nonceLength != 12 || buffer.remaining() <= nonceLength + 16)
				throw new IllegalStateException();
			byte[] nonce = new byte[nonceLength];
			buffer.get(nonce);
			byte[] encrypted = new byte[buffer.remaining()];
			buffer.get(encrypted);
			var cipher = Cipher.getInstance("AES/GCM/NoPadding");
			// The 128-bit tag length matches the 16 bytes reserved above; doFinal throws if the
			// tag does not verify.
			cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, nonce));
			return new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
		} catch (Exception ignored) {
			file.delete();
			return "";
		}
	}

	@UsedByGodot
	public synchronized void clear_session() {
		// Only the file is removed; the keystore key stays for the next save.
		sessionFile().delete();
	}

	/**
	 * Looks up a string resource by name at runtime and formats it with the arguments. It throws
	 * when there is no context or the name is unknown, and the share methods turn that into a
	 * failed outcome.
	 */
	private String uiText(String name, Object... arguments) {
		var context = getContext();
		if (context == null) throw new IllegalStateException();
		int identifier = context.getResources().getIdentifier(name, "string", context.getPackageName());
		if (identifier == 0) throw new IllegalStateException();
		return context.getString(identifier, arguments);
	}

	@UsedByGodot
	public void share_invite(String code) {
		// An invite code is exactly eight characters from uppercase letters and digits, with I, O,
		// 0 and 1 left out.
		if (code == null || !code.matches("[ABCDEFGHJKLMNPQRSTUVWXYZ23456789]{8}")) {
			emitSignal("share_outcome", "failed");
			return;
		}
		runOnUiThread(() -> {
			try {
				var intent = new Intent(Intent.ACTION_SEND).setType("text/plain")
					.putExtra(Intent.EXTRA_TEXT, uiText("hwm_invitation_text", code));
				getActivity().startActivity(Intent.createChooser(intent,
					uiText("hwm_invitation_chooser")));
				// "presented" means the chooser opened, not that anything was actually shared.
				emitSignal("share_outcome", "presented");
			} catch (Exception ignored) {
				emitSignal("share_outcome", "failed");
			}
		});
	}

	@UsedByGodot
	public void share_png(String encoded, String text) {
		// Caps input at 4,194,304 Base64 characters (about 3 MiB decoded) and 512 text characters
		// before any work is queued.
		if (encoded == null || encoded.length() > 4_194_304 || text == null || text.length() > 512) {
			emitSignal("share_outcome", "failed");
			return;
		}
		runOnUiThread(() -> {
			try {
				var bytes = Base64.decode(encoded, Base64.DEFAULT);
				// Requires at least 8 bytes and checks the first four bytes of the PNG signature.
				if (bytes.length < 8 || bytes[0] != (byte) 0x89 || bytes[1] != 'P'
					|| bytes[2] != 'N' || bytes[3] != 'G') throw new IllegalArgumentException();
				var directory = new File(getContext().getCacheDir(), "hwm-share");
				if (!directory.exists() && !directory.mkdirs()) throw new IllegalStateException();
				var old = directory.listFiles();
				if (old != null) {
					for (File item : old) {
						// Prunes share-folder files last modified more than 86,400,000 ms (24
						// hours) ago; failed deletes are ignored.
						if (System.currentTimeMillis() - item.lastModified() > 86_400_000L)
							item.delete();
					}
				}
				var image = File.createTempFile("result-", ".png", directory);
				try (var output = new FileOutputStream(image)) { output.write(bytes); }
				// The authority is the package name plus ".hwm.share". FileProvider throws unless
				// a provider is registered under that authority.
				var uri = FileProvider.getUriForFile(getContext(),
					getContext().getPackageName() + ".hwm.share", image);
				var intent = new Intent(Intent.ACTION_SEND).setType("image/png")
					.putExtra(Intent.EXTRA_STREAM, uri)
					.putExtra(Intent.EXTRA_TEXT, text)
					.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				// Setting ClipData alongside the read-grant flag lets the URI permission reach the
				// target chosen through the chooser.
				intent.setClipData(ClipData.newRawUri(uiText("hwm_result_clip_label"), uri));
				getActivity().startActivity(Intent.createChooser(intent, uiText("hwm_result_chooser")));
				emitSignal("share_outcome", "presented");
			} catch (Exception ignored) {
				emitSignal("share_outcome", "failed");
			}
		});
	}

	@UsedByGodot
	public boolean can_install_updates() {
		var context = getContext();
		if (context == null) return false;
		try {
			// Returns false when there is no context or the query throws.
			return context.getPackageManager().canRequestPackageInstalls();
		} catch (RuntimeException ignored) {
			return false;
		}
	}

	@UsedByGodot
	public boolean open_install_settings() {
		var activity = getActivity();
		if (activity == null) return false;
		runOnUiThread(() -> {
			try {
				// Opens this app's unknown-sources page and falls back to general security
				// settings. If both fail, failed:no_settings is emitted. The returned true means
				// only that the request was queued.
				activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
					Uri.parse("package:" + activity.getPackageName())));
			} catch (Exception ignored) {
				try {
					activity.startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
				} catch (Exception ignoredAgain) {
					emitSignal("update_install", "failed:no_settings");
				}
			}
		});
		return true;
	}

	/**
	 * Checks that the staged file is an .apk directly inside the updates folder, within the
	 * size limit, and that its SHA-256 matches the expected lowercase hex digest.
	 * Returns "ok", "bad_hash" or "invalid".
	 */
	static String updateCheck(File staged, File updates, String expectedSha256) {
		try {
			if (expectedSha256 == null || !expectedSha256.matches("[0-9a-f]{64}")) return "invalid";
			var file = staged.getCanonicalFile();
			var directory = updates.getCanonicalFile();
			// Canonical paths resolve symlinks and ".." before comparing, so the file's real
			// parent must be exactly the updates folder; nested subfolders are rejected as well.
			if (!directory.equals(file.getParentFile()) || !file.getName().endsWith(".apk")) return "invalid";
			long size = file.length();
			// The size must be between 1 byte and 512 MiB; a missing file fails the isFile test.
			if (!file.isFile() || size <= 0 || size > MAX_UPDATE_BYTES) return "invalid";
			var digest = MessageDigest.getInstance("SHA-256");
			try (var input = new FileInputStream(file)) {
				var buffer = new byte[64 * 1024];
				int count;
				while ((count = input.read(buffer)) > 0) digest.update(buffer, 0, count);
			}
			// Converts the 64 hex characters into 32 bytes, two characters at a time; for example,
			// "ff" becomes byte -1. MessageDigest.isEqual then compares the whole arrays.
			byte[] expected = new byte[32];
			for (int index = 0; index < expected.length; index++)
				expected[index] = (byte) Integer.parseInt(expectedSha256.substring(index * 2, index * 2 + 2), 16);
			return MessageDigest.isEqual(digest.digest(), expected) ? "ok" : "bad_hash";
		} catch (Exception ignored) {
			return "invalid";
		}
	}

	@UsedByGodot
	public void install_update(String stagedPath, String expectedSha256) {
		var context = getContext();
		if (context == null || stagedPath == null) {
			emitSignal("update_install", "failed:invalid");
			return;
		}
		// Verification and archive inspection run off the calling thread. Every path ends with
		// exactly one update_install signal.
		new Thread(() -> {
			try {
				var updates = new File(context.getFilesDir(), "updates");
				File staged = new File(stagedPath);
				String verdict = updateCheck(staged, updates, expectedSha256);
				if (!"ok".equals(verdict)) {
					emitSignal("update_install", "failed:" + verdict);
					return;
				}
				var packageManager = context.getPackageManager();
				// Parses the archive's manifest; null means the file is not a readable package.
				var archive = packageManager.getPackageArchiveInfo(staged.getCanonicalPath(), 0);
				if (archive == null) {
					emitSignal("update_install", "failed:not_apk");
					return;
				}
				// Rejects wrong packages by name; this is not a certificate-signature check.
				if (!context.getPackageName().equals(archive.packageName)) {
					emitSignal("update_install", "failed:wrong_package");
					return;
				}
				var installed = packageManager.getPackageInfo(context.getPackageName(), 0);
				// The staged version code must be strictly greater than the installed one; equal
				// versions are reported as not newer.
				if (PackageInfoCompat.getLongVersionCode(archive)
					<= PackageInfoCompat.getLongVersionCode(installed)) {
					emitSignal("update_install", "failed:not_newer");
					return;
				}
				// Checked after every archive test, so permission_required is reported only for an
				// archive that passed them. The game can then call open_install_settings.
				if (!can_install_updates()) {
					emitSignal("update_install", "permission_required");
					return;
				}
				// Expose the verified file to the installer through the share provider.
				var uri = FileProvider.getUriForFile(context,
					context.getPackageName() + ".hwm.share", staged.getCanonicalFile());
				// The installer intent needs the current activity and runs on the UI thread; the
				// flag grants the installer read access to the URI.
				runOnUiThread(() -> {
					try {
						Activity activity = getActivity();
						if (activity == null) throw new IllegalStateException();
						var view = new Intent(Intent.ACTION_VIEW)
							.setDataAndType(uri, "application/vnd.android.package-archive")
							.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						activity.startActivity(view);
						emitSignal("update_install", "presented");
					} catch (Exception ignored) {
						emitSignal("update_install", "failed:no_installer");
					}
				});
			} catch (Exception ignored) {
				emitSignal("update_install", "failed:invalid");
			}
		}, "hwm-update-install").start();
	}

	@Override public void onGodotSetupCompleted() {
		// From here on, resumes are forwarded as platform_resumed.
		godotReady = true;
	}

	@Override public void onMainResume() {
		// Resumes that happen before setup completes are not signalled.
		if (godotReady) emitSignal("platform_resumed");
	}
}
