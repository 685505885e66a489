/*
 * Represents one day within a work diary, tied to its ObraDiario and to the User who recorded it,
 * with a date, status, sync status and a free-text image field. Six child lists are mapped only to
 * JSON and are not table columns; each starts as an empty LinkedList and its setter replaces it
 * wholesale. The diary and user links are filled on demand through the inherited lazy call in
 * their getters, and toString renders the date alone.
 */
package br.com.allavio.oscontrol.model;

import br.com.allavio.api.json.annotations.JsonColumn;
import br.com.allavio.api.json.annotations.JsonEntity;
import br.com.allavio.api.json.annotations.JsonEnumType;
import br.com.allavio.oscontrol.model.enums.ObraDiarioDiaStatus;
import br.com.allavio.oscontrol.rest.SyncStatus;
import br.com.allavio.veloster.orm.annotations.Column;
import br.com.allavio.veloster.orm.annotations.EnumType;
import br.com.allavio.veloster.orm.annotations.Enumerated;
import br.com.allavio.veloster.orm.annotations.JoinColumn;
import br.com.allavio.veloster.orm.annotations.Table;
import br.com.allavio.veloster.orm.validator.NotNull;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

@Table
@JsonEntity
public class ObraDiarioDia extends EntityImpl<ObraDiarioDia> {

	/**
	 * The JSON pattern has no time part, so any hour stored on this Date is not carried into the
	 * JSON text.
	 */
	@Column
	@NotNull
	@JsonColumn(patternToDateConverter = "dd/MM/yyyy")
	private Date data;

	/**
	 * Stored by constant name in the table but exchanged in JSON as an ordinal, with the
	 * annotation applying an offset of 1 between the two.
	 */
	@Column(nullable = true)
	@Enumerated(enumType = EnumType.STRING)
	@JsonColumn(name = "status", enumConverter = JsonEnumType.ORDINAL, enumOrdinalDiff = 1)
	private ObraDiarioDiaStatus status;

	/**
	 * Unlike the diary's own lastUpdate, this one is a nullable column with no JSON mapping.
	 */
	@Column(nullable = true)
	private Date lastUpdate;

	@Column
	@NotNull
	@JoinColumn
	@JsonColumn(name = "obra_diario", isComplexType = true, useJavaBean = true)
	private ObraDiario obraDiario;

	@Column
	@NotNull
	@JoinColumn
	@JsonColumn(isComplexType = true, useJavaBean = true)
	private User user;

	/**
	 * Capped at 1000 characters in the column and kept out of JSON.
	 */
	@Column(length = 1000, nullable = true)
	private String imagens;

	/**
	 * Column only; it has no JSON mapping, so it is not serialized.
	 */
	@Column(nullable = true)
	@Enumerated(enumType = EnumType.STRING)
	private SyncStatus syncStatus;

	/**
	 * Not a table column; passing null to the matching setter replaces this empty default with
	 * null, so readers must then handle a null list.
	 */
	@JsonColumn(name = "cargas", genericListType = ObraDiarioDiaCarga.class, useJavaBean = true)
	private List<ObraDiarioDiaCarga> cargas = new LinkedList<>();

	@JsonColumn(name = "equipamentos", genericListType = ObraDiarioDiaEquipamento.class, useJavaBean = true)
	private List<ObraDiarioDiaEquipamento> equipamentos = new LinkedList<>();

	@JsonColumn(name = "fotos", genericListType = ObraDiarioDiaFoto.class, useJavaBean = true)
	private List<ObraDiarioDiaFoto> fotos = new LinkedList<>();

	@JsonColumn(name = "funcionarios", genericListType = ObraDiarioDiaFuncionario.class, useJavaBean = true)
	private List<ObraDiarioDiaFuncionario> funcionarios = new LinkedList<>();

	@JsonColumn(name = "observacoes", genericListType = ObraDiarioDiaObservacao.class, useJavaBean = true)
	private List<ObraDiarioDiaObservacao> observacoes = new LinkedList<>();

	@JsonColumn(name = "produtos", genericListType = ObraDiarioDiaProduto.class, useJavaBean = true)
	private List<ObraDiarioDiaProduto> produtos = new LinkedList<>();

	public ObraDiarioDiaStatus getStatus() {
		return status;
	}

	public void setStatus(ObraDiarioDiaStatus status) {
		this.status = status;
	}

	public Date getLastUpdate() {
		return lastUpdate;
	}

	public void setLastUpdate(Date lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

	public Date getData() {
		return data;
	}

	public void setData(Date data) {
		this.data = data;
	}

	/**
	 * lazy is passed the field name as a string, so renaming the field means updating this string
	 * as well.
	 */
	public User getUser() {
		lazy("user");
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public List<ObraDiarioDiaCarga> getCargas() {
		return cargas;
	}

	public void setCargas(List<ObraDiarioDiaCarga> cargas) {
		this.cargas = cargas;
	}

	public List<ObraDiarioDiaEquipamento> getEquipamentos() {
		return equipamentos;
	}

	public void setEquipamentos(List<ObraDiarioDiaEquipamento> equipamentos) {
		this.equipamentos = equipamentos;
	}

	public List<ObraDiarioDiaFoto> getFotos() {
		return fotos;
	}

	public void setFotos(List<ObraDiarioDiaFoto> fotos) {
		this.fotos = fotos;
	}

	public List<ObraDiarioDiaFuncionario> getFuncionarios() {
		return funcionarios;
	}

	public void setFuncionarios(List<ObraDiarioDiaFuncionario> funcionarios) {
		this.funcionarios = funcionarios;
	}

	public List<ObraDiarioDiaObservacao> getObservacoes() {
		return observacoes;
	}

	public void setObservacoes(List<ObraDiarioDiaObservacao> observacoes) {
		this.observacoes = observacoes;
	}

	public List<ObraDiarioDiaProduto> getProdutos() {
		return produtos;
	}

	public void setProdutos(List<ObraDiarioDiaProduto> produtos) {
		this.produtos = produtos;
	}

	public ObraDiario getObraDiario() {
		lazy("obraDiario");
		return obraDiario;
	}

	public void setObraDiario(ObraDiario obraDiario) {
		this.obraDiario = obraDiario;
	}

	@Override
	public String toString() {
		// A null date yields an empty string; a fresh SimpleDateFormat per call avoids sharing a
		// formatter, which is not thread-safe, across threads.
		return data != null ? new SimpleDateFormat("dd/MM/yyyy").format(data) : "";
	}

	public SyncStatus getSyncStatus() {
		return syncStatus;
	}

	public void setSyncStatus(SyncStatus syncStatus) {
		this.syncStatus = syncStatus;
	}

	public String getImagens() {
		return imagens;
	}

	public void setImagens(String imagens) {
		this.imagens = imagens;
	}

}
