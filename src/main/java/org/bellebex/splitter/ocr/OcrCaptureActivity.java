/*
 * Turns a picked photo into a list of bill items by reading text from the part of the image the
 * user marks. onCreate loads the bitmap from the launching intent's data URI into the BillPreview,
 * which calls back onSectionSelected with the frame and the marked rectangle. A worker thread then
 * runs text recognition and splits the blocks inside the rectangle into a left label column and a
 * right price column. It breaks those blocks into lines with estimated vertical positions and
 * pairs each price with a nearby label. The result, or an empty list when the image cannot be
 * loaded, goes back to the caller under "items" with result code 1.
 */
package org.bellebex.splitter.ocr;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.text.TextBlock;
import com.google.android.gms.vision.text.TextRecognizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.Set;
import java.util.TreeSet;

import org.bellebex.splitter.R;
import org.bellebex.splitter.pojo.BillItem;

public class OcrCaptureActivity extends AppCompatActivity implements BillPreview.BillPreviewListener {

    private static final String TAG = "OcrCaptureActivity";
    /**
     * Request code passed to the Play services error dialog.
     */
    private static final int RC_HANDLE_GMS = 9001;
    /**
     * Half-height, in frame pixels, of the band around a price's vertical position in which a
     * label counts as being on the same row; the bounds are exclusive, so a label exactly 50 above
     * or below does not match.
     */
    private static final int THRESHOLD = 50;

    /**
     * Preference key in the "bill_splitter" file that records that the first-run hint has been
     * dismissed.
     */
    public static final String HINT_KEY = "HINT_SHOWED";
    /**
     * Set by onPause and cleared by onResume; checked by the worker thread before it dismisses the
     * progress dialog.
     */
    private volatile boolean activityPaused;


    @Override
    public void onCreate(Bundle bundle) {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        super.onCreate(bundle);
        setContentView(R.layout.ocr_capture);
        activityPaused = false;

        BillPreview preview = findViewById(R.id.preview);
        preview.setListener(this);

        // When Play services are missing or unusable, only the error dialog is shown and no frame
        // is set on the preview, but the hint check below still runs.
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext());
        if (code != ConnectionResult.SUCCESS) {
            Dialog dlg = GoogleApiAvailability.getInstance().getErrorDialog(this, code, RC_HANDLE_GMS);
            dlg.show();
        } else {
            // A failed load ends the activity at once with an empty list, and the return skips the
            // hint setup.
            Bitmap b = getBitmap();
            if(b == null) {
                finishActivity(new ArrayList<BillItem>());
                return;
            }
            preview.setFrame(new Frame.Builder().setBitmap(b).build());
        }


