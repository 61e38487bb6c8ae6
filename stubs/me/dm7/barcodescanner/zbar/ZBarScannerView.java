// Stand-in for the ZBar scanner view (me.dm7.barcodescanner.zbar), whose native ZBar code cannot run
// here: it shows the camera preview, decodes each preview frame with zxing core and hands the first
// decoded code to the result handler.
package me.dm7.barcodescanner.zbar;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;

/**
 * Shows only the bare camera preview, unlike the real view, which draws a viewfinder frame over
 * it.
 */
public class ZBarScannerView extends FrameLayout implements Camera.PreviewCallback, SurfaceHolder.Callback {

	public interface ResultHandler {
		void handleResult(Result rawResult);
	}

	private final SurfaceView mPreview;
	private final MultiFormatReader mReader = new MultiFormatReader();
	private Camera mCamera;
	private ResultHandler mResultHandler;
	private boolean mSurfaceReady;

	public ZBarScannerView(Context context) {
		super(context);
		mPreview = new SurfaceView(context);
		mPreview.getHolder().addCallback(this);
		addView(mPreview);
	}

	public void setResultHandler(ResultHandler resultHandler) {
		mResultHandler = resultHandler;
	}

	public void startCamera() {
		if (mCamera != null) {
			return;
		}
		try {
			mCamera = Camera.open();
		} catch (RuntimeException e) {
			Log.d("MobAppCreator", "ZBarScannerView - startCamera - camera not available: " + e.toString());
		}
		if (mCamera == null) {
			return;
		}
		mCamera.setPreviewCallback(this);
		if (mSurfaceReady) {
			startPreview();
		}
	}

	public void stopCamera() {
		if (mCamera != null) {
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	private void startPreview() {
		try {
			mCamera.setPreviewDisplay(mPreview.getHolder());
			mCamera.startPreview();
		} catch (IOException e) {
			Log.d("MobAppCreator", "ZBarScannerView - startPreview - " + e.toString());
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		Camera.Size size = camera.getParameters().getPreviewSize();
		if (mResultHandler == null || data == null || size == null || data.length < size.width * size.height) {
			return;
		}
		// the first width * height bytes of an NV21 frame are its luminance plane
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
				0, 0, size.width, size.height, false);
		try {
			com.google.zxing.Result decoded = mReader.decode(new BinaryBitmap(new HybridBinarizer(source)));
			camera.setPreviewCallback(null); // stop after the first result
			mResultHandler.handleResult(new Result(decoded.getText(),
					new BarcodeFormat(decoded.getBarcodeFormat().name().replace("_", ""))));
		} catch (ReaderException e) {
			// no code in this frame
		} finally {
			mReader.reset();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mSurfaceReady = true;
		if (mCamera != null) {
			startPreview();
		}
	}

	/**
	 * A size change does nothing here, and no autofocus is ever started, unlike the real view's
	 * preview, which keeps refocusing on a timer.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mSurfaceReady = false;
	}
}
