/*
 * Runs database backup and restore from an Activity, hands the file work to the configured
 * DatabaseBackupHelper and reports each outcome in a dialog. Restore takes two steps. First,
 * loadRestoreList turns each stored backup into a formatted date string for the user to pick. Then
 * doPreRestore takes that string back, finds the matching backup through getSelectedBackup, asks
 * for confirmation and only then calls doRestore. The date string is the only key passed between
 * the steps, so both sides must format it with DateUtil.timestampToStr.
 */
package br.com.allavio.oscontrol.services;

import android.app.Activity;
import android.content.Context;

import br.com.allavio.api.droidutil.dialog.Dialog;
import br.com.allavio.api.droidutil.dialog.DialogResult;
import br.com.allavio.api.droidutil.dialog.OnRespostEvent;
import br.com.allavio.api.droidutil.logs.AppLogger;
import br.com.allavio.api.droidutil.tools.SdCardTools;
import br.com.allavio.api.utils.DateUtil;
import br.com.allavio.api.utils.AllaVioUtil;
import br.com.allavio.oscontrol.R;
import br.com.allavio.veloster.extra.BackupException;
import br.com.allavio.veloster.extra.BackupInfo;
import br.com.allavio.veloster.extra.DatabaseBackupHelper;
import br.com.allavio.veloster.tools.VelosterConfig;
import br.com.allavio.veloster.tools.VelosterResource;

import java.text.MessageFormat;
import java.util.List;

public class BackupRestoreService {

	private DatabaseBackupHelper backupHelper = VelosterConfig.getConf().getDatabaseBackupHelper();
	private Context context;
	
	public BackupRestoreService(Activity context) {
		this.context = context;
	}
	
	/**
	 * A BackupException message is shown as it is, and any other failure gets a generic prefix; on
	 * success the message names the configured backup path.
	 */
	public void doBackup() {
		boolean error = false;
		StringBuilder message = new StringBuilder();
		
		try {
			backupHelper.doBackup();

			message
				.append("Backup realizado com sucesso no cartão de meória em ")
				.append(VelosterResource.getProperty("br.com.allavio.db.backupPath"));

		} catch(BackupException e) {
			error = true;
			message.append(e.getMessage());
		} catch (Exception e) {
			error = true;
			message.append("Erro ao fazer backup. Mensagem: ").append(e.getMessage());
		}

		if (error) {
			showMessage(message.toString(), true);
		} else {
			Dialog.showSuccess(context, message.toString());
		}
	}
	
	/**
	 * Returns silently on a null or empty date; when no backup matches, getSelectedBackup has
	 * already shown the error.
	 */
	public void doPreRestore(final String date) {
		if (AllaVioUtil.isNullOrEmpty(date)) return;
		
		final BackupInfo backup = getSelectedBackup(date);
		if (backup == null) return;
		
		// The restore runs in the dialog callback only when the answer is YES; any other answer
		// leaves the database untouched.
		Dialog.showQuestion(context, MessageFormat.format(context.getString(R.string.confirmacaoBackup), date), new OnRespostEvent() {
			
			@Override
			public void responded(DialogResult result) {
				if (result == DialogResult.YES) {
					BackupRestoreService.this.doRestore(backup);
				}
			}
		});
	}
	
	private void doRestore(BackupInfo info) {
		boolean error = false;
		StringBuilder message = new StringBuilder();
		
		try {
			backupHelper.doRestore(info);
			
			message.append("Restauração da base de dados realizada com sucesso!");
		} catch(BackupException e) {
			error = true;
			message.append(e.getMessage());
		} catch (Exception e) {
			error = true;
			message.append("Erro ao restaurar base de dados. Mensagem: ").append(e.getMessage());
		}
		
		if (error) {
			showMessage(message.toString(), true);
		} else {
			Dialog.showSuccess(context, message.toString());
		}

	}

	/**
	 * Returns an empty array in three cases: the card is unavailable or listing fails (both show
	 * an error dialog), or no backups exist (no dialog).
	 */
	public String[] loadRestoreList() {
		if (!SdCardTools.isAvailable()) {
			Dialog.showError(context, "O cartão de memória não está acessível");
			return new String[0];
		}
		
		List<BackupInfo> oldBackups;
		try {
			oldBackups = backupHelper.listOldBackups(true);
		} catch(Exception e) {
			AppLogger.error(getClass(), e);
			Dialog.showError(context, "Ocorreu um erro ao buscas backups antigos");
			return new String[0];
		}

		if (oldBackups.isEmpty()) {
			return new String[0];
		}

		String[] list = new String[oldBackups.size()];
		for (int i = 0; i < oldBackups.size(); i++) {
			BackupInfo inf = oldBackups.get(i);
			// Entries keep the helper's order; two backups whose timestamps format to the same
			// text cannot be told apart later.
			list[i] = DateUtil.timestampToStr(inf.getDate());
		}

		return list;
	}
	
	private void showMessage(String message, boolean error) {
		if (error) {
			Dialog.showError(context, message);
		} else {			
			Dialog.showSuccess(context, message);
		}
	}
	
	public BackupInfo getSelectedBackup(String date) {
		BackupInfo backup = null;
		List<BackupInfo> oldBackups;
		
		try {
			// Lists the backups again instead of reusing loadRestoreList's result, so a backup
			// removed in between is reported as not found.
			oldBackups = backupHelper.listOldBackups(true);
		} catch(Exception e) {
			AppLogger.error(getClass(), e);
			showMessage("Erro ao restaurar base de dados. Mensagem: " + e.getMessage(), true);
			return null;
		}
			
		if (oldBackups.isEmpty()) {
			showMessage("O backup selecionado não foi encontrado.", true);
			return null;
		}
		
		// Linear search by formatted date; the first match wins when several format alike.
		for (BackupInfo oldBackup : oldBackups) {
			if (DateUtil.timestampToStr(oldBackup.getDate()).equals(date)) {
				backup = oldBackup;
				
				break;
			}
		}
		
		if (backup == null) {
			showMessage("O backup selecionado não foi encontrado.", true);
		}
		
		return backup;
	}
	
}
