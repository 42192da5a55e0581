package com.drasalio.handwriting;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.AiApi;
import stubs.PcCompanion;

/** Shared set-up of the app's tests: the stand-ins on loopback ports, and the waits that async calls need. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {
    static final String KEY = "sk-test-key";
    private final List<Runnable> stops = new ArrayList<>();

    @After
    public void stopStubs() {
        stops.forEach(Runnable::run);
    }

    Context ctx() {
        return RuntimeEnvironment.getApplication();
    }

    SharedPreferences prefs() {
        return ctx().getSharedPreferences("latex_config", Context.MODE_PRIVATE);
    }

    PcCompanion companion() throws IOException {
        PcCompanion pc = new PcCompanion(0);
        stops.add(pc::stop);
        usePc(pc.port());
        return pc;
    }

    /** Saves a loopback address for the PC, as Settings does; the default address is never contacted. */
    void usePc(int port) {
        prefs().edit().putString("pc_ip", "127.0.0.1").putInt("pc_port", port).putInt("pc_http_port", port).commit();
    }

    int closedPort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** The AI API stand-in, made the active profile. */
    AiApi aiProfile(String key) throws IOException {
        AiApi api = new AiApi(0, KEY);
        stops.add(api::stop);
        AiProfileManager.AiProfile p = new AiProfileManager.AiProfile();
        p.name = "Stub";
        p.baseUrl = "http://127.0.0.1:" + api.port() + "/v1";
        p.apiKey = key;
        p.modelName = "vision";
        AiProfileManager profiles = new AiProfileManager(ctx());
        profiles.addProfile(p);
        profiles.setActiveProfile(p.id);
        return api;
    }

    MainActivity startMain() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** A stroke across the canvas, made of touch events. */
    static void stroke(View canvas, float x0, float y0, float x1, float y1) {
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x0, y0, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, x1, y1, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Presses a dialog button; the dialog hands the click on through the main looper. */
    static void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String title(AlertDialog d) {
        return shadowOf(d).getTitle().toString();
    }

    String clip() {
        ClipboardManager cm = (ClipboardManager) ctx().getSystemService(Context.CLIPBOARD_SERVICE);
        return cm.hasPrimaryClip() ? cm.getPrimaryClip().getItemAt(0).getText().toString() : null;
    }

    /** Whether a drawable was loaded from the resource res. */
    boolean shows(int res, Drawable d) {
        return d instanceof BitmapDrawable
                && ((BitmapDrawable) d).getBitmap().sameAs(((BitmapDrawable) ctx().getDrawable(res)).getBitmap());
    }

    /** Row i of a list, bound by its adapter as the list binds it. */
    static View row(ListView list, int i) {
        return list.getAdapter().getView(i, null, list);
    }
}
