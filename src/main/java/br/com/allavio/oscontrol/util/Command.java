package br.com.allavio.oscontrol.util;

/**
 * A piece of work Delegate.execute runs and reports.
 */
public interface Command {
	void run() throws Exception;
}
