/* Stand-in for the maker's droidutil library, written from the app's calls. */
package br.com.allavio.api.droidutil.dialog;

public interface InputRespotaListener {
	void onOkClicked(String resposta);

	void onCancel();
}
