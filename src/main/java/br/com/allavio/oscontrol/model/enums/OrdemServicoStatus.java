package br.com.allavio.oscontrol.model.enums;

/**
 * Status of a service order. Stored by ordinal and sent as ordinal + 1 (= id).
 */
public enum OrdemServicoStatus {

	AGUARDANDO(1, "Aguardando"),
	RECEBIDO(2, "Recebido"),
	FINALIZADO(3, "Finalizado");

	private String description;
	
	private int id;
	
	private OrdemServicoStatus (int id, String description) {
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
