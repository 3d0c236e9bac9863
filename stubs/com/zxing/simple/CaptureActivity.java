/*
 * Stand-in for the QR scanner library's capture screen and its camera. The camera is an image file:
 * the path in the system property "pcassist.camera", else camera.png in external storage. The QR
 * code in it is decoded with zxing; the text goes back as RESULT_OK with the "result" extra, and
 * RESULT_CANCELED comes back when nothing decodes.
 */
package com.zxing.simple;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

public class CaptureActivity extends Activity {

	public static File cameraImage() {
		String path = System.getProperty("pcassist.camera");
		return path != null ? new File(path) : new File(Environment.getExternalStorageDirectory(), "camera.png");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			BufferedImage image = ImageIO.read(cameraImage());
			String text = new MultiFormatReader().decode(
					new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(image)))).getText();
			setResult(RESULT_OK, new Intent().putExtra("result", text));
		} catch (Exception e) {
			// no image, or no code in it
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
