/*
 * Lists the two sync states a record can hold: SINCRONIZADO and NONE.
 */
package br.com.allavio.oscontrol.rest;

public enum SyncStatus {
	SINCRONIZADO,
	NONE
}
