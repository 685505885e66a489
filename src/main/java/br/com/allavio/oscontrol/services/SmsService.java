/*
 * Sends a text message, through the platform's default SmsManager, to the team's phone saying that
 * a new service order was created for it; isLigacaoAgua chooses between the two wordings.
 */
package br.com.allavio.oscontrol.services;

import android.telephony.SmsManager;

import br.com.allavio.api.droidutil.logs.AppLogger;
import br.com.allavio.oscontrol.model.Equipe;

public class SmsService {

	public static void onSendNewOrdemServico(Equipe equipe, String ordemServico, boolean isLigacaoAgua) {
		AppLogger.info(SmsService.class, "## sms sender to " + equipe.getTelefone());
		
		SmsManager smsManager = SmsManager.getDefault();
		String msg = "O.S: " + ordemServico + " de Manutencao Hidraulida foi gerada para sua equipe.";

		// True replaces the default maintenance wording with the water-connection wording.
		if (isLigacaoAgua) {
			msg = "O.S: " + ordemServico + " de Ligacao de agua foi gerada para sua equipe.";
		}
		
		smsManager.sendTextMessage(equipe.getTelefone(), null, msg, null, null);
	}

}
