// Stand-in for the phone and the Unity engine: Robolectric is the Android host, this class does Unity's
// calls (AndroidJavaObject / AndroidJavaClass) and the player's fingers, one command a line from stdin.
// Started by the README's start command through JUnit, as Robolectric needs its sandbox runner.
package host;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.LandeRex.sakuraDemo.MainActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HostRun {
    private ActivityController<MainActivity> controller;
    private Object last;
    private final List<Object> made = new ArrayList<>();          // objects made or returned, for @Name arguments
    private final Map<String, Service> services = new HashMap<>();
    private int toasts;

    /** Points the SDK's platform hosts at url: a setting of the run, not an edit of the product. */
    public static void pointSdkAt(String url) throws Exception {
        for (String[] f : new String[][]{{"com.belsano.main.ConstNB", "API_HOST"}, {"com.belsano.main.ConstNB", "EVENT_HOST"},
                {"com.belsano.main.ApiHostBase", "apiHost"}}) {
            Field field = Class.forName(f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            field.set(null, url);
        }
    }

    @Test
    public void run() throws Exception {
        if (System.getProperty("host.log") != null) ShadowLog.stream = System.out;
        String host = System.getProperty("belsano.host");
        PlatformServer server = null;
        if (host == null) {
            server = PlatformServer.start(new File(System.getProperty("platform.config", "stubs/platform.json")));
            host = server.url();
        }
        pointSdkAt(host);
        System.out.println("Platform " + host);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle(300);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            if (line.equals("quit")) break;
            try {
                command(line);
            } catch (Throwable e) {
                Throwable cause = e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e;
                System.out.println("Error " + cause);
            }
            settle(line.equals("pause") ? 0 : 300); // a resume right after a pause comes within a few ms, as on a phone
        }
        if (server != null) server.stop();
    }

    private void command(String line) throws Exception {
        List<String> words = split(line);
        String cmd = words.remove(0);
        Activity activity = controller.get();
        switch (cmd) {
            case "call": print(keep(invoke(activity, activity.getClass(), words.remove(0), words))); break;
            case "new": {
                Class<?> cls = Class.forName(words.remove(0));
                for (Constructor<?> c : cls.getConstructors()) {
                    if (c.getParameterCount() == words.size()) {
                        print(keep(c.newInstance(convert(c.getParameterTypes(), words, activity))));
                        return;
                    }
                }
                throw new NoSuchMethodException("constructor of " + cls.getName() + " with " + words.size() + " arguments");
            }
            case "static": print(keep(invoke(null, Class.forName(words.remove(0)), words.remove(0), words))); break;
            case "on": print(keep(invoke(last, last.getClass(), words.remove(0), words))); break;
            case "screen": screen(); break;
            case "tap": tap(topRoot(activity), words.get(0)); break;
            case "check": find(topRoot(activity), words.get(0)).performClick(); break;
            case "type": ((EditText) find(topRoot(activity), words.get(0))).setText(words.size() > 1 ? words.get(1) : ""); break;
            case "back": {
                Dialog dialog = topDialog();
                if (dialog != null) dialog.onBackPressed(); else activity.onBackPressed();
                break;
            }
            case "result": {
                Intent data = new Intent();
                for (String kv : words.subList(2, words.size())) {
                    data.putExtra(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
                }
                // To the activity or fragment that asked with that request code, else to the activity.
                Intent asked = null;
                for (ShadowActivity.IntentForResult f; asked == null && (f = shadowOf(activity).getNextStartedActivityForResult()) != null; )
                    if (f.requestCode == Integer.parseInt(words.get(0))) asked = f.intent;
                if (asked != null) shadowOf(activity).receiveResult(asked, Integer.parseInt(words.get(1)), data);
                else shadowOf(activity).callOnActivityResult(Integer.parseInt(words.get(0)), Integer.parseInt(words.get(1)), data);
                break;
            }
            case "broadcast": {
                Intent intent = new Intent(words.get(0)).setPackage(activity.getPackageName());
                for (String kv : words.subList(1, words.size())) {
                    intent.putExtra(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
                }
                activity.sendBroadcast(intent);
                break;
            }
            case "restart": {   // the game closed and started again: a new MainActivity in the same process, preferences kept
                controller.pause().stop().destroy();
                controller = Robolectric.buildActivity(MainActivity.class).setup();
                break;
            }
            case "pause": controller.pause(); break;
            case "resume": controller.resume(); break;
            case "wait": settle(Long.parseLong(words.get(0))); break;
            default: throw new IllegalArgumentException("unknown command " + cmd);
        }
    }

    /** Lets the main looper, the clock and the background threads run for about ms milliseconds. */
    private void settle(long ms) throws Exception {
        for (long spent = 0; spent < ms; spent += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            startServices(services);
            Thread.sleep(20);
            if (ShadowToast.shownToastCount() != toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("Toast " + ShadowToast.getTextOfLatestToast());
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Of the overloads, the one whose parameter types the arguments fit best (see fit), as Unity picks by argument type. */
    private Object invoke(Object target, Class<?> cls, String name, List<String> args) throws Exception {
        if (cls == Class.class || cls.getPackageName().matches("java\\.lang\\.(reflect|invoke)|org\\.robolectric\\..*")) {
            throw new IllegalAccessException("no reflection from the host: " + cls.getName());   // Unity reaches public members only
        }
        Method best = null;
        for (Method m : cls.getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.size() && (target != null || Modifier.isStatic(m.getModifiers()))
                    && (best == null || fit(m.getParameterTypes(), args) < fit(best.getParameterTypes(), args))) best = m;
        }
        if (best == null) throw new NoSuchMethodException(cls.getName() + "." + name + " with " + args.size() + " arguments");
        best.setAccessible(true);   // a public method of a hidden class (FragmentManagerImpl, BackStackRecord)
        Object result = best.invoke(target, convert(best.getParameterTypes(), args, controller.get()));
        return best.getReturnType() == void.class ? Void.TYPE : result;
    }

    /** An object made or returned (Unity's AndroidJavaObject) becomes the target of `on`. */
    private Object keep(Object result) {
        if (result != null && result != Void.TYPE && !(result instanceof String || result instanceof Number || result instanceof Boolean)) {
            made.add(last = result);
        }
        return result;
    }

    /** 0 when each argument reads as its parameter's type; more for a whole number to a float, a number to a text, a word to a File, …; a lot when one does not convert. */
    private int fit(Class<?>[] types, List<String> args) {
        int cost = 0;
        for (int i = 0; i < types.length; i++) {
            String a = args.get(i);
            boolean flag = a.equals("true") || a.equals("false"), whole = a.matches("-?\\d+"), number = a.matches("-?\\d*\\.?\\d+");
            try {
                Object value = convert(types[i], a, controller.get());
                cost += types[i].isPrimitive() || value == null || types[i].isInstance(value) ? 0 : 1000;
            } catch (Exception e) {
                cost += 1000;
            }
            if (types[i] == float.class || types[i] == double.class) cost += whole ? 1 : 0;
            else if (types[i] == boolean.class) cost += flag ? 0 : 3;
            else if (!types[i].isPrimitive()) cost += (number || flag) && types[i].isAssignableFrom(String.class) ? 2 : types[i] == File.class ? 3 : 0;
        }
        return cost;
    }

    private Object[] convert(Class<?>[] types, List<String> args, Activity activity) throws Exception {
        Object[] out = new Object[types.length];
        for (int i = 0; i < types.length; i++) out[i] = convert(types[i], args.get(i), activity);
        return out;
    }

    /** A JSON array is an array or a ByteBuffer of its items; @Name is the latest object made or returned of that simple class name. */
    private Object convert(Class<?> t, String a, Activity activity) throws Exception {
        if (t == int.class || t == Integer.class) return Integer.parseInt(a);
        if (t == long.class || t == Long.class) return Long.parseLong(a);
        if (t == float.class || t == Float.class) return Float.parseFloat(a);
        if (t == double.class || t == Double.class) return Double.parseDouble(a);
        if (t == boolean.class || t == Boolean.class) return Boolean.parseBoolean(a);
        if (t == byte.class || t == Byte.class) return (byte) Integer.parseInt(a);
        if (t.isAssignableFrom(activity.getClass()) && a.equals("activity")) return activity;
        if (t.isEnum()) return Enum.valueOf(t.asSubclass(Enum.class), a);
        if (t == Class.class) return Class.forName(a);
        if (t == File.class) return new File(a);
        if ((t.isArray() || t == ByteBuffer.class) && a.startsWith("[")) {
            JSONArray items = new JSONArray(a);
            Object array = Array.newInstance(t.isArray() ? t.getComponentType() : byte.class, items.length());
            for (int k = 0; k < items.length(); k++) Array.set(array, k, convert(array.getClass().getComponentType(), items.opt(k).toString(), activity));
            return t.isArray() ? array : ByteBuffer.wrap((byte[]) array);
        }
        for (int k = made.size() - 1; a.startsWith("@") && k >= 0; k--) {
            if (made.get(k).getClass().getSimpleName().equals(a.substring(1)) && t.isInstance(made.get(k))) return made.get(k);
        }
        if (!t.isAssignableFrom(String.class) && !a.equals("null")) throw new IllegalArgumentException(a + " is no " + t.getName());
        return a.equals("null") ? null : a;
    }

    /** Android's part: a service the app starts is created once and given each start. */
    public static void startServices(Map<String, Service> running) {
        for (Intent s; (s = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            String name = s.getComponent().getClassName();
            try {
                if (!running.containsKey(name)) running.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), s).create().get());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            System.out.println("Service " + name + " started");
            // On Android each start gets its own increasing startId. Here startId is the number of
            // distinct services created so far, so repeated starts of one service all see the same
            // id, and flags are always 0.
            running.get(name).onStartCommand(s, 0, running.size());
        }
    }

    private static void print(Object result) {
        if (result != Void.TYPE) System.out.println("= " + result);
    }

    /** Splits on spaces; a "quoted" or {json}/[json] argument stays one. */
    private static List<String> split(String line) {
        List<String> out = new ArrayList<>();
        int i = 0;
        while (i < line.length()) {
            char c = line.charAt(i);
            if (c == ' ') { i++; continue; }
            int end;
            if (c == '"') {
                end = line.indexOf('"', i + 1);
                out.add(line.substring(i + 1, end));
                i = end + 1;
                continue;
            }
            if (c == '{' || c == '[') {
                int depth = 0;
                for (end = i; end < line.length(); end++) {
                    char d = line.charAt(end);
                    if (d == '{' || d == '[') depth++;
                    if ((d == '}' || d == ']') && --depth == 0) break;
                }
                out.add(line.substring(i, Math.min(end + 1, line.length())));
                i = end + 1;
                continue;
            }
            end = line.indexOf(' ', i);
            if (end < 0) end = line.length();
            out.add(line.substring(i, end));
            i = end;
        }
        return out;
    }

    /** The player's tap on the view of that id name or text: its clickable ancestor, or its row in a list. */
    public static void tap(View root, String name) {
        View v = find(root, name);
        for (View cur = v; cur != null; cur = cur.getParent() instanceof View ? (View) cur.getParent() : null) {
            if (cur.hasOnClickListeners()) {
                // performClick runs the click listener even on a disabled view and skips touch
                // listeners, while a finger on Android reaches neither the click of a disabled
                // view nor skips touch handling.
                cur.performClick();
                return;
            }
            if (cur.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) cur.getParent();
                int pos = list.getPositionForView(cur);
                list.performItemClick(cur, pos, list.getItemIdAtPosition(pos));
                return;
            }
        }
        v.performClick();
    }

    public static Dialog topDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) return shown.get(i);
        }
        return null;
    }

    /** The window on top: the last dialog showing, else the activity. */
    public static View topRoot(Activity activity) {
        Dialog dialog = topDialog();
        return dialog != null ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
    }

    private static String idName(View v) {
        if (v.getId() == View.NO_ID) return null;
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (Exception e) {
            return String.valueOf(v.getId());
        }
    }

    public static View find(View root, String name) {
        View found = findIn(root, name);
        if (found == null) throw new IllegalArgumentException("no view " + name + " on screen");
        return found;
    }

    private static View findIn(View v, String name) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (name.equals(idName(v)) || (v instanceof TextView && name.equals(((TextView) v).getText().toString()))) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = findIn(((ViewGroup) v).getChildAt(i), name);
                if (f != null) return f;
            }
        }
        return null;
    }

    private void screen() {
        Dialog dialog = topDialog();
        System.out.println("Screen " + (dialog != null ? dialog.getClass().getName() : controller.get().getClass().getName()));
        dump(topRoot(controller.get()), "  ");
    }

    private void dump(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        String id = idName(v);
        String kind = v.getClass().getSimpleName();
        if (v instanceof TextView) {
            String state = v instanceof CompoundButton ? (((CompoundButton) v).isChecked() ? " [x]" : " [ ]") : "";
            System.out.println(indent + kind + (id != null ? " #" + id : "") + state + " \"" + ((TextView) v).getText() + "\"");
        } else if (v instanceof WebView && ((WebView) v).getUrl() != null) {
            System.out.println(indent + kind + (id != null ? " #" + id : "") + " " + ((WebView) v).getUrl());
        } else if (id != null && (v.hasOnClickListeners() || !(v instanceof ViewGroup))) {
            System.out.println(indent + kind + " #" + id);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), indent);
        }
    }
}
