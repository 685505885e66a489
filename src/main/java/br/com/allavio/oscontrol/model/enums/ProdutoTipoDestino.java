/*
 * Lists product destination types with ids 0 to 6, where NENHUM (0) means no destination; each
 * constant carries a label returned by both getDescription and toString.
 */
package br.com.allavio.oscontrol.model.enums;

public enum ProdutoTipoDestino { 

	NENHUM(0, "Nenhum"),
	MANUTENCAO_HIDRAULICA(1, "Serviço de Manutenção Hidráulica"),
	LIGACAO_AGUA(2, "Serviço de Ligação de Água"),
	SERVICO_OBRA(3, "Serviço de Obra"),
	MATERIAL(4, "Material manutenção"),
	MATERIAL_OBRA(5, "Material obra"),
	LIGACAO_ESGOTO(6, "Serviço de Ligação de Esgoto");

	private String description;
	
	private int id;
	
	private ProdutoTipoDestino (int id, String description) {
		this.description = description;
		this.id = id;
	}


	public String getDescription() {
		return description;
	}


	/**
	 * Ids follow declaration order, so getId matches ordinal() today; moving a constant would
	 * change its ordinal but not its id.
	 */
	public int getId() {
		return id;
	}
	
	
	public String toString() {
		return this.description;
	}
	
	
}
