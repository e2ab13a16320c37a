/*
 * Stand-in for the ZBar Android SDK's scanner (net.sourceforge.zbar), whose jar and JNI library
 * are not served. It hands the grey plane of a Y800 frame on to zxing core, which finds and
 * decodes the code.
 */
package net.sourceforge.zbar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.PlanarYUVLuminanceSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class ImageScanner {

    private final MultiFormatReader reader = new MultiFormatReader();
    private boolean enabled = true;
    private List<Symbol> results = Collections.emptyList();

    public ImageScanner() {
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        reader.setHints(hints);
    }

    /**
     * As in zbar, symbol 0 stands for every symbology and config 0 is "enable".
     */
    public void setConfig(int symbol, int config, int value) {
        if (symbol == 0 && config == 0) {
            enabled = value != 0;
        }
    }

    /**
     * Returns the number of symbols found, 0 for none.
     */
    public int scanImage(Image image) {
        results = Collections.emptyList();
        String format = image.getFormat();
        if (!enabled || image.getData() == null
                || !("Y800".equals(format) || "GREY".equals(format))) {
            return 0;
        }
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(image.getData(),
                image.getWidth(), image.getHeight(), 0, 0, image.getWidth(), image.getHeight(), false);
        try {
            Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            results = new ArrayList<>();
            results.add(new Symbol(result.getText()));
        } catch (ReaderException e) {
            return 0;
        } finally {
            reader.reset();
        }
        return results.size();
    }

    public List<Symbol> getResults() {
        return results;
    }
}