        final SharedPreferences sharedPreferences = getSharedPreferences("bill_splitter", MODE_PRIVATE);
        boolean showed = sharedPreferences.getBoolean(HINT_KEY, false);
        // The hint stays visible and animated on every launch until its OK button is pressed,
        // which stores true under HINT_KEY.
        if(!showed) {
            findViewById(R.id.hint_view).setVisibility(View.VISIBLE);
            // The hint circle's drawable must implement Animatable, or the cast on the next line
            // throws.
            Drawable drawable = ((ImageView)findViewById(R.id.hint_circle)).getDrawable();
            ((Animatable) drawable).start();

            findViewById(R.id.hint_ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    findViewById(R.id.hint_view).setVisibility(View.GONE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean(HINT_KEY, true);
                    editor.apply();
                }
            });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        activityPaused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        activityPaused = false;
    }

    /**
     * Creates the text recognizer used to detect text in the selected frame.
     */
    @SuppressLint("InlinedApi")
    private TextRecognizer createTextRecognizer() {
        Context context = getApplicationContext();

        TextRecognizer textRecognizer = new TextRecognizer.Builder(context).build();

        // The recognizer is returned whether or not it is operational; the checks here only warn.
        if (!textRecognizer.isOperational()) {
            // isOperational() tells whether the native libraries needed for detection
            // are currently available on the device.
            Log.w(TAG, "Detector dependencies are not yet available.");

            // Check for low storage, which keeps the detector from becoming operational.
            IntentFilter lowStorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            // Passing a null receiver only reads the current sticky broadcast, so a non-null
            // result means the storage-low state is in effect.
            boolean hasLowStorage = registerReceiver(null, lowStorageFilter) != null;

            if (hasLowStorage) {
                // This runs on the worker thread, and a toast needs a thread with a Looper.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(OcrCaptureActivity.this, R.string.low_storage_error, Toast.LENGTH_LONG).show();
                    }
                });
                Log.w(TAG, getString(R.string.low_storage_error));
            }
        }
        return textRecognizer;
    }

    /**
     * Decodes the image at the launching intent's data URI; any failure is logged, sent to
     * Crashlytics and shown as a toast, and null is returned for onCreate to handle.
     */
    private Bitmap getBitmap() {
        Intent intent = getIntent();
        Uri fileUri = intent.getData();
        try {
            return MediaStore.Images.Media.getBitmap(this.getContentResolver(), fileUri);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            Crashlytics.logException(e);
            Toast.makeText(this, "Unable to load image", Toast.LENGTH_SHORT).show();
        }

        return null;
    }

    /**
     * One line of a recognized block: value is the label text or the parsed price, and originY is
     * the estimated top of that line in frame pixels, used to pair prices with labels.
     */
    public class ItemBlock<T> {
        int originY;
        T value;

        public String toString() {
            return String.valueOf(value) + " " + originY;
        }
    }

    /**
     * Called by the preview with the full frame and the user's rectangle; the indeterminate dialog
     * covers the UI while the worker thread recognizes and pairs the text, and the thread ends the
     * activity itself.
     */
    @Override
    public void onSectionSelected(final Frame frame, final Rect section) {
        final ProgressDialog dialog = ProgressDialog.show(this, "",
                "Analyzing. Please wait...", true);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on the worker thread, with a new recognizer for every selection, released
                // once it has read the frame.
                TextRecognizer recognizer = createTextRecognizer();
                SparseArray<TextBlock> array = recognizer.detect(frame);
                recognizer.release();

                // Both sets keep blocks sorted top to bottom, so the lists built below and the
                // pairing loop go through rows in reading order; two blocks with equal top and
                // left compare as equal and only the first is kept.
                Set<TextBlock> labels = new TreeSet<>(new Comparator<TextBlock>() {
                    @Override
                    public int compare(TextBlock o1, TextBlock o2) {
                        // Blocks with the same top are ordered by left, so neither is dropped.
                        int top = o1.getBoundingBox().top - o2.getBoundingBox().top;
                        return top != 0 ? top : o1.getBoundingBox().left - o2.getBoundingBox().left;
                    }
                });
                Set<TextBlock> prices = new TreeSet<>(new Comparator<TextBlock>() {
                    @Override
                    public int compare(TextBlock o1, TextBlock o2) {
                        int top = o1.getBoundingBox().top - o2.getBoundingBox().top;
                        return top != 0 ? top : o1.getBoundingBox().left - o2.getBoundingBox().left;
                    }
                });
                Log.d("Processor", "section: " + section);
                for (int i = 0; i < array.size(); i++) {
                    TextBlock textBlock = array.valueAt(i);
                    if (textBlock != null && textBlock.getValue() != null) {
                        Log.d("Processor", textBlock.getValue() + " " + textBlock.getBoundingBox());
                        // Rect.contains(Rect) needs the whole bounding box inside the selection,
                        // so blocks that only overlap it are ignored.
                        boolean contains = section.contains(textBlock.getBoundingBox());
                        Log.d("Processor", contains ? "yes" : "no");
                        if (contains) {
                            // The column is chosen by the block's horizontal center against half
                            // the frame width: in a 1000-pixel-wide frame, a block centered at
                            // x=420 is a label and one at x=760 is a price.
                            if(textBlock.getBoundingBox().centerX() < (frame.getMetadata().getWidth() / 2)) {
                                labels.add(textBlock);
                            } else {
                                prices.add(textBlock);
                            }
                        }
                    }
                }


                LinkedList<ItemBlock<String>> filteredLabels = new LinkedList<>();
                for(TextBlock block : labels) {
                    String[] lines = block.getValue().split("\n");
                    for(int i = 0; i < lines.length; i++) {
                        ItemBlock<String> labelItemBlock = new ItemBlock<>();
                        labelItemBlock.value = lines[i];
                        // Each line gets an equal share of the block height: a block with top 100,
                        // height 60 and three lines gives originY values of 100, 120 and 140.
                        labelItemBlock.originY = (int) (block.getBoundingBox().top + block.getBoundingBox().height() * ((i * 1.)/lines.length));
                        filteredLabels.add(labelItemBlock);
                    }
                }
                Log.d(TAG, Arrays.toString(filteredLabels.toArray()));



                LinkedList<ItemBlock<Float>> filteredPrices = new LinkedList<>();
                for(TextBlock block : prices) {
                    String[] lines = block.getValue().split("\n");
                    for(int i = 0; i < lines.length; i++) {
                        try {
                            // Lines that still do not parse after stripPrice, such as words in the
                            // price column, throw NumberFormatException and are skipped with a
                            // warning.
                            float value = Float.parseFloat(stripPrice(lines[i]));
                            ItemBlock<Float> priceItemBlock = new ItemBlock<>();
                            priceItemBlock.value = value;
                            priceItemBlock.originY = (int) (block.getBoundingBox().top + block.getBoundingBox().height() * ((i * 1.)/lines.length));
                            filteredPrices.add(priceItemBlock);
                        } catch(NumberFormatException e) {
                            Log.w(TAG, e.getMessage());
                        }
                    }
                }
                Log.d(TAG, Arrays.toString(filteredPrices.toArray()));


                ArrayList<BillItem> rawBillItems = new ArrayList<>();
                // Prices are visited top to bottom; each takes the first remaining label within
                // THRESHOLD of its originY, and that label is removed so no two prices share it. A
                // price with no such label is dropped.
                for(int i = 0; i < filteredPrices.size(); i++) {
                    ItemBlock<Float> block = filteredPrices.get(i);
                    ItemBlock<String> label = getLabel(filteredLabels, block);
                    filteredLabels.remove(label);
                    if(label != null) {
                        rawBillItems.add(new BillItem(label.value, block.value));
                    }
                }
                Log.d(TAG, Arrays.toString(rawBillItems.toArray()));

                // The dialog is dismissed only while the activity is not paused, going by the flag
                // that onPause and onResume maintain.
                if(!activityPaused) {
                    dialog.dismiss();
                }

                finishActivity(rawBillItems);
            }

            // Turns comma or space decimal separators into points so Float.parseFloat can read
            // them: "12,50" and "12 50" both become "12.50".
            private String stripPrice(String s) {
                return s.replace(",", ".").replace(" ", ".");
            }

            // Returns the first label in list order whose originY lies strictly between
            // block.originY minus and plus THRESHOLD, or null; for a price at 200 and labels at
            // 140 and 180, 140 fails the lower bound of 150, so 180 is returned.
            private ItemBlock<String> getLabel(LinkedList<ItemBlock<String>> filteredLabels, ItemBlock<Float> block) {
                for(ItemBlock<String> label : filteredLabels) {
                    if (label.originY > block.originY-THRESHOLD && label.originY < block.originY+THRESHOLD) {
                        return label;
                    }
                }
                return null;
            }
        });
        thread.start();
    }

    /**
     * Packs the items as a parcelable list extra and closes the activity with result code 1, which
     * is the same code on success and on an empty result.
     */
    private void finishActivity(ArrayList<BillItem> rawBillItems) {
        Intent data = new Intent();
        data.putExtra("items", rawBillItems);
        setResult(1, data);
        finish();
    }


}
