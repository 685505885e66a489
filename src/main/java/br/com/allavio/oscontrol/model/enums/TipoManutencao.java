package br.com.allavio.oscontrol.model.enums;

/**
 * Kind of an equipment maintenance. Stored by ordinal and sent as ordinal + 1 (= id).
 */
public enum TipoManutencao {

	TEMPESTIVA(1, "Tempestiva"),
	PREVENTIVA(2, "Preventiva");

	private String description;
	
	private int id;
	
	private TipoManutencao (int id, String description) {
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
