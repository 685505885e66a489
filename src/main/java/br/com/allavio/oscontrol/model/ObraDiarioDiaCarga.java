/*
 * Records a quantity of a product delivered on a diary day, with the driver and the recording user
 * as required links. Its Obra is reached by walking from day to diary to the repository lookup in
 * ObraDiario, so every link along the way must be set. Equality adds a server id check on top of
 * the inherited equals, and hashCode mixes the same two parts.
 */
package br.com.allavio.oscontrol.model;

import br.com.allavio.api.json.annotations.JsonColumn;
import br.com.allavio.api.json.annotations.JsonEntity;
import br.com.allavio.oscontrol.rest.SyncStatus;
import br.com.allavio.veloster.orm.annotations.Column;
import br.com.allavio.veloster.orm.annotations.EnumType;
import br.com.allavio.veloster.orm.annotations.Enumerated;
import br.com.allavio.veloster.orm.annotations.JoinColumn;
import br.com.allavio.veloster.orm.annotations.Table;
import br.com.allavio.veloster.orm.validator.NotNull;

import java.util.Date;

@Table
@JsonEntity
public class ObraDiarioDiaCarga extends EntityImpl<ObraDiarioDiaCarga> implements ObraComponente<ObraDiarioDiaCarga> {

	@Column
	@NotNull
	@JoinColumn
	@JsonColumn(name = "obra_diario_dia", isComplexType = true, useJavaBean = true)
	private ObraDiarioDia obraDiarioDia;

	@Column
	@NotNull
	@JoinColumn
	@JsonColumn(name = "produto", isComplexType = true, useJavaBean = true)
	private Produto produto;

	/**
	 * Boxed and marked NotNull; no range check is applied here, so zero or negative amounts are
	 * not rejected by this class.
	 */
	@Column
	@NotNull
	@JsonColumn
	private Double quantidade;

	@Column
	@NotNull
	@JoinColumn
	@JsonColumn(isComplexType = true, useJavaBean = true)
	private User motorista;

	@Column
	@NotNull
	@JoinColumn
	@JsonColumn(isComplexType = true, useJavaBean = true)
	private User user;

	@Column(nullable = true)
	@JsonColumn(name = "last_update", patternToDateConverter = "dd/MM/yyyy HH:mm")
	private Date lastUpdate;

	@Column(nullable = true)
	@Enumerated(enumType = EnumType.STRING)
	private SyncStatus syncStatus;

	@Override
	public ObraDiarioDia getObraDiarioDia() {
		lazy("obraDiarioDia");
		return obraDiarioDia;
	}

	@Override
	public Obra getObra() {
		// Each hop lazy-loads its link and the last step runs a query; a null day or diary throws
		// NullPointerException.
		return getObraDiarioDia().getObraDiario().getObra();
	}

	public void setObraDiarioDia(ObraDiarioDia obraDiarioDia) {
		this.obraDiarioDia = obraDiarioDia;
	}

	public Produto getProduto() {
		lazy("produto");
		return produto;
	}

	public void setProduto(Produto produto) {
		this.produto = produto;
	}

	public Date getLastUpdate() {
		return lastUpdate;
	}

	public User getMotorista() {
		lazy("motorista");
		return motorista;
	}

	public void setMotorista(User motorista) {
		this.motorista = motorista;
	}

	public void setLastUpdate(Date lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

	public User getUser() {
		lazy("user");
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public Double getQuantidade() {
		return quantidade;
	}

	public void setQuantidade(Double quantidade) {
		this.quantidade = quantidade;
	}

	public SyncStatus getSyncStatus() {
		return syncStatus;
	}

	public void setSyncStatus(SyncStatus syncStatus) {
		this.syncStatus = syncStatus;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// Uses getClass rather than instanceof, so a subclass instance never equals a plain carga.
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		if (!super.equals(o)) {
			return false;
		}

		final ObraDiarioDiaCarga carga = (ObraDiarioDiaCarga) o;

		// Two null server ids count as equal, so two unsynced records match only when super.equals
		// already matched.
		return getServerId() != null ? getServerId().equals(carga.getServerId()) : carga.getServerId() == null;
	}

	@Override
	public int hashCode() {
		// Uses the same two parts as equals so equal objects hash alike; with a null server id the
		// result is 31 times the inherited hash.
		return super.hashCode() * 31 + (getServerId() != null ? getServerId().hashCode() : 0);
	}
}
