package com.drasalio.handwriting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;

import stubs.PcCompanion;

/** The main screen, its canvas, copying and the PC status. */
public class MainActivityTest extends AppTest {

    @Test
    public void startMigratesV4SettingsIntoTheActiveProfile() {
        prefs().edit().putString("api_key", "sk-old").putInt("provider_index", 2).commit();
        MainActivity a = startMain();

        AiProfileManager profiles = new AiProfileManager(ctx());
        assertEquals(7, profiles.getProfileCount());
        AiProfileManager.AiProfile active = profiles.getActiveProfile();
        assertEquals("sk-old", active.apiKey);
        assertEquals(Config.API_PROVIDERS[2].defaultModel, active.modelName);
        assertEquals(active.name, text(a, R.id.aiProfileLabel));
        assertEquals("AI", text(a, R.id.modeLabel));
        assertEquals("未连接", text(a, R.id.connectionLabel));
    }

    @Test
    public void everyResourceKeepsTheIdOfR() throws IllegalAccessException {
        int matched = 0;
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field f : type.getDeclaredFields()) {
                int id = ctx().getResources().getIdentifier(f.getName().replace("Theme_", "Theme."),
                        type.getSimpleName(), ctx().getPackageName());
                if (id != 0) {
                    assertEquals(f.getName(), f.getInt(null), id);
                    matched++;
                }
            }
        }
        assertTrue(matched > 80);
    }

    @Test
    public void canvasDrawsErasesUndoesClearsAndPauses() {
        MainActivity a = startMain();
        HandwritingView canvas = a.findViewById(R.id.canvas);
        ImageView pen = a.findViewById(R.id.btnPen), eraser = a.findViewById(R.id.btnEraser);
        assertFalse(canvas.hasContent());
        stroke(canvas, 20, 20, 120, 60);
        assertTrue(canvas.hasContent());

        click(a, R.id.btnEraser);
        assertTrue(shows(R.drawable.ic_delete, eraser.getDrawable()));
        assertTrue(shows(R.drawable.bg_circle_button, a.findViewById(R.id.eraserButtonContainer).getBackground()));
        assertTrue(shows(R.drawable.bg_circle_small, a.findViewById(R.id.penButtonContainer).getBackground()));
        stroke(canvas, 20, 20, 120, 60);
        click(a, R.id.btnPen);
        assertTrue(shows(R.drawable.ic_eraser, eraser.getDrawable()));
        assertTrue(shows(R.drawable.bg_circle_button_blue, a.findViewById(R.id.penButtonContainer).getBackground()));
        assertTrue(shows(R.drawable.ic_pen, pen.getDrawable()));

        click(a, R.id.btnUndo);   // the eraser stroke
        click(a, R.id.btnUndo);   // the ink
        assertFalse(canvas.hasContent());

        stroke(canvas, 20, 20, 120, 60);
        click(a, R.id.btnPause);
        assertTrue(shows(R.drawable.ic_play, ((ImageView) a.findViewById(R.id.btnPause)).getDrawable()));
        click(a, R.id.btnUndo);
        click(a, R.id.btnClear);
        click(a, R.id.btnSend);
        assertTrue(canvas.hasContent());
        assertNull(dialog());

        click(a, R.id.btnPause);
        assertTrue(shows(R.drawable.ic_pause, ((ImageView) a.findViewById(R.id.btnPause)).getDrawable()));
        ((android.widget.TextView) a.findViewById(R.id.latexResult)).setText("$$ x $$");
        click(a, R.id.btnClear);
        assertFalse(canvas.hasContent());
        assertEquals("等待识别...", text(a, R.id.latexResult));
    }

    @Test
    public void moreButtonOpensAndClosesTheMenu() {
        MainActivity a = startMain();
        View panel = a.findViewById(R.id.expandedPanel);
        assertEquals(View.GONE, panel.getVisibility());
        click(a, R.id.moreButtonContainer);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertTrue(shows(R.drawable.ic_chevron_right, ((ImageView) a.findViewById(R.id.btnMoreToggle)).getDrawable()));
        click(a, R.id.moreButtonContainer);
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void binaryImageIsBlackInkOnWhiteAlsoOnADarkBackground() {
        prefs().edit().putBoolean("white_background", false).commit();
        MainActivity a = startMain();
        HandwritingView canvas = a.findViewById(R.id.canvas);
        assertFalse(canvas.isWhiteBackground());
        assertNull(canvas.getBinaryBitmapBase64());
        stroke(canvas, 20, 40, 120, 40);

        byte[] png = Base64.decode(canvas.getBinaryBitmapBase64(), Base64.NO_WRAP);
        Bitmap image = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(canvas.getWidth(), image.getWidth());
        assertEquals(canvas.getHeight(), image.getHeight());
        assertEquals(Color.BLACK, image.getPixel(70, 40));
        assertEquals(Color.WHITE, image.getPixel(70, 80));
    }

    @Test
    public void copyPutsTheLatexWithoutDelimitersOnTheClipboard() throws Exception {
        companion();
        prefs().edit().putBoolean("math2latex_mode", true).commit();
        MainActivity a = startMain();
        click(a, R.id.btnCopyResult);
        assertNull(clip());

        stroke(a.findViewById(R.id.canvas), 20, 20, 120, 60);
        click(a, R.id.btnSend);
        waitFor(() -> text(a, R.id.latexResult).startsWith("$$"));
        click(a, R.id.btnCopyResult);
        assertEquals(text(a, R.id.latexResult).replace("$$", "").trim(), clip());
    }

    @Test
    public void statusTurnsGreenWhenTheCompanionAnswersAndRedWhenItStops() throws Exception {
        PcCompanion pc = companion();
        MainActivity a = startMain();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> text(a, R.id.connectionLabel).equals("已连接"));
        assertTrue(shows(R.drawable.ic_dot_green, ((ImageView) a.findViewById(R.id.connectionDot)).getDrawable()));

        pc.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitFor(() -> text(a, R.id.connectionLabel).equals("未连接"));
        assertTrue(shows(R.drawable.ic_dot_red, ((ImageView) a.findViewById(R.id.connectionDot)).getDrawable()));
    }
}
