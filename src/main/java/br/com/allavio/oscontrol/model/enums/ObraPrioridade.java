/*
 * Two work priorities, ids 1 and 2 matching declaration order. toString prints the Portuguese
 * label, so a printed constant reads Normal or Urgente.
 */
package br.com.allavio.oscontrol.model.enums;

/**
 * Priority of a work. JSON sends ordinal + 1 (= id).
 */
public enum ObraPrioridade {

	NORMAL(1, "Normal"),
	URGENTE(2, "Urgente");

	private String description;
	
	private int id;
	
	private ObraPrioridade (int id, String description) {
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
