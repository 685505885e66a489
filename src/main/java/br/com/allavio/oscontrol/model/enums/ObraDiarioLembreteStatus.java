/*
 * Two reminder states pairing ids 1 and 2 with labels. toString gives the label, and since ids
 * follow declaration order, reordering changes what is sent.
 */
package br.com.allavio.oscontrol.model.enums;

/**
 * Status of a work reminder. JSON sends ordinal + 1 (= id).
 */
public enum ObraDiarioLembreteStatus {

	PENDENTE(1, "Pendente"),
	REALIZADO(2, "Realizado");

	private String description;
	
	private int id;
	
	private ObraDiarioLembreteStatus (int id, String description) {
		this.description = description;
		this.id = id;
	}


	public String getDescription() {
		return description;
	}


	public int getId() {
		return id;
	}
	
	
	public String toString() {
		return this.description;
	}
	
}
