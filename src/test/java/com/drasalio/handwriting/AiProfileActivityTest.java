package com.drasalio.handwriting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The AI profile list and its editor. */
public class AiProfileActivityTest extends AppTest {

    private AiProfileActivity start() {
        AiProfileManager profiles = new AiProfileManager(ctx());
        for (AiProfileManager.AiProfile p : AiProfileManager.getDefaultProfiles()) profiles.addProfile(p);
        return Robolectric.buildActivity(AiProfileActivity.class).setup().get();
    }

    private static AlertDialog fill(String name, String provider, String url) {
        AlertDialog d = dialog();
        ((EditText) d.findViewById(R.id.etProfileName)).setText(name);
        ((EditText) d.findViewById(R.id.etProvider)).setText(provider);
        ((EditText) d.findViewById(R.id.etApiUrl)).setText(url);
        ((EditText) d.findViewById(R.id.etApiKey)).setText("sk-new");
        d.findViewById(R.id.btnConfirm).performClick();
        return d;
    }

    private AiProfileManager.AiProfile active() {
        return new AiProfileManager(ctx()).getActiveProfile();
    }

    private static View badge(ListView list, int i) {
        return row(list, i).findViewById(R.id.tvActiveBadge);
    }

    @Test
    public void addKeepsTheDialogWithoutUrlAndNamesAnUnnamedProfile() {
        AiProfileActivity a = start();
        click(a, R.id.btnAddProfile);
        AlertDialog d = fill("", "", "");
        assertEquals("请输入 API 地址", ShadowToast.getTextOfLatestToast());
        assertTrue(d.isShowing());

        fill("", "Acme", "http://acme/v1");
        assertEquals("Acme", active().name);
        assertEquals("sk-new", active().apiKey);
        click(a, R.id.btnAddProfile);
        fill("", "", "http://other/v1");
        assertEquals("未命名配置", active().name);
        ListView list = a.findViewById(R.id.profileList);
        assertEquals(8, list.getCount());
        assertEquals(View.VISIBLE, badge(list, 7).getVisibility());
        assertEquals(View.GONE, badge(list, 0).getVisibility());
    }

    @Test
    public void tapActivatesEditChangesAndDeleteMovesTheActiveProfile() {
        AiProfileActivity a = start();
        ListView list = a.findViewById(R.id.profileList);
        row(list, 2).performClick();
        assertEquals("preset_deepseek", active().id);
        assertEquals(View.VISIBLE, badge(list, 2).getVisibility());

        row(list, 2).findViewById(R.id.btnEditProfile).performClick();
        assertEquals("DeepSeek", ((EditText) dialog().findViewById(R.id.etProfileName)).getText().toString());
        fill("Mine", "DS", "http://ds");
        assertEquals("Mine", active().name);
        assertEquals("DS · deepseek-chat", ((android.widget.TextView) row(list, 2).findViewById(R.id.tvProfileModel)).getText().toString());

        row(list, 2).findViewById(R.id.btnDeleteProfile).performClick();
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(5, list.getCount());
        assertEquals("preset_openai", active().id);
    }
}
