/* Stand-in for the maker's maildroid library, written from the app's calls. */
package br.com.allavio.api.maildroid;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import br.com.allavio.api.droidutil.dialog.Dialog;
import br.com.allavio.api.droidutil.dialog.DialogResult;
import br.com.allavio.api.droidutil.logs.AppLogger;
import br.com.allavio.api.maildroid.event.MailDroidProcessListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Sends the app's logs or a database backup by e-mail through the device's mail app: an
 * ACTION_SEND chooser with the file attached. Files are shared from the cache folder "mail/"
 * through the FileProvider declared in the manifest.
 */
public class MailService {

	private final Context context;

	public MailService(Context context) {
		this.context = context;
	}

	/**
	 * Asks, then sends the logs AppLogger kept.
	 */
	public void showReportDialog() {
		Dialog.showQuestion(context, "Enviar os logs do aplicativo por e-mail?", result -> {
			if (result == DialogResult.YES)
				sendReport(null);
		});
	}

	/**
	 * Sends the logs AppLogger kept; the listener (may be null) hears how it ended.
	 */
	public void sendReport(MailDroidProcessListener listener) {
		try {
			File file = mailFile("logs.txt");
			try (OutputStream out = new FileOutputStream(file)) {
				out.write(AppLogger.getLogs().getBytes(StandardCharsets.UTF_8));
			}
			send("Logs do aplicativo", file);
			if (listener != null)
				listener.onSuccess();
		} catch (Exception e) {
			AppLogger.error(getClass(), e);
			if (listener != null)
				listener.onError(e);
			else
				Dialog.showError(context, "Não foi possível enviar os logs: " + e.getMessage());
		}
	}

	public void sendDatabaseBackup(String location) {
		try {
			File backup = new File(location);
			File file = mailFile(backup.getName());
			try (InputStream in = new FileInputStream(backup); OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1;)
					out.write(buffer, 0, n);
			}
			send("Backup do banco de dados", file);
		} catch (Exception e) {
			AppLogger.error(getClass(), e);
			Dialog.showError(context, "Não foi possível enviar o backup: " + e.getMessage());
		}
	}

	private File mailFile(String name) throws IOException {
		File dir = new File(context.getCacheDir(), "mail");
		if (!dir.isDirectory() && !dir.mkdirs())
			throw new IOException("Cannot create " + dir);
		return new File(dir, name);
	}

	private void send(String subject, File attachment) {
		Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".maildroid", attachment);
		Intent intent = new Intent(Intent.ACTION_SEND)
				.setType("application/octet-stream")
				.putExtra(Intent.EXTRA_SUBJECT, context.getApplicationInfo().loadLabel(context.getPackageManager()) + " - " + subject)
				.putExtra(Intent.EXTRA_STREAM, uri)
				.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		Intent chooser = Intent.createChooser(intent, "Enviar por e-mail");
		chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		context.startActivity(chooser);
	}
}
