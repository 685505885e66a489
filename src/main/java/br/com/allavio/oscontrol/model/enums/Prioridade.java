package br.com.allavio.oscontrol.model.enums;

/**
 * Priority of a service order. Stored by ordinal and sent as ordinal + 1 (= id).
 */
public enum Prioridade {

	NORMAL(1, "Normal"),
	URGENTE(2, "Urgente");

	private String description;
	
	private int id;
	
	private Prioridade (int id, String description) {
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
