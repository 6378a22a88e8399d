/*
 * Runs "Scan bill" end to end. drawBill paints a three-row bill into a PNG in a temporary folder,
 * and scan clicks the menu item and answers the image picker with that PNG. It then builds the
 * OcrCaptureActivity from the intent that MainActivity starts. stroke draws a closed loop over the
 * preview round chosen rows, and returnResult waits for the activity to finish and passes its
 * result back. The tests then read the item list and total on the ItemsFragment page.
 */
package org.bellebex.splitter.ocr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.bellebex.splitter.AppTest;
import org.bellebex.splitter.R;
import org.bellebex.splitter.screens.ItemsFragment;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/**
 * "Scan bill" in MainActivity: an image picked, a stroke drawn round its rows, and the
 * items read from it added to the bill.
 */
@RunWith(RobolectricTestRunner.class)
public class OcrCaptureActivityTest extends AppTest {

    /**
     * Names and prices are in the bill's own order; 12.50 + 4.00 + 7.25 gives the 23.75 total
     * checked below.
     */
    private static final String[][] BILL = {{"Pizza", "12.50"}, {"Beer", "4.00"}, {"Salad", "7.25"}};
    private static final int WIDTH = 600;
    /**
     * Row i has its baseline at ROW * (i + 1), that is 80, 160 and 240. The image is one ROW
     * taller than the rows, so the last line of text still has room below it.
     */
    private static final int ROW = 80;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Uri drawBill() throws Exception {
        BufferedImage image = new BufferedImage(WIDTH, ROW * (BILL.length + 1), BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
        graphics.setColor(Color.BLACK);
        graphics.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 28));
        for (int i = 0; i < BILL.length; i++) {
            graphics.drawString(BILL[i][0], 40, ROW * (i + 1));
            // Each price starts at x = 420, far right of its name, so the name and price columns
            // stay apart.
            graphics.drawString(BILL[i][1], WIDTH / 2 + 120, ROW * (i + 1));
        }
        File file = folder.newFile("bill.png");
        ImageIO.write(image, "png", file);
        return Uri.fromFile(file);
    }

    /**
     * Set by scan and reused by returnResult, which must hand the result back against the intent
     * that MainActivity started.
     */
    private Intent started;

    /**
     * Scan bill from the menu, the image picked: returns the OcrCaptureActivity started.
     */
    private ActivityController<OcrCaptureActivity> scan(Uri image) {
        assertTrue(shadowOf(activity).clickMenuItem(R.id.scan));
        IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        // Answering the picker with the image makes MainActivity start the OCR activity for a
        // result, with that image as its data.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(image));
        IntentForResult ocr = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(image, ocr.intent.getData());
        started = ocr.intent;
        return Robolectric.buildActivity(OcrCaptureActivity.class, ocr.intent).setup();
    }

    /**
     * Waits for the activity to finish, then hands its result back to MainActivity.
     */
    private void returnResult(ActivityController<OcrCaptureActivity> ocr) throws InterruptedException {
        // Polls for up to 600 × 100 ms, which is 60 seconds, before asserting that the activity
        // has finished.
        for (int i = 0; i < 600 && !ocr.get().isFinishing(); i++) {
            Thread.sleep(100);
        }
        idle();
        assertTrue(ocr.get().isFinishing());
        // A finished scan reports result code 1.
        assertEquals(1, shadowOf(ocr.get()).getResultCode());
        shadowOf(activity).receiveResult(started, 1, shadowOf(ocr.get()).getResultIntent());
        idle();
    }

    /**
     * Draws a stroke on the preview round the bill's rows from..to-1, in bitmap pixels.
     */
    private static void stroke(BillPreview preview, int from, int to) {
        // The bitmap is scaled to fit the view and centred. For a 1080 × 1920 view the ratio is
        // min(1.8, 6) = 1.8, left is 0 and top is (1920 − 576) / 2 = 672.
        float ratio = Math.min(preview.getWidth() / (float) WIDTH, preview.getHeight() / (float) (ROW * (BILL.length + 1)));
        float left = (preview.getWidth() - WIDTH * ratio) / 2;
        float top = (preview.getHeight() - ROW * (BILL.length + 1) * ratio) / 2;
        // The loop spans x 10 to 590 and y ROW * from + 30 to ROW * to + 30. For rows 0 to 3 that
        // is y 30 to 270, which holds all three lines of text. For rows 0 to 1 it is y 30 to 110,
        // which holds only Pizza, whose baseline is 80.
        float[][] points = {{10, ROW * from + 30}, {WIDTH - 10, ROW * from + 30}, {WIDTH - 10, ROW * to + 30},
                {10, ROW * to + 30}, {10, ROW * from + 30}};
        long now = SystemClock.uptimeMillis();
        for (int i = 0; i < points.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            preview.dispatchTouchEvent(MotionEvent.obtain(now, now, action, left + points[i][0] * ratio, top + points[i][1] * ratio, 0));
        }
        // ACTION_UP at the first point closes the loop.
        preview.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, left + points[0][0] * ratio, top + points[0][1] * ratio, 0));
    }

    @Test
    public void scannedItemsAreAddedToTheBill() throws Exception {
        start(false);
        Uri bill = drawBill();
        ActivityController<OcrCaptureActivity> ocr = scan(bill);
        OcrCaptureActivity capture = ocr.get();
        assertEquals(View.VISIBLE, capture.findViewById(R.id.hint_view).getVisibility());
        capture.findViewById(R.id.hint_ok).performClick();
        assertEquals(View.GONE, capture.findViewById(R.id.hint_view).getVisibility());
        // Dismissing the hint stores HINT_KEY, so the second scan starts with the hint gone.
        assertTrue(capture.getSharedPreferences("bill_splitter", Context.MODE_PRIVATE).getBoolean(OcrCaptureActivity.HINT_KEY, false));

        stroke((BillPreview) capture.findViewById(R.id.preview), 0, BILL.length);
        returnResult(ocr);
        View items = page(ItemsFragment.class);
        // Rows print prices as floats, so 12.50 shows as 12.5, while the total keeps two decimals.
        assertEquals(List.of("Pizza 12.5", "Beer 4.0", "Salad 7.25"), rows(items, R.id.list));
        assertEquals("23.75", text(items, R.id.total_price));

        // the hint shows only the first time; a stroke round the first row reads only that row
        ocr = scan(bill);
        assertEquals(View.GONE, ocr.get().findViewById(R.id.hint_view).getVisibility());
        stroke((BillPreview) ocr.get().findViewById(R.id.preview), 0, 1);
        returnResult(ocr);
        // A second Pizza is appended as a new row, not merged with the first.
        assertEquals(List.of("Pizza 12.5", "Beer 4.0", "Salad 7.25", "Pizza 12.5"), rows(items, R.id.list));
    }

    @Test
    public void anImageThatCannotLoadGivesNoItems() throws Exception {
        start(false);
        addItem("Tea", "2");
        ActivityController<OcrCaptureActivity> ocr = scan(Uri.fromFile(new File(folder.getRoot(), "missing.png")));
        // A missing file only shows a toast; the activity still finishes.
        assertEquals("Unable to load image", ShadowToast.getTextOfLatestToast());
        returnResult(ocr);
        // The items extra is an empty ArrayList, so the existing Tea row and the 2.00 total stay
        // as they were.
        assertEquals(List.of(), ((ArrayList<?>) shadowOf(ocr.get()).getResultIntent().getSerializableExtra("items")));
        assertEquals(List.of("Tea 2.0"), rows(page(ItemsFragment.class), R.id.list));
        assertEquals("2.00", text(page(ItemsFragment.class), R.id.total_price));
    }
}
