package br.com.allavio.oscontrol.model.enums;

/**
 * Cleaning status of a work; NENHUM means no cleaning. JSON sends ordinal + 1 (= id).
 */
public enum ObraStatusLimpeza {

	NENHUM(1, "Nenhum"),
	PENDENTE(2, "Pendente"),
	RECEBIDA(3, "Recebida"),
	FINALIZADA(4, "Finalizada");

	private String description;
	
	private int id;
	
	private ObraStatusLimpeza (int id, String description) {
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
