/*
 * Describes a photo attached to a diary day: the image can arrive in JSON as a base64 string,
 * while the table keeps only a path of up to 400 characters, and the two fields share no mapping.
 * New instances start with the NORMAL photo type, which JSON exchanges as an ordinal offset by 1.
 * getObra reaches the work through day, diary and the ObraDiario repository lookup, and toString
 * shows only the name.
 */
package br.com.allavio.oscontrol.model;

import br.com.allavio.api.json.annotations.JsonColumn;
import br.com.allavio.api.json.annotations.JsonEntity;
import br.com.allavio.api.json.annotations.JsonEnumType;
import br.com.allavio.oscontrol.model.enums.ObraFotoTipo;
import br.com.allavio.oscontrol.rest.SyncStatus;
import br.com.allavio.veloster.orm.annotations.Column;
import br.com.allavio.veloster.orm.annotations.EnumType;
import br.com.allavio.veloster.orm.annotations.Enumerated;
import br.com.allavio.veloster.orm.annotations.JoinColumn;
import br.com.allavio.veloster.orm.annotations.Table;
import br.com.allavio.veloster.orm.validator.Length;
import br.com.allavio.veloster.orm.validator.NotNull;

import java.util.Date;

@Table
@JsonEntity
public class ObraDiarioDiaFoto extends EntityImpl<ObraDiarioDiaFoto> implements ObraComponente<ObraDiarioDiaFoto> {

	@Column
	@NotNull
	@JoinColumn
	@JsonColumn(name = "obra_diario_dia", isComplexType = true, useJavaBean = true)
	private ObraDiarioDia obraDiarioDia;

	@Column(nullable = true)
	@JsonColumn(name = "date_created", patternToDateConverter = "dd/MM/yyyy HH:mm")
	private Date dateCreated;

	/**
	 * Column only, with no JSON mapping, so a path set here is not serialized.
	 */
	@Column(length = 400, nullable = true)
	@Length(max = 400)
	private String imagemPath;

	/**
	 * JSON only and not a column, so the base64 content is not written to the table through this
	 * mapping.
	 */
	@JsonColumn(name = "imagem_base_64")
	private String imagemBase64;

	@Column(nullable = true)
	@JsonColumn
	private String name;

	/**
	 * Stored in the table but not mapped to JSON.
	 */
	@Column(nullable = true)
	private String descricao;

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

	/**
	 * Defaults to NORMAL, so objects created without a value keep that type until a setter or JSON
	 * input changes it; the column also accepts null.
	 */
	@Column(nullable = true)
	@Enumerated(enumType = EnumType.STRING)
	@JsonColumn(name = "foto_tipo", enumConverter = JsonEnumType.ORDINAL, enumOrdinalDiff = 1)
	private ObraFotoTipo fotoTipo = ObraFotoTipo.NORMAL;

	@Override
	public ObraDiarioDia getObraDiarioDia() {
		lazy("obraDiarioDia");
		return obraDiarioDia;
	}

	public void setObraDiarioDia(ObraDiarioDia obraDiarioDia) {
		this.obraDiarioDia = obraDiarioDia;
	}

	public String getImagemPath() {
		return imagemPath;
	}

	public void setImagemPath(String imagemPath) {
		this.imagemPath = imagemPath;
	}

	public User getUser() {
		lazy("user");
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public Date getLastUpdate() {
		return lastUpdate;
	}

	public void setLastUpdate(Date lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

	public SyncStatus getSyncStatus() {
		return syncStatus;
	}

	public void setSyncStatus(SyncStatus syncStatus) {
		this.syncStatus = syncStatus;
	}

	@Override
	public Obra getObra() {
		// Fails with NullPointerException if the day or its diary is missing, and the last step
		// runs a repository query.
		return getObraDiarioDia().getObraDiario().getObra();
	}

	public String getDescricao() {
		return descricao;
	}

	public void setDescricao(String descricao) {
		this.descricao = descricao;
	}

	public Date getDateCreated() {
		return dateCreated;
	}

	public void setDateCreated(Date dateCreated) {
		this.dateCreated = dateCreated;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getImagemBase64() {
		return imagemBase64;
	}

	public void setImagemBase64(final String imagemBase64) {
		this.imagemBase64 = imagemBase64;
	}

	public ObraFotoTipo getFotoTipo() {
		return fotoTipo;
	}

	public void setFotoTipo(final ObraFotoTipo fotoTipo) {
		this.fotoTipo = fotoTipo;
	}

	@Override
	public String toString() {
		// Only name is printed; imagemBase64 and the other fields are left out.
		return "ObraDiarioDiaFoto{" + "name='" + name + '\'' + '}';
	}

}
