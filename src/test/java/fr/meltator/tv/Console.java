/*
 * Starts MainActivity under Robolectric on the Device stand-in and reads commands, one per line,
 * from standard input until it ends: "click TEXT", "type TEXT", "key NAME" (BACK, ENTER,
 * DPAD_DOWN...), "shot FILE.png", "wait MINUTES" and "pick PATH" (or "pick" alone). After each
 * command it prints the texts on the screen, topmost window last, every entry of a list among
 * them, and a new toast's text.
 */
package fr.meltator.tv;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Console {
    public static void main(String[] args) {
        org.junit.runner.Result result = new JUnitCore().run(Console.class);
        for (org.junit.runner.notification.Failure failure : result.getFailures()) System.out.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test public void run() throws Exception {
        Device.start();
        settle();
        System.out.println(screen());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String command = line.trim(), arg = command.contains(" ") ? command.substring(command.indexOf(' ') + 1) : "";
            try {
                if (command.startsWith("click ")) click(arg);
                else if (command.startsWith("type ")) type(arg);
                else if (command.startsWith("key ")) key(arg);
                else if (command.startsWith("shot ")) shot(arg);
                else if (command.startsWith("wait ")) pass(Double.parseDouble(arg));
                else if (command.equals("pick") || command.startsWith("pick ")) Device.pick(arg);
                else if (command.isEmpty()) continue;
                else System.out.println("? click TEXT | type TEXT | key NAME | shot FILE.png | wait MINUTES | pick PATH");
            } catch (Exception error) { System.out.println("! " + error); }
            settle();
            System.out.println(screen());
            android.widget.Toast toast = ShadowToast.getLatestToast();
            if (toast != null && toast != shownToast) { shownToast = toast; System.out.println("(message) " + ShadowToast.getTextOfLatestToast()); }
            if (Device.picker != null) System.out.println("(file picker) pick PATH answers it, pick alone cancels");
        }
    }

    static android.widget.Toast shownToast;

    /** Lets the device step, then runs the UI thread and its clock for millis while background work goes on. */
    static void tick(int millis) throws Exception {
        Device.step();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
        Thread.sleep(millis);
    }

    /** Runs the UI thread until done holds, for at most 30 s. */
    static void until(java.util.function.BooleanSupplier done) throws Exception {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) tick(50);
        if (!done.getAsBoolean()) throw new AssertionError("timed out");
    }

    /** Runs the UI thread and its clock for 1.5 s while background work posts its results. */
    static void settle() throws Exception {
        for (int i = 0; i < 15; i++) tick(100);
    }

    /** Lets the given minutes pass on the device, as they pass on the clock. */
    static void pass(double minutes) throws Exception {
        for (long end = System.currentTimeMillis() + (long) (minutes * 60000); System.currentTimeMillis() < end; ) tick(100);
    }

    @SuppressWarnings("unchecked")
    static List<View> windows() {
        try {
            Object global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
            java.lang.reflect.Field views = global.getClass().getDeclaredField("mViews");
            views.setAccessible(true);
            List<View> shown = new ArrayList<>();
            for (View v : (List<View>) views.get(global)) if (v.isShown()) shown.add(v);
            return shown;
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    static View top() { List<View> w = windows(); return w.get(w.size() - 1); }

    static String screen() {
        StringBuilder out = new StringBuilder("----");
        for (View window : windows()) collect(window, out);
        return out.toString();
    }

    /** A view that is not drawn: hidden, or inside a hidden view on the screen; a list's entry out of sight is drawn. */
    static boolean hidden(View view) { return view.getVisibility() != View.VISIBLE || view.isAttachedToWindow() && !view.isShown(); }

    /** A list's entry at position: its row on the screen, or else the one its adapter makes for it. */
    static View entry(AdapterView<?> list, int position) {
        View shown = list.getChildAt(position - list.getFirstVisiblePosition());
        return shown != null ? shown : list.getAdapter().getView(position, null, list);
    }

    static void collect(View view, StringBuilder out) {
        if (hidden(view)) return;
        if (view instanceof EditText) out.append("\n[").append(((EditText) view).getText()).append(" | ").append(((EditText) view).getHint()).append("]");
        else if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.append("\n").append(((TextView) view).getText());
        if (view instanceof AdapterView) for (int i = 0; i < ((AdapterView<?>) view).getCount(); i++) collect(entry((AdapterView<?>) view, i), out);
        else if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }

    /** Clicks on the entries of lists that are out of sight, by the entry's view: they scroll it into view, then click it. */
    static final Map<View, Runnable> offscreen = new HashMap<>();

    /** Adds the views that show the text itself, or else a text that holds it, topmost first. */
    static void find(View view, String text, boolean whole, List<View> found) {
        if (hidden(view)) return;
        String shown = view instanceof TextView ? ((TextView) view).getText().toString() : "", described = String.valueOf(view instanceof EditText ? ((EditText) view).getHint() : view.getContentDescription());
        if (whole ? text.equals(shown) || text.equals(described) : shown.contains(text)) found.add(view);
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = list.getCount() - 1; i >= 0; i--) {
                View entry = entry(list, i);
                int position = i;
                if (!entry.isAttachedToWindow()) offscreen.put(entry, () -> { list.setSelection(position); list.performItemClick(entry, position, list.getItemIdAtPosition(position)); });
                find(entry, text, whole, found);
            }
        } else if (view instanceof ViewGroup) for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) find(((ViewGroup) view).getChildAt(i), text, whole, found);
    }

    /** The view, or the one around it, that takes the click: a clickable one, a list's entry, or else the outermost. */
    static View target(View view) {
        while (!view.isClickable() && view.getParent() instanceof View && !(view.getParent() instanceof AdapterView)) view = (View) view.getParent();
        return view;
    }

    static boolean reacts(View view) { return view.isClickable() || view.getParent() instanceof AdapterView || offscreen.containsKey(view); }

    /** Finds the text in the topmost window that shows it, and there a view that reacts to clicks before plain text. */
    static View find(String text) {
        offscreen.clear();
        List<View> w = windows();
        for (int i = w.size() - 1; i >= 0; i--) {
            List<View> found = new ArrayList<>();
            find(w.get(i), text, true, found);
            if (found.isEmpty()) find(w.get(i), text, false, found);
            for (View v : found) if (reacts(target(v))) return target(v);
            if (!found.isEmpty()) return target(found.get(0));
        }
        throw new IllegalArgumentException("no text " + text);
    }

    static void click(String text) {
        View v = find(text);
        if (offscreen.containsKey(v)) offscreen.get(v).run();
        else if (v.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) v.getParent();
            list.performItemClick(v, list.getPositionForView(v), 0);
        } else { v.requestFocus(); v.performClick(); }
    }

    /** Presses and releases a key (BACK, ENTER, DPAD_DOWN...) on the topmost window; an arrow that no view takes leaves touch mode or moves the focus, as on a device. */
    static void key(String name) {
        int code = KeyEvent.keyCodeFromString("KEYCODE_" + name);
        boolean taken = top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        if (taken || code < KeyEvent.KEYCODE_DPAD_UP || code > KeyEvent.KEYCODE_DPAD_RIGHT) return;
        View focused = top().findFocus(), next = focused == null ? null : focused.focusSearch(new int[] {View.FOCUS_UP, View.FOCUS_DOWN, View.FOCUS_LEFT, View.FOCUS_RIGHT}[code - KeyEvent.KEYCODE_DPAD_UP]);
        if (focused == null) top().requestFocusFromTouch();
        else if (next != null) next.requestFocus();
    }

    static void type(String text) {
        View focused = top().findFocus();
        if (!(focused instanceof EditText)) focused = firstField(top());
        if (focused == null) throw new IllegalArgumentException("no field");
        focused.requestFocus();
        ((EditText) focused).setText(text);
    }

    static EditText firstField(View view) {
        if (view instanceof EditText && view.isShown()) return (EditText) view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = firstField(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    static void shot(String file) throws Exception {
        View view = top();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("saved " + file);
    }
}
