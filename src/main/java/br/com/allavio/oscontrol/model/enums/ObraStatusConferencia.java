/*
 * Two checking states, PENDENTE as 1 and CONFERIDA as 2 in declaration order; toString returns the
 * label shown for the constant.
 */
package br.com.allavio.oscontrol.model.enums;

/**
 * Checking status of a work. JSON sends ordinal + 1 (= id).
 */
public enum ObraStatusConferencia {

	PENDENTE(1, "Pendente"),
	CONFERIDA(2, "Conferida");

	private String description;
	
	private int id;
	
	private ObraStatusConferencia (int id, String description) {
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
