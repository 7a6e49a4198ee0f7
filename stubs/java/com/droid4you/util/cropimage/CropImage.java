/*
 * Stand-in for the outside crop-image activity the avatar screen starts: crops the image at
 * "image-path" to a centred square, scales it to outputX x outputY, writes it back and returns
 * RESULT_OK (RESULT_CANCELED when the image cannot be read or written).
 */
package com.droid4you.util.cropimage;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import java.io.FileOutputStream;
import java.io.IOException;

public class CropImage extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String path = getIntent().getStringExtra("image-path");
		Bitmap source = path == null ? null : BitmapFactory.decodeFile(path);
		if (source == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		// The crop is always the centred square and no screen is shown, unlike the library's
		// activity, where the user picks the crop area.
		int side = Math.min(source.getWidth(), source.getHeight());
		Bitmap square = Bitmap.createBitmap(source, (source.getWidth() - side) / 2, (source.getHeight() - side) / 2, side, side);
		if (getIntent().getBooleanExtra("scale", false)) {
			square = Bitmap.createScaledBitmap(square, getIntent().getIntExtra("outputX", side),
					getIntent().getIntExtra("outputY", side), true);
		}
		try {
			FileOutputStream out = new FileOutputStream(path);
			square.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
			setResult(RESULT_OK);
		} catch (IOException e) {
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
