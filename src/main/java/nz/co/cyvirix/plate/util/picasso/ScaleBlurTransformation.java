/*
 * Picasso transformation that shrinks each image to a tenth of its size and then blurs it with
 * radius 10, using BitmapHelper.
 */
package nz.co.cyvirix.plate.util.picasso;

import android.content.Context;
import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

import nz.co.cyvirix.plate.util.BitmapHelper;

public class ScaleBlurTransformation implements Transformation {

    private Context mContext;


    public ScaleBlurTransformation(Context context) {
        mContext = context;
    }


    @Override
    public Bitmap transform(Bitmap source) {
        Bitmap result = BitmapHelper.scaleBitmapUniformly(source, 0.1F);
        result = BitmapHelper.blurBitmap(mContext, result, 10F);
        // Picasso requires the input bitmap to be recycled once a different bitmap is returned.
        source.recycle();
        return result;
    }


    @Override
    public String key() {
        // Picasso adds this key to its cache key; it is constant because the scale and radius are
        // fixed.
        return "scale_blur";
    }
}
