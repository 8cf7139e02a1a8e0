/*
 * Starts MainActivity under Robolectric and reads commands, one per line, from standard input:
 * "click TEXT", "type TEXT", "key NAME" (BACK, ENTER, DPAD_DOWN...) and "shot FILE.png". After
 * each command it prints the texts on the screen, topmost window last, and a new toast's text.
 */
package fr.meltator.tv;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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
        Robolectric.buildActivity(MainActivity.class).setup();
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
                else if (command.isEmpty()) continue;
                else System.out.println("? click TEXT | type TEXT | key NAME | shot FILE.png");
            } catch (Exception error) { System.out.println("! " + error); }
            settle();
            System.out.println(screen());
            android.widget.Toast toast = ShadowToast.getLatestToast();
            if (toast != null && toast != shownToast) { shownToast = toast; System.out.println("(message) " + ShadowToast.getTextOfLatestToast()); }
        }
    }

    static android.widget.Toast shownToast;

    /** Runs the UI thread until done holds, for at most 30 s. */
    static void until(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) { Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50)); Thread.sleep(50); }
        if (!done.getAsBoolean()) throw new AssertionError("timed out");
    }

    /** Runs the UI thread and its clock for 1.5 s while background work posts its results. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 15; i++) { Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)); Thread.sleep(100); }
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

    static void collect(View view, StringBuilder out) {
        if (!view.isShown()) return;
        if (view instanceof EditText) out.append("\n[").append(((EditText) view).getText()).append(" | ").append(((EditText) view).getHint()).append("]");
        else if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.append("\n").append(((TextView) view).getText());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }

    /** Finds the text itself, or else a text that holds it. */
    static View find(View view, String text, boolean whole) {
        if (!view.isShown()) return null;
        String shown = view instanceof TextView ? ((TextView) view).getText().toString() : "", described = String.valueOf(view instanceof EditText ? ((EditText) view).getHint() : view.getContentDescription());
        if (whole ? text.equals(shown) || text.equals(described) : shown.contains(text)) return view;
        if (view instanceof ViewGroup) for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
            View found = find(((ViewGroup) view).getChildAt(i), text, whole);
            if (found != null) return found;
        }
        return null;
    }

    static void click(String text) {
        List<View> w = windows();
        for (int i = w.size() - 1; i >= 0; i--) {
            View v = find(w.get(i), text, true);
            if (v == null) v = find(w.get(i), text, false);
            while (v != null && !v.isClickable() && v.getParent() instanceof View && !(v.getParent() instanceof android.widget.AdapterView)) v = (View) v.getParent();
            if (v != null) {
                if (v.getParent() instanceof android.widget.AdapterView) {
                    android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) v.getParent();
                    list.performItemClick(v, list.getPositionForView(v), 0);
                } else { v.requestFocus(); v.performClick(); }
                return;
            }
        }
        throw new IllegalArgumentException("no text " + text);
    }

    /** Presses and releases a key (BACK, ENTER, DPAD_DOWN...) on the topmost window. */
    static void key(String name) {
        int code = KeyEvent.keyCodeFromString("KEYCODE_" + name);
        top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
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
