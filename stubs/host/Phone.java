package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.SeekBar;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.NativeToJsMessageQueue;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * Stand-in for the phone that runs the app: it starts MainActivity as the launcher does, calls
 * the plugins as the page's cordova.exec does, opens the activities they start for a result and
 * hands their results back, and acts as the user on the screen that is open. It prints what
 * comes back. Run: mvn -q test -Dtest=Phone -Dscript=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {
    public Activity main;
    public CordovaWebView appView;
    public Activity screen;
    public final List<String> printed = new ArrayList<>();
    private ActivityController<? extends Activity> screenController;
    private NativeToJsMessageQueue messages;
    private int calls;
    private String state = "";

    @Test
    public void run() throws Exception {
        start();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
            if (!line.trim().isEmpty()) {
                print("> " + line);
                act(line.trim().split("\\s+", 4));
            }
        }
    }

    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        main = open(launch).setup().get();
        appView = (CordovaWebView) field(main, "appView");
        // The page loads as on a device, which stops Cordova's load timeout.
        WebView webView = (WebView) appView.getView();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, appView.getUrl(), null);
        client.onPageFinished(webView, appView.getUrl());
        // The page's cordova.js picks a bridge mode as it starts; with the polling one the
        // messages wait in the queue, where settle reads them.
        messages = (NativeToJsMessageQueue) field(appView, "nativeToJsMessageQueue");
        messages.setBridgeMode(0);
        print("loaded " + appView.getView().getClass().getSimpleName() + " " + appView.getUrl());
    }

    public void act(String... words) throws Exception {
        switch (words[0]) {
            case "call": call(words[1], words[2], words.length > 3 ? words[3] : "[]"); return;
            case "grant": answerPermission(true); break;
            case "deny": answerPermission(false); break;
            case "tap": view(words[1]).performClick(); break;
            case "seek": ((SeekBar) view(words[1])).setProgress(Integer.parseInt(words[2])); break;
            case "drag": drag(view(words[1]), Float.parseFloat(words[2]), Float.parseFloat(words[3])); break;
            case "pinch": pinch(view(words[1]), Float.parseFloat(words[2])); break;
            // Calls onBackPressed directly, skipping the key event that a device would dispatch.
            case "back": screen.onBackPressed(); break;
            case "shot": shot(words[1]); break;
            default: throw new IllegalArgumentException("unknown line: " + String.join(" ", words));
        }
        settle();
    }

    public void call(String service, String action, String args) {
        appView.getPluginManager().exec(service, action, service + ++calls, args);
        settle();
    }

    /** Lets the main thread run with its delayed posts, then prints what changed. */
    public void settle() {
        // Runs delayed posts at once, where a device would wait out each delay.
        shadowOf(Looper.getMainLooper()).runToEndOfTasks();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // The system's permission dialog has no component here; it is answered by grant or deny.
        if (started != null && started.intent.getComponent() != null) {
            screenController = open(started.intent).create().start().postCreate(null);
            screen = screenController.get();
            resumeScreen();
            // As on a device, the screen resumes, then a permission dialog covers it until it is answered.
            if (shadowOf(screen).getLastRequestedPermission() != null) {
                screenController.pause();
            }
            print("opened " + screen.getClass().getSimpleName());
            shadowOf(Looper.getMainLooper()).runToEndOfTasks();
        }
        if (screen != null && screen.isFinishing()) {
            ShadowActivity finished = shadowOf(screen);
            Intent data = finished.getResultIntent();
            print("closed with result " + finished.getResultCode() + (data == null ? "" : " " + data.getExtras()));
            screenController.pause().stop().destroy();
            // The result reaches main only after the screen is destroyed; on a device it arrives
            // before the closing screen's onStop and onDestroy.
            shadowOf(main).receiveResult(screen.getIntent(), finished.getResultCode(), data);
            screen = null;
            state = "";
        } else if (screen != null) {
            String now = shown("layFaceSwapCorrection") ? "correction" : shown("layFaceSwapCapture") ? "capture" : state;
            if (!now.equals(state)) {
                print("panel " + (state = now));
            }
        }
        for (String js; (js = messages.popAndEncodeAsJs()) != null; ) {
            print("callback " + js);
        }
    }

    public View view(String idName) {
        return screen.findViewById(screen.getResources().getIdentifier(idName, "id", screen.getPackageName()));
    }

    /** The last line printed. */
    public String last() {
        return printed.get(printed.size() - 1);
    }

    public static Object field(Object owner, String name) throws Exception {
        for (Class<?> type = owner.getClass(); ; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException e) {
                if (type.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private ActivityController<? extends Activity> open(Intent intent) {
        try {
            return Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** As on a device, a screen that is already finishing is not resumed. */
    private void resumeScreen() {
        if (!screen.isFinishing()) {
            screenController.resume().visible().topActivityResumed(true);
        }
    }

    private boolean shown(String idName) {
        View view = view(idName);
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    private void answerPermission(boolean granted) {
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        }
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // Gives one result for all requested permissions, where Android gives one per permission,
        // and only CAMERA is ever granted.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] { granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED });
        resumeScreen();
    }

    private void drag(View view, float dx, float dy) {
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        touch(view, MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 4; step++) {
            touch(view, MotionEvent.obtain(down, down + step * 10, MotionEvent.ACTION_MOVE, x + dx * step / 4, y + dy * step / 4, 0));
        }
        touch(view, MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    /** Two fingers across the view's centre, from its edges, their span growing by the factor. */
    private void pinch(View view, float factor) {
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f, span = view.getWidth();
        long down = SystemClock.uptimeMillis();
        touch(view, fingers(down, down, MotionEvent.ACTION_DOWN, 1, x, y, span));
        touch(view, fingers(down, down, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 2, x, y, span));
        for (int step = 1; step <= 10; step++) {
            touch(view, fingers(down, down + step * 10, MotionEvent.ACTION_MOVE, 2, x, y, span * (1 + (factor - 1) * step / 10)));
        }
        float last = span * factor;
        touch(view, fingers(down, down + 110, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 2, x, y, last));
        touch(view, fingers(down, down + 120, MotionEvent.ACTION_UP, 1, x, y, last));
    }

    private static MotionEvent fingers(long down, long time, int action, int count, float x, float y, float span) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = x + (i == 0 ? -span : span) / 2;
            coords[i].y = y;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        return MotionEvent.obtain(down, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private static void touch(View view, MotionEvent event) {
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private void shot(String file) throws Exception {
        View root = screen.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        print("saved " + file);
    }

    private void print(String line) {
        printed.add(line);
        System.out.println(line);
    }
}
