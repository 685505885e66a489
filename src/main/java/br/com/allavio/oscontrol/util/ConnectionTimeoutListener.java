package br.com.allavio.oscontrol.util;

/**
 * Told when a request to the server timed out.
 */
public interface ConnectionTimeoutListener {
	void on();
}
