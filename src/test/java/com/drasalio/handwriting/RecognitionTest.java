package com.drasalio.handwriting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import stubs.PcCompanion;

/** Recognition through the AI API or the PC's Math2LaTeX, of drawings and photos. */
public class RecognitionTest extends AppTest {

    private MainActivity drawAndSend() {
        MainActivity a = startMain();
        stroke(a.findViewById(R.id.canvas), 20, 20, 120, 60);
        click(a, R.id.btnSend);
        return a;
    }

    private String result(MainActivity a) {
        waitFor(() -> !text(a, R.id.latexResult).equals("识别中..."));
        return text(a, R.id.latexResult);
    }

    private String expected(MainActivity a) throws Exception {
        return PcCompanion.latexOf(((HandwritingView) a.findViewById(R.id.canvas)).getBinaryBitmapBase64());
    }

    @Test
    public void aiResultIsShownSavedAndOfferedForCopyWhenThePcIsUnreachable() throws Exception {
        aiProfile(KEY);
        usePc(closedPort());
        MainActivity a = drawAndSend();
        String latex = expected(a);
        assertEquals("$$ " + latex + " $$", result(a));

        HistoryManager.HistoryRecord record = new HistoryManager(ctx()).getAllRecords().get(0);
        assertEquals(latex, record.latex);
        assertEquals("AI", record.mode);
        waitFor(() -> dialog() != null);
        AlertDialog d = dialog();
        assertEquals("发送到电脑", title(d));
        press(d, AlertDialog.BUTTON_POSITIVE);
        assertEquals(latex, clip());
        assertTrue(a.findViewById(R.id.btnSend).isEnabled());
    }

    @Test
    public void aiResultIsHandedOnToThePc() throws Exception {
        aiProfile(KEY);
        PcCompanion pc = companion();
        MainActivity a = drawAndSend();
        String latex = expected(a);
        waitFor(() -> pc.received.contains(latex) && a.findViewById(R.id.btnSend).isEnabled());
    }

    @Test
    public void wrongKeyShowsTheApiErrorAndEnablesSendAgain() throws Exception {
        aiProfile("sk-wrong");
        usePc(closedPort());
        MainActivity a = drawAndSend();
        assertEquals("❌ 识别失败: HTTP 401: Incorrect API key provided", result(a));
        assertTrue(a.findViewById(R.id.btnSend).isEnabled());
        assertEquals(0, new HistoryManager(ctx()).getRecordCount());
    }

    @Test
    public void noKeyAsksToConfigureAndOpensSettings() {
        MainActivity a = drawAndSend();
        AlertDialog d = dialog();
        assertEquals("未配置 API Key", title(d));
        press(d, AlertDialog.BUTTON_POSITIVE);
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void math2LatexModeRecognisesOnThePc() throws Exception {
        PcCompanion pc = companion();
        MainActivity a = startMain();
        click(a, R.id.modeLabel);
        assertEquals("Math2LaTeX", text(a, R.id.modeLabel));
        assertTrue(prefs().getBoolean("math2latex_mode", false));
        stroke(a.findViewById(R.id.canvas), 20, 20, 120, 60);
        click(a, R.id.btnSend);

        String latex = expected(a);
        assertEquals("$$ " + latex + " $$", result(a));
        waitFor(() -> pc.received.contains(latex));
        assertEquals("Math2LaTeX", new HistoryManager(ctx()).getAllRecords().get(0).mode);
    }

    @Test
    public void math2LatexErrorIsShown() throws Exception {
        usePc(closedPort());
        prefs().edit().putBoolean("math2latex_mode", true).commit();
        MainActivity a = drawAndSend();
        assertTrue(result(a).startsWith("❌ 识别失败: "));
        assertTrue(a.findViewById(R.id.btnSend).isEnabled());
    }

    @Test
    public void photoIsTakenScaledAndRecognised() throws Exception {
        aiProfile(KEY);
        PcCompanion pc = companion();
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "camera.app.Capture";
        shadowOf(ctx().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);

        MainActivity a = startMain();
        click(a, R.id.btnTakePhoto);
        assertEquals(View.VISIBLE, a.findViewById(R.id.cameraToolbar).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.handwritingToolbar).getVisibility());
        ShadowActivity.PermissionsRequest ask = shadowOf(a).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, ask.requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        a.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        Intent capture = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());

        Bitmap photo = Bitmap.createBitmap(2048, 1024, Bitmap.Config.ARGB_8888);
        new Canvas(photo).drawColor(Color.WHITE);
        shadowOf(a).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        assertEquals("已拍照，点击识别", text(a, R.id.cameraHint));
        assertTrue(((ImageView) a.findViewById(R.id.photoPreview)).getDrawable() != null);

        click(a, R.id.btnSend);
        assertEquals("$$ \\frac{1024}{512} + 0.0000 $$", result(a));
        assertTrue(new HistoryManager(ctx()).getAllRecords().get(0).imageBase64.startsWith("/9j/"));
        waitFor(() -> pc.received.size() == 1);

        click(a, R.id.btnRetake);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(a).getNextStartedActivityForResult().intent.getAction());
        click(a, R.id.btnSwitchCanvas);
        assertEquals(View.VISIBLE, a.findViewById(R.id.canvas).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.cameraPanel).getVisibility());
    }

    @Test
    public void endpointFollowsTheThreeUrlForms() {
        assertEquals("https://h/v1/chat/completions", ApiService.endpoint("https://h/v1/chat/completions"));
        assertEquals("https://h/api/v3/chat/completions", ApiService.endpoint("https://h/api/v3"));
        assertEquals("https://h/compatible-mode/v1/chat/completions", ApiService.endpoint("https://h/compatible-mode"));
    }
}
