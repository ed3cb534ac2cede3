package nz.co.cyvirix.plate.util;

import android.content.Context;
import android.graphics.Bitmap;

public class BitmapHelper {

    private BitmapHelper() {}

    /**
     * Scales both sides by the same factor, keeping at least one pixel each.
     */
    public static Bitmap scaleBitmapUniformly(Bitmap source, float scale) {
        int width = Math.max(1, Math.round(source.getWidth() * scale));
        int height = Math.max(1, Math.round(source.getHeight() * scale));
        return Bitmap.createScaledBitmap(source, width, height, true);
    }

    /**
     * Box-blurs a copy of the source: each pixel becomes the mean of those within the radius, first
     * along the rows, then along the columns.
     */
    public static Bitmap blurBitmap(Context context, Bitmap source, float radius) {
        int width = source.getWidth();
        int height = source.getHeight();
        int r = Math.max(1, Math.round(radius));
        int[] pixels = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);
        // Each pass writes its result transposed, so the second pass blurs the columns.
        pixels = blurRowsTransposed(pixels, width, height, r);
        pixels = blurRowsTransposed(pixels, height, width, r);
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }

    private static int[] blurRowsTransposed(int[] in, int width, int height, int r) {
        int[] out = new int[in.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int a = 0, red = 0, green = 0, blue = 0, n = 0;
                for (int i = Math.max(0, x - r); i <= Math.min(width - 1, x + r); i++) {
                    int color = in[y * width + i];
                    a += color >>> 24;
                    red += (color >> 16) & 0xFF;
                    green += (color >> 8) & 0xFF;
                    blue += color & 0xFF;
                    n++;
                }
                out[x * height + y] = (a / n) << 24 | (red / n) << 16 | (green / n) << 8 | blue / n;
            }
        }
        return out;
    }
}
