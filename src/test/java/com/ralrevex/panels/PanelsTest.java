/*
 * Robolectric tests of panel navigation in the editor, ChooseProcessingActivity. openEditor()
 * writes a 200x150 picture whose left half is dark, opens the editor on it with a VIEW intent, and
 * waits for the first render. Tests tap launcher items by name, drag seek bars and colour bars
 * with synthetic touches, and check PanelManager's current panel, the ServicesManager queue and
 * the preview bitmap. waitForRender() treats the revert button becoming enabled as the sign that a
 * render has finished, so it is called after every action that renders.
 */
package com.ralrevex.panels;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.SeekBar;

import com.ixvoro.photo.apps.hair.color.change.R;
import com.ralrevex.TextDrawable;
import com.ralrevex.activities.ChooseProcessingActivity;
import com.ralrevex.panels.bars.BarTypes;
import com.ralrevex.panels.bars.ColorPickerBar;
import com.ralrevex.panels.bars.HairColorPickerBar;
import com.ralrevex.panels.okcancel.IOkCancelListener;
import com.ralrevex.panels.okcancel.OKCancelBarsPanel;
import com.ralrevex.service.ShadowService;
import com.ralrevex.service.TextService;
import com.ralrevex.service.base.ServicesManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PanelsTest {

    /**
     * The editor under test, rebuilt before each test.
     */
    private ChooseProcessingActivity activity;
    /**
     * Its panel manager, found by the categoryPanel view id.
     */
    private PanelManager manager;

    @Before
    public void openEditor() throws Exception {
        // left half dark (shadows), right half light
        Bitmap picture = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
        // Columns 0..99 become grey 40 (the shadows), and columns 100..199 keep grey 200.
        picture.eraseColor(Color.rgb(200, 200, 200));
        for (int x = 0; x < 100; x++)
            for (int y = 0; y < 150; y++) picture.setPixel(x, y, Color.rgb(40, 40, 40));
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picture.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "image/png");
        // setup() runs create, start and resume, so panels and the first render are already under
        // way.
        activity = Robolectric.buildActivity(ChooseProcessingActivity.class, intent).setup().get();
        manager = (PanelManager) activity.findViewById(R.id.categoryPanel);
        waitForRender();
    }

    /** Lets the main looper and the processing thread run until the preview is rendered. */
    private void waitForRender() throws InterruptedException {
        // Polls up to 400 times, 25 ms apart (about 10 s), idling the main looper each round, and
        // fails if the revert button never becomes enabled.
        View revert = activity.findViewById(R.id.imgRevert);
        for (int i = 0; i < 400; i++) {
            ShadowLooper.idleMainLooper();
            if (revert.isEnabled()) return;
            Thread.sleep(25);
        }
        fail("no render");
    }

    private static void touch(View v, int action, float x) {
        // A single-pointer event at half the view's height; it is recycled after dispatch because
        // obtain() takes it from a shared pool.
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, v.getHeight() / 2f, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /**
     * Presses at x = 1 near the left edge, then moves and releases at the given fraction of the
     * width; fraction 1 releases at the right edge. The looper is idled afterwards so work posted
     * on release runs.
     */
    private static void drag(View v, float fraction) {
        touch(v, MotionEvent.ACTION_DOWN, 1);
        touch(v, MotionEvent.ACTION_MOVE, v.getWidth() * fraction);
        touch(v, MotionEvent.ACTION_UP, v.getWidth() * fraction);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Clicks every item in the current button panel with that name; if none matches, nothing
     * happens.
     */
    private void tapItem(String name) {
        for (LauncherItemView item : ((ButtonPanel) manager.getCurrPanel()).getItems())
            if (item.getName().equals(name)) item.performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Reads the red value at a quarter of the width and half the height, which lies in the
     * picture's dark left half.
     */
    private int shadowPixel() {
        Bitmap preview = activity.mBitmap;
        return Color.red(preview.getPixel(preview.getWidth() / 4, preview.getHeight() / 2));
    }

    @Test
    public void startPanelOpensEachPanelAndComesBack() {
        HDRPanel start = (HDRPanel) manager.getCurrPanel();
        assertEquals("hdr_panel_start", start.getPanelName());
        assertEquals(View.VISIBLE, start.getVisibility());
        List<String> names = new ArrayList<String>();
        for (LauncherItemView item : start.getItems()) {
            assertEquals(View.VISIBLE, item.getVisibility());
            names.add(item.getName());
        }
        // The start panel lists exactly these three items, in this order.
        assertEquals(List.of("Shadows", "Text", "FaceInHole"), names);
        // At the top level there is nowhere to go up to, so upLevel() returns false.
        assertFalse(manager.upLevel());

        // the save button (id 2) toggles the share menu
        View shareMenu = activity.findViewById(R.id.shareMenu);
        // The save button is looked up by the numeric id 2 and toggles the share menu between
        // visible and invisible.
        start.findViewById(2).performClick();
        assertEquals(View.VISIBLE, shareMenu.getVisibility());
        start.findViewById(2).performClick();
        assertEquals(View.INVISIBLE, shareMenu.getVisibility());

        tapItem("Shadows");
        // Opening a child panel hides the start panel (GONE), and upLevel() brings the same start
        // panel instance back.
        assertEquals("slider_panel", manager.getCurrPanel().getPanelType());
        assertEquals(View.GONE, start.getVisibility());
        assertTrue(manager.upLevel());
        assertSame(start, manager.getCurrPanel());

        tapItem("Text");
        assertEquals("Text", manager.getCurrPanel().getPanelName());
        // The back key leaves a child panel the same way upLevel() does.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertSame(start, manager.getCurrPanel());

        // the face-in-hole panel shows the template grid; a template opens its bars panel
        tapItem("FaceInHole");
        assertEquals("FaceInHole", manager.getCurrPanel().getPanelName());
        FrameLayout gridParent = (FrameLayout) activity.findViewById(R.id.launcher_screen_container);
        assertEquals(View.VISIBLE, gridParent.getVisibility());
        GridView grid = (GridView) gridParent.getChildAt(0);
        // Templates are copied from assets under the external files dir; every grid entry must be
        // one of those copies and must not be a "-cake" or "-alpha" file.
        File copies = new File(activity.getExternalFilesDir(null), "assets/sd/faceinhole");
        int template = -1, pick = -1;
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            File file = new File((String) grid.getAdapter().getItem(i));
            assertEquals(copies, file.getParentFile());
            assertTrue(file.exists());
            assertFalse(file.getName().contains("-cake") || file.getName().contains("-alpha"));
            // The entry ending in "00.png" opens the picture picker; any other entry is kept as a
            // template, the last one found winning.
            if (file.getName().endsWith("00.png")) pick = i; else template = i;
        }
        // files derived from templates are copied but not listed
        assertTrue(copies.list().length > grid.getAdapter().getCount());
        // The picker entry must start an ACTION_PICK activity.
        grid.performItemClick(null, pick, pick);
        assertEquals(Intent.ACTION_PICK, shadowOf(activity).getNextStartedActivity().getAction());
        grid.performItemClick(null, template, template);
        ShadowLooper.idleMainLooper();
        OKCancelBarsPanel bars = (OKCancelBarsPanel) manager.getCurrPanel();
        assertEquals("OKCancelFaceInHole2", bars.getPanelName());
        // The bars panel for face-in-hole hides the colour picker bar.
        assertEquals(View.GONE, bars.findViewById(R.id.color_picker).getVisibility());
        // Cancel goes back one level, to the FaceInHole panel, not to the start panel.
        bars.findViewById(R.id.btnCancel).performClick();
        assertEquals("FaceInHole", manager.getCurrPanel().getPanelName());
        assertTrue(manager.upLevel());
        assertSame(start, manager.getCurrPanel());

        // unknown names change nothing
        manager.showPanel("nothing", null);
        assertSame(start, manager.getCurrPanel());
        assertNull(manager.getPanel("nothing"));
    }

    @Test
    public void shadowSliderLiftsShadowsAndRevertRestores() throws Exception {
        int original = shadowPixel();
        tapItem("Shadows");
        SeekBar seekBar = (SeekBar) ((View) manager.getCurrPanel()).findViewById(R.id.seekBar);
        // A drag to the right edge gives progress 100, the bar's end.
        drag(seekBar, 1f);
        assertEquals(100, seekBar.getProgress());
        // Releasing the bar at a new value queues a ShadowService first.
        assertTrue(ServicesManager.getServicesQueue().get(0) instanceof ShadowService);
        waitForRender();
        int lifted = shadowPixel();
        // The dark pixel must rise by at least 5; the message shows both values if it does not.
        assertTrue(original + " -> " + lifted, lifted >= original + 5);

        // releasing where it already is renders nothing new
        drag(seekBar, 1f);
        assertEquals(1, ServicesManager.getServicesQueue().size());

        // Revert empties the service queue and resets the slider to 0, and the next render must
        // restore the dark pixel to within 3.
        activity.findViewById(R.id.imgRevert).performClick();
        assertTrue(ServicesManager.getServicesQueue().isEmpty());
        assertEquals(0, seekBar.getProgress());
        waitForRender();
        assertEquals(original, shadowPixel(), 3);
    }

    @Test
    public void barsReportOpacityAndColourToTheCurrentService() {
        tapItem("Text");
        OKCancelBarsPanel text = (OKCancelBarsPanel) manager.getCurrPanel();
        TextService service = (TextService) ServicesManager.instance().getCurrentService();
        // The Text bars hide the hair colour picker.
        assertEquals(View.GONE, text.findViewById(R.id.hair_color_picker).getVisibility());

        SeekBar opacity = (SeekBar) text.findViewById(R.id.seekBar);
        drag(opacity, 0.5f);
        // The opacity progress is applied unchanged as the text highlight's alpha; a drag to half
        // width lands between 100 and 155.
        assertEquals(opacity.getProgress(), service.getHighlightView().getAlpha());
        assertTrue(opacity.getProgress() > 100 && opacity.getProgress() < 155);

        View colors = text.findViewById(R.id.color_picker);
        drag(colors, 0.3f);
        // ColorPickerBar.colorAt gives the colour expected at 30% of the bar; white is ruled out
        // so that a text colour which never changed cannot pass.
        int expected = ColorPickerBar.colorAt(0.3f);
        assertNotEquals(Color.WHITE, expected);
        assertEquals(expected, ((TextDrawable) service.getHighlightView().getContent()).getTextColor());

        // Cancel on the Text bars returns straight to the start panel.
        text.findViewById(R.id.btnCancel).performClick();
        assertEquals("hdr_panel_start", manager.getCurrPanel().getPanelName());
    }

    @Test
    public void hairColorBarListsEntriesAndMovesItsMarker() {
        // The bars panel is fetched without being shown, and its listener is replaced by one that
        // records each onChange argument list.
        OKCancelBarsPanel bars = (OKCancelBarsPanel) manager.getPanel("OKCancelFaceInHole2");
        final List<Object[]> changes = new ArrayList<Object[]>();
        bars.setListener(new IOkCancelListener() {
            public void onOK() {}
            public void onCancel() {}
            public void onShow() {}
            public void onChange(Object... params) { changes.add(params); }
            public void onChangeFromUser(Object... params) {}
            public void onStop(Object... params) {}
            public void onRestore() {}
            public void onLocked(boolean locked) {}
        });
        HairColorPickerBar hair = (HairColorPickerBar) bars.findViewById(R.id.hair_color_picker);
        ViewGroup entries = (ViewGroup) hair.findViewById(R.id.container);
        // The bar has 37 entries, and the first one is marked as selected at the start.
        assertEquals(37, entries.getChildCount());
        assertEquals(View.VISIBLE, entries.getChildAt(0).findViewById(R.id.imageSelected).getVisibility());

        // Clicking entry 3's image moves the marker to it alone and reports (0, HAIRCOLOR, 3) as
        // the first change.
        entries.getChildAt(3).findViewById(R.id.image).performClick();
        for (int i = 0; i < entries.getChildCount(); i++)
            assertEquals(i == 3 ? View.VISIBLE : View.INVISIBLE,
                    entries.getChildAt(i).findViewById(R.id.imageSelected).getVisibility());
        assertArrayEquals(new Object[]{0, BarTypes.HAIRCOLOR, 3}, changes.get(0));

        // Resetting puts the marker back on entry 0, and the second recorded change sets opacity
        // to 60.
        bars.setToDefaultValues();
        assertEquals(View.VISIBLE, entries.getChildAt(0).findViewById(R.id.imageSelected).getVisibility());
        assertArrayEquals(new Object[]{0, BarTypes.OPACITY, 60}, changes.get(1));
    }
}
