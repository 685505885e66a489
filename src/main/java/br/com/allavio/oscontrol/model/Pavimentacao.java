/*
 * Holds a paving entry that is stored through the ORM annotations and mapped to JSON. It has a
 * required description of at most 100 characters and a boolean flag sent in JSON as
 * obrigar_medicao. toString returns the description, so that text is what appears wherever the
 * object is rendered as text.
 */
package br.com.allavio.oscontrol.model;

import br.com.allavio.api.json.annotations.JsonColumn;
import br.com.allavio.api.json.annotations.JsonEntity;
import br.com.allavio.veloster.orm.annotations.Column;
import br.com.allavio.veloster.orm.annotations.Table;
import br.com.allavio.veloster.orm.validator.Length;
import br.com.allavio.veloster.orm.validator.NotNull;

@Table
@JsonEntity
public class Pavimentacao extends EntityImpl<Pavimentacao> {

	@JsonColumn
	@Column(length = 100)
	@Length(max = 100)
	@NotNull
	private String descricao;

	@JsonColumn(name = "obrigar_medicao")
	@Column
	private boolean obrigarMedicao;

	public Pavimentacao(String descricao) {
		super();
		this.descricao = descricao;
	}

	public Pavimentacao() {
		super();
	}

	public String getDescricao() {
		return descricao;
	}

	public void setDescricao(String descricao) {
		this.descricao = descricao;
	}

	public boolean isObrigarMedicao() {
		return obrigarMedicao;
	}

	public void setObrigarMedicao(boolean obrigarMedicao) {
		this.obrigarMedicao = obrigarMedicao;
	}

	@Override
	public String toString() {
		return this.descricao;
	}

}
