/*
 * Five work states with ids 1 to 5 in declaration order and display labels returned by toString.
 * The first constant's name holds a non-ASCII letter, which Java identifiers allow.
 */
package br.com.allavio.oscontrol.model.enums;

/**
 * Status of a work. JSON sends ordinal + 1 (= id).
 */
public enum ObraDiarioStatus {

	OBRA_NÃO_INICIADA(1, "Obra não iniciada"),
	OBRA_INICIADA(2, "Obra iniciada"),
	OBRA_PARADA(3, "Obra parada"),
	OBRA_FINALIZADA(4, "Obra finalizada"),
	OBRA_CANCELADA(5, "Obra cancelada");

	private String description;
	
	private int id;
	
	private ObraDiarioStatus (int id, String description) {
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
