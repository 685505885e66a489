package br.com.allavio.oscontrol.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Shows a captured photo and asks to keep it.
 */
public class PhotoConfirmer {

	public interface PhotoDialogCallback {
		void cancel();

		void confirm(Bitmap bitmap);
	}

	private final Activity activity;
	private final Bitmap bitmap;
	private final PhotoDialogCallback callback;

	public PhotoConfirmer(Activity activity, Bitmap bitmap, PhotoDialogCallback callback) {
		this.activity = activity;
		this.bitmap = bitmap;
		this.callback = callback;
	}

	/**
	 * Callers are on the camera's background thread, so the dialog is shown on the UI thread.
	 */
	public void showDialog() {
		activity.runOnUiThread(() -> {
			ImageView image = new ImageView(activity);
			image.setAdjustViewBounds(true);
			image.setImageBitmap(bitmap);
			new AlertDialog.Builder(activity)
					.setTitle("Confirmar foto?")
					.setView(image)
					.setPositiveButton("Confirmar", (dialog, which) -> callback.confirm(bitmap))
					.setNegativeButton("Cancelar", (dialog, which) -> callback.cancel())
					.setOnCancelListener(dialog -> callback.cancel())
					.show();
		});
	}
}
