package com.drasalio.handwriting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Settings' profile card, PC address, connection test and licence key. */
public class SettingsActivityTest extends AppTest {

    private SettingsActivity start() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private static void type(SettingsActivity a, int id, String value) {
        ((EditText) a.findViewById(id)).setText(value);
    }

    @Test
    public void showsTheActiveProfileOrNone() {
        AiProfileManager.AiProfile p = new AiProfileManager.AiProfile();
        p.name = "Mine";
        p.provider = "OpenAI";
        p.modelName = "gpt-4o";
        p.apiKey = "sk-12345678";
        new AiProfileManager(ctx()).addProfile(p);
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class).setup();
        assertEquals("Mine", text(c.get(), R.id.tvActiveProfileName));
        assertEquals("OpenAI · gpt-4o · Key ****5678", text(c.get(), R.id.tvActiveProfileDetail));

        new AiProfileManager(ctx()).removeProfile(p.id);
        c.pause().resume();
        assertEquals("未配置", text(c.get(), R.id.tvActiveProfileName));
    }

    @Test
    public void savesThePcAddressUnderAllThreeKeys() {
        SettingsActivity a = start();
        assertEquals("192.168.129.28", text(a, R.id.etPcIp));
        type(a, R.id.etPcIp, "127.0.0.1");
        type(a, R.id.etPcPort, "5000");
        click(a, R.id.btnSave);
        assertEquals("127.0.0.1", prefs().getString("pc_ip", null));
        assertEquals(5000, prefs().getInt("pc_port", 0));
        assertEquals(5000, prefs().getInt("pc_http_port", 0));
        assertEquals("✅ 已保存", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }

    @Test
    public void testButtonReportsTheCompanionOrTheFailure() throws Exception {
        int port = companion().port();
        SettingsActivity a = start();
        type(a, R.id.etPcIp, "127.0.0.1");
        type(a, R.id.etPcPort, String.valueOf(port));
        click(a, R.id.btnTestConnection);
        waitFor(() -> "✅ PC 连接成功！".equals(ShadowToast.getTextOfLatestToast()));

        type(a, R.id.etPcPort, String.valueOf(closedPort()));
        click(a, R.id.btnTestConnection);
        waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("❌ 连接失败: "));
    }

    @Test
    public void addOpensTheProfileEditorAtOnce() {
        SettingsActivity a = start();
        click(a, R.id.btnAddProfile);
        Intent add = shadowOf(a).getNextStartedActivity();
        assertEquals(AiProfileActivity.class.getName(), add.getComponent().getClassName());
        Robolectric.buildActivity(AiProfileActivity.class, add).setup();
        assertEquals("新建配置", ((android.widget.TextView) dialog().findViewById(R.id.dialogTitle)).getText().toString());
    }

    @Test
    public void wrongLicenceKeyIsRefused() {
        SettingsActivity a = start();
        assertEquals("未验证", text(a, R.id.tvLicenseStatus));
        type(a, R.id.etLicenseKey, "0000");
        ((EditText) a.findViewById(R.id.etLicenseKey)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("❌ 密钥错误", text(a, R.id.tvLicenseStatus));
        assertFalse(new LicenseManager(ctx()).isLicensed());

        type(a, R.id.etLicenseKey, "1111");
        click(a, R.id.btnSave);
        assertEquals("❌ 密钥错误", text(a, R.id.tvLicenseStatus));
        assertFalse(new LicenseManager(ctx()).isLicensed());
    }
}
