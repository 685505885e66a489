/*
 * Lists service-order categories, each pairing a numeric code with a Portuguese display label;
 * toString returns that label, so lists and string joins show readable text instead of the
 * constant name.
 */
package br.com.allavio.oscontrol.model.enums;

public enum CategoriaOS {

	Nenhum(1, "Nenhum"), 
	Sinalizacao(2, "Sinalização de Trânsito"), 
	Conserto(2, "Consertos hidráulicos"), 
	Escavacao(3, "Escavação, Carga, Transporte e Escoramento"), 
	Deslocamento(4, "Deslocamento de Equipamentos"), 
	Reaterro(4, "Reaterro e Compactação de Valas"), 
	Pavimentacao(6, "Pavimentação Remoção e Reassentamento"),
	ServicosComplementares(6, "Serviços Complementares");

	/**
	 * Codes are shared between constants (Sinalizacao and Conserto both hold 2), so a code alone
	 * does not pick out one category.
	 */
	private final int code;
	private final String description;
	
	private CategoriaOS(int code, String description) {
		this.code = code;
		this.description = description;
	}

	@Override
	public String toString() {	
		return description;
	}
}
