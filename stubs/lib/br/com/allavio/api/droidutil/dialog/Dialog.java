/* Stand-in for the maker's droidutil library, written from the app's calls. */
package br.com.allavio.api.droidutil.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Message, question, input and option dialogs, and toasts.
 */
public class Dialog {

	public static void show(Context context, String message) {
		new AlertDialog.Builder(context).setMessage(message).setPositiveButton("OK", null).show();
	}

	public static void showError(Context context, String message) {
		showMessage(context, "Erro", message, null);
	}

	public static void showError(Context context, String message, RespostaListener listener) {
		showMessage(context, "Erro", message, listener);
	}

	public static void showInfo(Context context, String message) {
		showMessage(context, "Informação", message, null);
	}

	public static void showInfo(Context context, String message, RespostaListener listener) {
		showMessage(context, "Informação", message, listener);
	}

	public static void showWarning(Context context, String message) {
		showMessage(context, "Atenção", message, null);
	}

	public static void showWarning(Context context, String message, RespostaListener listener) {
		showMessage(context, "Atenção", message, listener);
	}

	public static void showSuccess(Context context, String message) {
		showMessage(context, "Sucesso", message, null);
	}

	public static void showSuccess(Context context, String message, RespostaListener listener) {
		showMessage(context, "Sucesso", message, listener);
	}

	public static void showSuccess(Context context, String message, DialogInterface.OnClickListener onOk,
			DialogInterface.OnCancelListener onCancel) {
		new AlertDialog.Builder(context).setTitle("Sucesso").setMessage(message)
				.setPositiveButton("OK", onOk).setOnCancelListener(onCancel).show();
	}

	/**
	 * OK answers onOk(); closing the dialog any other way answers onCancel().
	 */
	private static void showMessage(Context context, String title, String message, final RespostaListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setMessage(message);
		if (listener == null) {
			builder.setPositiveButton("OK", null);
		} else {
			builder.setPositiveButton("OK", (dialog, which) -> listener.onOk())
					.setOnCancelListener(dialog -> listener.onCancel());
		}
		builder.show();
	}

	/**
	 * Answers YES only on "Sim"; "Não" and cancelling answer NO.
	 */
	public static void showQuestion(Context context, String message, final OnRespostEvent event) {
		new AlertDialog.Builder(context).setTitle("Confirmação").setMessage(message)
				.setPositiveButton("Sim", (dialog, which) -> event.responded(DialogResult.YES))
				.setNegativeButton("Não", (dialog, which) -> event.responded(DialogResult.NO))
				.setOnCancelListener(dialog -> event.responded(DialogResult.NO))
				.show();
	}

	public static void showInput(Context context, String message, final InputRespotaListener listener) {
		final EditText input = new EditText(context);
		new AlertDialog.Builder(context).setMessage(message).setView(input)
				.setPositiveButton("OK", (dialog, which) -> listener.onOkClicked(input.getText().toString()))
				.setNegativeButton("Cancelar", (dialog, which) -> listener.onCancel())
				.setOnCancelListener(dialog -> listener.onCancel())
				.show();
	}

	/**
	 * Shows a list of items; which is the index of the tapped item. The shown dialog is returned.
	 */
	public static android.app.Dialog showOptions(Context context, String[] items, DialogInterface.OnClickListener listener) {
		return new AlertDialog.Builder(context).setItems(items, listener).show();
	}

	/**
	 * Built but not shown.
	 */
	public static AlertDialog createErrorDialog(Context context, String message, DialogInterface.OnClickListener onOk) {
		return new AlertDialog.Builder(context).setTitle("Erro").setMessage(message).setPositiveButton("OK", onOk).create();
	}

	public static void showShortToast(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	public static void showLongToast(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}
}
