/* Stand-in for the maker's maildroid library, written from the app's calls. */
package br.com.allavio.api.maildroid.event;

/**
 * How a mail sending ended: handed to the mail app, failed, or declined.
 */
public interface MailDroidProcessListener {
	void onSuccess();

	void onError(Exception e);

	void onCancel();
}
