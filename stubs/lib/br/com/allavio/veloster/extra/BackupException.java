/* Stand-in for the maker's veloster library, written from the app's calls. */
package br.com.allavio.veloster.extra;

/** A backup or restore failed; the message is meant for the user. */
public class BackupException extends Exception {

    public BackupException(String message) {
        super(message);
    }

    public BackupException(String message, Throwable cause) {
        super(message, cause);
    }
}
