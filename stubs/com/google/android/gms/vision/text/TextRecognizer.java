// Stand-in for Google Mobile Vision's TextRecognizer (play-services-vision is not served here): it
// reads the frame's text with Tesseract (tess4j over Debian's libtesseract5 and its English data).
// Sparse-text segmentation keeps a bill's columns apart, so names and prices come back as
// separate blocks.
package com.google.android.gms.vision.text;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import net.sourceforge.tess4j.ITessAPI;
import net.sourceforge.tess4j.Tesseract;
import net.sourceforge.tess4j.Word;

public class TextRecognizer {

    private static final String DATA_PATH = "/usr/share/tesseract-ocr/5/tessdata";
    private static final String LANGUAGE = "eng";
    private static final int SPARSE_TEXT = 11;

    private TextRecognizer() {
    }

    public boolean isOperational() {
        return new File(DATA_PATH, LANGUAGE + ".traineddata").isFile();
    }

    public SparseArray<TextBlock> detect(Frame frame) {
        Bitmap bitmap = frame.getBitmap();
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, width, height, pixels, 0, width);

        Tesseract tesseract = new Tesseract();
        tesseract.setDatapath(DATA_PATH);
        tesseract.setLanguage(LANGUAGE);
        tesseract.setPageSegMode(SPARSE_TEXT);
        List<Word> words = tesseract.getWords(image, ITessAPI.TessPageIteratorLevel.RIL_BLOCK);

        SparseArray<TextBlock> blocks = new SparseArray<>();
        for (Word word : words) {
            String value = word.getText().trim().replaceAll("\n+", "\n");
            if (value.isEmpty()) {
                continue;
            }
            Rectangle box = word.getBoundingBox();
            blocks.append(blocks.size(), new TextBlock(value,
                    new Rect(box.x, box.y, box.x + box.width, box.y + box.height)));
        }
        return blocks;
    }

    /**
     * Holds nothing to free: each detect call opens and closes its own Tesseract.
     */
    public void release() {
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public TextRecognizer build() {
            return new TextRecognizer();
        }
    }
}
