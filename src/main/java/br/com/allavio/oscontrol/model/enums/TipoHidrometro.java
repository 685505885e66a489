/*
 * Two meter kinds, UNIJATO as 1 and MULTIJATO as 2. toString gives the label, and ids stay tied to
 * declaration order.
 */
package br.com.allavio.oscontrol.model.enums;

/**
 * Kind of a water meter. JSON sends ordinal + 1 (= id).
 */
public enum TipoHidrometro {

	UNIJATO(1, "Unijato"),
	MULTIJATO(2, "Multijato");

	private String description;
	
	private int id;
	
	private TipoHidrometro (int id, String description) {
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
