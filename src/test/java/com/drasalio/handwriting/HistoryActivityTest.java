package com.drasalio.handwriting;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The history list, its dialog, copy, delete and clear all. */
public class HistoryActivityTest extends AppTest {

    private static String rowText(ListView list, int i, int id) {
        return ((TextView) row(list, i).findViewById(id)).getText().toString();
    }

    @Test
    public void listsNewestFirstCopiesDeletesAndClears() throws InterruptedException {
        HistoryManager history = new HistoryManager(ctx());
        history.addRecord("a^2", null, "AI");
        Thread.sleep(5);
        history.addRecord("$$ b_1 $$", null, "Math2LaTeX");
        HistoryActivity a = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        ListView list = a.findViewById(R.id.historyList);
        assertEquals(2, list.getCount());
        assertEquals("$$ b_1 $$", rowText(list, 0, R.id.tvLatex));
        assertEquals("Math2LaTeX", rowText(list, 0, R.id.tvMode));
        assertEquals("AI", rowText(list, 1, R.id.tvMode));

        row(list, 0).performClick();
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("b_1", clip());

        row(list, 0).findViewById(R.id.btnDeleteHistory).performClick();
        assertEquals(1, list.getCount());
        assertEquals("a^2", rowText(list, 0, R.id.tvLatex));

        click(a, R.id.btnClearAll);
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, history.getRecordCount());
        assertEquals(View.VISIBLE, a.findViewById(R.id.emptyState).getVisibility());
        assertEquals(View.GONE, list.getVisibility());
    }
}
