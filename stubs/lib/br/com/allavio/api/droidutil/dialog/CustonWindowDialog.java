/* Stand-in for the maker's droidutil library, written from the app's calls. */
package br.com.allavio.api.droidutil.dialog;

import android.app.DialogFragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A dialog window showing a layout; the caller binds its views in onCreate(root view).
 */
public class CustonWindowDialog extends DialogFragment {

	public interface OnCustonWindowDialog {
		void onCreate(View view);
	}

	private final int layoutRes;
	private final int rootViewId;
	private final OnCustonWindowDialog onCustonWindowDialog;

	public CustonWindowDialog(int layoutRes, int rootViewId, OnCustonWindowDialog onCustonWindowDialog) {
		this.layoutRes = layoutRes;
		this.rootViewId = rootViewId;
		this.onCustonWindowDialog = onCustonWindowDialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(layoutRes, container, false);
		View root = view.findViewById(rootViewId);
		onCustonWindowDialog.onCreate(root != null ? root : view);
		return view;
	}

	@Override
	public void dismiss() {
		// Callers dismiss it from worker threads too.
		if (Looper.myLooper() == Looper.getMainLooper())
			super.dismiss();
		else
			new Handler(Looper.getMainLooper()).post(super::dismiss);
	}
}
