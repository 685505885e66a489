package br.com.allavio.oscontrol.model.enums;

/**
 * Whether an equipment-hours record belongs to a service order. JSON sends ordinal + 1 (= id).
 */
public enum ControleHoraTipoControle {

	COM_OS(1, "Com O.S"),
	SEM_OS(2, "Sem O.S");

	private String description;
	
	private int id;
	
	private ControleHoraTipoControle (int id, String description) {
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
