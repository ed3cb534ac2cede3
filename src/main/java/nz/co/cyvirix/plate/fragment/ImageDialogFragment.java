/*
 * Shows a given Bitmap full-screen in a frameless dialog. newInstance stores the bitmap in a field
 * rather than in arguments, and setRetainInstance keeps that instance, and so the bitmap, across
 * configuration changes.
 */
package nz.co.cyvirix.plate.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import nz.co.cyvirix.plate.R;

public class ImageDialogFragment extends DialogFragment {
    private Bitmap mBitmap;

    public static ImageDialogFragment newInstance(Bitmap bitmap) {
        ImageDialogFragment fragment = new ImageDialogFragment();
        fragment.setBitmap(bitmap);
        return fragment;
    }

    private void setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle must be called before the dialog is created, which is why it runs in onCreate.
        setRetainInstance(true);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.ImageDialogFragmentTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_image_dialog, container, false);

        ImageView imageView = (ImageView) view.findViewById(R.id.image_blurred_background);
        imageView.setImageBitmap(mBitmap);

        return view;
    }
}
