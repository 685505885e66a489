/*
 * Three day states, each a numeric id with the Portuguese label that toString returns. Ids run 1
 * to 3 in declaration order, so new constants belong at the end.
 */
package br.com.allavio.oscontrol.model.enums;

/**
 * Status of a work day. JSON sends ordinal + 1 (= id).
 */
public enum ObraDiarioDiaStatus {

	NORMAL(1, "Normal"),
	PARCIAL(2, "Parcial"),
	NAO_TRABALHADO(3, "Não trabalhado");

	private String description;
	
	private int id;
	
	private ObraDiarioDiaStatus (int id, String description) {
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
