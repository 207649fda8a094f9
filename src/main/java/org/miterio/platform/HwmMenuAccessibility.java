/*
 * Builds an invisible overlay of Android widgets that mirrors a JSON menu snapshot, so
 * accessibility services can read and operate a menu drawn elsewhere, while touches pass through.
 * publish checks each snapshot with valid, then creates, updates, repositions or removes one
 * widget per node id, scaling logical bounds to the overlay's pixel size; onSizeChanged replays
 * the last accepted snapshot. Widget interactions and overlay scroll actions go out through the
 * Actions callback, tagged with the snapshot epoch. focus acts only when its epoch matches the
 * current one. The updating flag keeps listeners silent while publish itself changes widget state.
 */
package org.miterio.platform;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class HwmMenuAccessibility extends FrameLayout {
    /**
     * Upper bound on nodes per snapshot; valid rejects any larger node array.
     */
    static final int MAX_NODES = 128;

    /**
     * Receives the node id (empty for overlay scrolls), an event type ("scroll", "set_value",
     * "edit" or "activate"), a value string and the epoch of the widget set that raised it.
     */
    interface Actions {
        void send(String id, String type,
                  String value, long epoch);
    }

    private final Actions actions;
    /**
     * Widgets keyed by node id; each view's tag holds the role it was created for, so a role
     * change forces the view to be recreated.
     */
    private final Map<String, View> widgets = new HashMap<>();
    /**
     * Starts at -1, which valid never accepts as a snapshot epoch, so the first publish always
     * clears and adopts the new epoch.
     */
    private long epoch = -1;
    /**
     * Logical canvas size; valid guarantees at least 1, so the scale divisions in publish never
     * divide by zero.
     */
    private double logicalWidth = 1;
    private double logicalHeight = 1;
    /**
     * True while publish writes widget state, so listeners don't report programmatic changes as
     * user actions.
     */
    private boolean updating;
    /**
     * Last accepted snapshot, replayed on resize so widget bounds are rescaled.
     */
    private JSONObject last;

    HwmMenuAccessibility(Activity activity,
                         Actions sink) {
        super(activity);
        actions = sink;
        setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
        setBackgroundColor(Color.TRANSPARENT);
        setFocusable(false);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        // Presents the overlay as a scrollable container; scroll actions are reported to the
        // callback rather than performed here.
        setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(
                    View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setClassName("android.widget.ScrollView");
                info.setContentDescription("Hood Warfare Mobile menu");
                info.setScrollable(true);
                info.addAction(
                        AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD);
                info.addAction(
                        AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD);
            }

            @Override
            public boolean performAccessibilityAction(View host, int action,
                                                      Bundle args) {
                if (action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD
                        || action == AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD) {
                    // Forward is reported as "down" and backward as "up", with an empty id because
                    // the scroll applies to the whole menu.
                    actions.send("", "scroll",
                            action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD
                                    ? "down" : "up",
                            epoch);
                    return true;
                }
                return super.performAccessibilityAction(host, action, args);
            }
        });
    }

    // The overlay only exposes nodes to accessibility services; touches pass through.
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return false;
    }

    @Override
    public boolean dispatchHoverEvent(MotionEvent event) {
        // Hover reaches the child widgets only while touch exploration is on, so explore-by-touch
        // can find them; otherwise hover is not handled.
        AccessibilityManager manager = (AccessibilityManager) getContext()
                .getSystemService(Context.ACCESSIBILITY_SERVICE);
        return manager != null && manager.isTouchExplorationEnabled()
                && super.dispatchHoverEvent(event);
    }

    /**
     * Any missing key, wrong type or parse error ends in the catch and yields false, so publish
     * never starts on a malformed snapshot.
     */
    static boolean valid(JSONObject snapshot) {
        try {
            if (snapshot.getInt("schema_version") != 1
                    || snapshot.getLong("epoch") < 0) return false;
            double width = snapshot.getDouble("width");
            double height = snapshot.getDouble("height");
            // The canvas must be finite and between 1 and 16384 on each side.
            if (!finite(width) || !finite(height) || width < 1 || height < 1
                    || width > 16384 || height > 16384) return false;
            JSONArray nodes = snapshot.getJSONArray("nodes");
            if (nodes.length() > MAX_NODES) return false;
            Set<String> ids = new HashSet<>();
            for (int i = 0; i < nodes.length(); i++) {
                JSONObject node = nodes.getJSONObject(i);
                String id = node.getString("id");
                String role = node.getString("role");
                // ids.add returns false for a repeated id, so a duplicate rejects the whole
                // snapshot.
                if (id.isEmpty() || id.length() > 128 || !ids.add(id)
                        || !Set.of("button", "checkbox", "slider", "textbox",
                        "label").contains(role)) return false;
                // name must be non-empty, but value and disabled_reason may be empty strings as
                // long as they are present.
                if (node.getString("name").isEmpty()
                        || node.getString("name").length() > 120
                        || node.getString("value").length() > 120
                        || node.getString("disabled_reason").length() > 300
                        || !(node.get("enabled") instanceof Boolean)
                        || !(node.get("selected") instanceof Boolean))
                    return false;
                JSONArray bounds = node.getJSONArray("bounds");
                if (bounds.length() != 4) return false;
                double x = bounds.getDouble(0);
                double y = bounds.getDouble(1);
                double w = bounds.getDouble(2);
                double h = bounds.getDouble(3);
                // Bounds must lie inside the canvas, with 0.01 slack for rounding; with width 100
                // and x 60, w 40.005 passes but w 40.02 fails.
                if (!finite(x) || !finite(y) || !finite(w) || !finite(h)
                        || x < 0 || y < 0 || w <= 0 || h <= 0
                        || x + w > width + .01 || y + h > height + .01)
                    return false;
                // Only sliders need a fraction, and it must lie in 0..1.
                if (role.equals("slider")) {
                    double fraction = node.getDouble("fraction");
                    if (!finite(fraction) || fraction < 0 || fraction > 1)
                        return false;
                }
            }
            return true;
        } catch (Exception failure) {
            return false;
        }
    }

    private static boolean finite(double value) {
        return !Double.isNaN(value) && !Double.isInfinite(value);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldW, int oldH) {
        super.onSizeChanged(width, height, oldW, oldH);
        if (last != null)
            publish(last);
    }

    void publish(JSONObject snapshot) {
        // An invalid snapshot is ignored entirely; the existing widgets, epoch and last stay as
        // they were.
        if (!valid(snapshot))
            return;
        last = snapshot;
        try {
            long next = snapshot.getLong("epoch");
            // A new epoch discards every widget, because each listener captured the epoch it was
            // created under.
            if (next != epoch) {
                removeAllViews();
                widgets.clear();
                epoch = next;
            }
            logicalWidth = snapshot.getDouble("width");
            logicalHeight = snapshot.getDouble("height");
            JSONArray nodes = snapshot.getJSONArray("nodes");
            Set<String> active = new HashSet<>();
            // Set before any widget state changes, so setChecked, setProgress and setText don't
            // trigger outgoing events.
            updating = true;
            for (int i = 0; i < nodes.length(); ++i) {
                JSONObject node = nodes.getJSONObject(i);
                String id = node.getString("id");
                String role = node.getString("role");
                active.add(id);
                View view = widgets.get(id);
                // The same id with a different role cannot reuse the old widget type, so the view
                // is dropped and rebuilt below.
                if (view != null && !role.equals(view.getTag())) {
                    removeView(view);
                    widgets.remove(id);
                    view = null;
                }
                if (view == null) {
                    view = create(node, id, role, epoch);
                    view.setTag(role);
                    widgets.put(id, view);
                    addView(view);
                }
                view.setEnabled(node.getBoolean("enabled"));
                view.setSelected(node.getBoolean("selected"));
                String name = node.getString("name");
                String value = node.getString("value");
                String reason = node.getString("disabled_reason");
                // Name, then value unless it is empty or the node is a textbox (whose text already
                // holds it), then the disabled reason; name "Volume", value "50%" and no reason
                // give "Volume, 50%".
                view.setContentDescription(name
                        + (value.isEmpty() || role.equals("textbox") ? "" : ", " + value)
                        + (reason.isEmpty() ? "" : ", " + reason));
                if (view instanceof CheckBox)
                    ((CheckBox) view).setChecked(node.getBoolean("selected"));
                if (view instanceof SeekBar) {
                    ((SeekBar) view).setProgress((int)
                            Math.round(node.getDouble("fraction") * 1000));
                }
                // Identical text is not rewritten, so an in-progress edit isn't replaced. The
                // length filter limits typed text only, so it is lifted while the value is set.
                if (view instanceof EditText
                        && !((EditText) view).getText().toString().equals(value)) {
                    InputFilter[] filters = ((EditText) view).getFilters();
                    ((EditText) view).setFilters(new InputFilter[0]);
                    ((EditText) view).setText(value);
                    ((EditText) view).setFilters(filters);
                }
                // Map logical snapshot coordinates onto the view's pixel size.
                JSONArray bounds = node.getJSONArray("bounds");
                // Logical canvas 360 wide on a 1080-pixel overlay gives scale 3; Math.max keeps
                // the scale positive while the overlay is still unlaid out at size 0.
                double scaleX = Math.max(1, getWidth()) / logicalWidth;
                double scaleY = Math.max(1, getHeight()) / logicalHeight;
                // Size rounds up and position rounds down, so the widget covers its whole logical
                // rectangle; bounds [10.2, 5, 20.1, 8] at scale 3 give left 30 and width 61, and
                // neither size drops below 1 pixel.
                FrameLayout.LayoutParams layoutParameters = new FrameLayout.LayoutParams(
                        Math.max(1,
                                (int) Math.ceil(bounds.getDouble(2) * scaleX)),
                        Math.max(1, (int)
                                Math.ceil(bounds.getDouble(3) * scaleY)));
                layoutParameters.leftMargin = (int)
                        Math.floor(bounds.getDouble(0) * scaleX);
                layoutParameters.topMargin = (int)
                        Math.floor(bounds.getDouble(1) * scaleY);
                view.setLayoutParams(layoutParameters);
            }
            // Iterates over a copy so entries can be removed from widgets during the loop; ids
            // missing from this snapshot lose their views.
            for (String id : new HashSet<>(widgets.keySet())) {
                if (!active.contains(id))
                    removeView(widgets.remove(id));
            }
            // An empty menu hides the overlay and all its descendants from accessibility services.
            setImportantForAccessibility(nodes.length() == 0
                    ? IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
                    : IMPORTANT_FOR_ACCESSIBILITY_YES);
        } catch (Exception failure) {
            // A failure midway leaves no partial widget set; the next accepted snapshot rebuilds
            // every widget from scratch.
            removeAllViews();
            widgets.clear();
        } finally {
            // Cleared even after a failure, so listeners are not left permanently muted.
            updating = false;
        }
    }

    void focus(String id, long requestEpoch) {
        // A request made against an older epoch is ignored.
        if (epoch != requestEpoch) return;
        View view = widgets.get(id);
        AccessibilityManager manager = (AccessibilityManager) getContext()
                .getSystemService(Context.ACCESSIBILITY_SERVICE);
        // Accessibility focus moves only for an existing, enabled widget while touch exploration
        // is on.
        if (view != null && view.isEnabled()
                && manager != null && manager.isTouchExplorationEnabled())
            view.performAccessibilityAction(
                    AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null);
    }

    /**
     * Builds the widget for a role and wires its listener with the node id and epoch; "label" and
     * any other role become a plain TextView with no listener.
     */
    private View create(JSONObject node, String id, String role, long epoch)
            throws Exception {
        View view;
        if (role.equals("slider")) {
            SeekBar seek = new SeekBar(getContext());
            view = seek;
            // The range 0..1000 maps to fractions with three decimals; changes are sent as
            // progress / 1000.
            seek.setMax(1000);
            // Transparent track and thumb keep the slider invisible while it stays adjustable by
            // accessibility services.
            seek.setProgressDrawable(new ColorDrawable(Color.TRANSPARENT));
            seek.setThumb(new ColorDrawable(Color.TRANSPARENT));
            seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar s, int progress,
                                              boolean fromUser) {
                    // Only user-driven changes are sent; changes from publish are filtered by both
                    // fromUser and updating.
                    if (fromUser && !updating)
                        actions.send(id, "set_value", Double.toString(progress / 1000.0), epoch);
                }

                public void onStartTrackingTouch(SeekBar s) {}
                public void onStopTrackingTouch(SeekBar s) {}
            });
        } else if (role.equals("textbox")) {
            EditText edit = new EditText(getContext());
            view = edit;
            edit.setSingleLine(true);
            edit.setCursorVisible(false);
            edit.setHighlightColor(Color.TRANSPARENT);
            // Typed input is capped at 64 characters; values set by publish bypass this cap.
            edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(64)});
            edit.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {}
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // The full current text is sent on each change, not just the inserted part.
                    if (!updating)
                        actions.send(id, "edit", s.toString(), epoch);
                }
                public void afterTextChanged(Editable s) {}
            });
        } else if (role.equals("checkbox")) {
            CheckBox box = new CheckBox(getContext());
            view = box;
            // Hides the check mark; the checked state is still exposed to accessibility.
            box.setButtonDrawable(new ColorDrawable(Color.TRANSPARENT));
            // A click sends "activate" with no value; the checked state is reset from the
            // snapshot's selected flag on the next publish.
            box.setOnClickListener(v -> {
                if (!updating)
                    actions.send(id, "activate", "", epoch);
            });
        } else if (role.equals("button")) {
            Button button = new Button(getContext());
            view = button;
            button.setOnClickListener(v -> {
                if (!updating)
                    actions.send(id, "activate", "", epoch);
            });
        } else {
            // Labels are read-only text and report no interactions.
            view = new TextView(getContext());
        }
        // Widgets stay invisible; they exist only for accessibility services.
        if (view instanceof TextView) {
            ((TextView) view).setTextColor(Color.TRANSPARENT);
            ((TextView) view).setHintTextColor(Color.TRANSPARENT);
        }
        view.setBackgroundColor(Color.TRANSPARENT);
        // Each widget is marked important so accessibility services list it even though it draws
        // nothing visible.
        view.setImportantForAccessibility(
                IMPORTANT_FOR_ACCESSIBILITY_YES);
        return view;
    }
}
