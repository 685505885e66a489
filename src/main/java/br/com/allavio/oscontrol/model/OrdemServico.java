/*
 * Holds one service order as an entity that is stored through the veloster ORM annotations
 * (@Table, @Column) and read from or written to JSON through @JsonColumn. Each field's set of
 * annotations decides whether it goes to the table, the JSON, both or neither. Four required
 * associations pass through the inherited lazy hook when read. Four child collections cascade from
 * this order. getProdutosByTipo filters the product lines by their product's destination type and
 * backs getMateriais and getAllServicos. Several accessors turn null into a fixed default, NI, NOT
 * or false, but not all of them do.
 */
package br.com.allavio.oscontrol.model;

import br.com.allavio.api.droidutil.logs.AppLogger;
import br.com.allavio.api.json.annotations.JsonColumn;
import br.com.allavio.api.json.annotations.JsonEntity;
import br.com.allavio.api.json.annotations.JsonEnumType;
import br.com.allavio.oscontrol.model.enums.OrdemServicoStatus;
import br.com.allavio.oscontrol.model.enums.OrdemServicoTipo;
import br.com.allavio.oscontrol.model.enums.OsTipo;
import br.com.allavio.oscontrol.model.enums.Prioridade;
import br.com.allavio.oscontrol.model.enums.ProdutoTipoDestino;
import br.com.allavio.oscontrol.model.enums.TipoHidrometro;
import br.com.allavio.oscontrol.model.enums.YesNotNi;
import br.com.allavio.oscontrol.rest.SyncStatus;
import br.com.allavio.veloster.orm.annotations.Column;
import br.com.allavio.veloster.orm.annotations.EnumType;
import br.com.allavio.veloster.orm.annotations.Enumerated;
import br.com.allavio.veloster.orm.annotations.HasMany;
import br.com.allavio.veloster.orm.annotations.JoinColumn;
import br.com.allavio.veloster.orm.annotations.Table;
import br.com.allavio.veloster.orm.validator.NotNull;

import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

@Table
@JsonEntity
public class OrdemServico extends EntityImpl<OrdemServico> {

	/**
	 * The four required associations below map to nested JSON objects and to join columns. Each
	 * getter passes its own field name as a string to lazy before returning, so renaming one of
	 * these fields means changing that string as well.
	 */
	@JsonColumn(isComplexType = true, useJavaBean = true)
	@Column
	@JoinColumn
	@NotNull
	private Cliente cliente;

	@JsonColumn(isComplexType = true, useJavaBean = true)
	@Column
	@JoinColumn
	@NotNull
	private Contrato contrato;

	@JsonColumn(isComplexType = true, useJavaBean = true)
	@Column
	@JoinColumn
	@NotNull
	private Rua rua;

	@JsonColumn(isComplexType = true, useJavaBean = true)
	@Column
	@JoinColumn
	@NotNull
	private Bairro bairro;

	/**
	 * Several enums from here on use ordinal conversion in JSON. prioridade, status, tipoServico
	 * and the YesNotNi fields are also stored by ordinal, so the order of the constants in those
	 * enums is part of the stored data.
	 */
	@JsonColumn(enumConverter = JsonEnumType.ORDINAL, enumOrdinalDiff = 1)
	@Column
	@Enumerated(enumType = EnumType.ORDINAL)
	@NotNull
	private Prioridade prioridade;

	@JsonColumn(enumConverter = JsonEnumType.ORDINAL, enumOrdinalDiff = 1)
	@Column
	@Enumerated(enumType = EnumType.ORDINAL)
	@NotNull
	private OrdemServicoStatus status;

	/**
	 * In JSON this is text in the dd/MM/yyyy HH:mm form, so it carries minutes but no seconds.
	 */
	@JsonColumn(name = "data_abertura", patternToDateConverter = "dd/MM/yyyy HH:mm")
	@Column
	@NotNull
	private Date dataAbertura;

	@JsonColumn(name = "agua_fechada", enumConverter = JsonEnumType.ORDINAL, enumOrdinalDiff = 1)
	@Column
	@Enumerated(enumType = EnumType.ORDINAL)
	@NotNull
	private YesNotNi aguaFechada;

	@JsonColumn(name = "uso_maquina", enumConverter = JsonEnumType.ORDINAL, enumOrdinalDiff = 1)
	@Column
	@Enumerated(enumType = EnumType.ORDINAL)
	@NotNull
	private YesNotNi usoMaquina;

	/**
	 * The column may hold null. getUsoCaminhao turns a null read into NI, while setUsoCaminhao
	 * turns a null argument into NOT.
	 */
	@JsonColumn(name = "uso_caminhao", enumConverter = JsonEnumType.ORDINAL, enumOrdinalDiff = 1)
	@Column(nullable = true)
	@Enumerated(enumType = EnumType.ORDINAL)
	@NotNull
	private YesNotNi usoCaminhao;

	@JsonColumn(name = "tipo_servico", enumConverter = JsonEnumType.ORDINAL, enumOrdinalDiff = 1)
	@Column
	@Enumerated(enumType = EnumType.ORDINAL)
	@NotNull
	private OrdemServicoTipo tipoServico;

	/**
	 * Required and at most 50 characters. toString returns this value, so it is what shows
	 * wherever an order is rendered as text.
	 */
	@JsonColumn(name = "os_cliente")
	@Column(length = 50)
	@br.com.allavio.veloster.orm.validator.Length(max = 50)
	@NotNull
	private String osCliente;

	@JsonColumn
	@Column(length = 200, nullable = true)
	@br.com.allavio.veloster.orm.validator.Length(max = 200, min = 0)
	private String referencia;

	@JsonColumn
	@Column(length = 50, nullable = true)
	@br.com.allavio.veloster.orm.validator.Length(max = 50, min = 0)
	private String numero;

	@JsonColumn
	@Column(length = 50, nullable = true)
	@br.com.allavio.veloster.orm.validator.Length(max = 50, min = 0)
	private String latitude;

	@JsonColumn
	@Column(length = 50, nullable = true)
	@br.com.allavio.veloster.orm.validator.Length(max = 50, min = 0)
	private String longitude;

	@JsonColumn
	@Column(length = 50, nullable = true)
	@br.com.allavio.veloster.orm.validator.Length(max = 50, min = 0)
	private String altitude;

	private boolean locationChanged;

	/**
	 * Child lines cascade with this order and refer back to it through the reference named
	 * ordemServico. The list starts empty, so getProdutosByTipo can iterate it on a new order.
	 */
	@JsonColumn(genericListType = OrdemServicoProduto.class, name = "produtos", useJavaBean = true)
	@Column
	@HasMany(cascadeAll = true, reference = "ordemServico")
	private List<OrdemServicoProduto> produtos = new LinkedList<OrdemServicoProduto>();

	@JsonColumn(genericListType = OcorrenciaOrdemServico.class, name = "ocorrencias", useJavaBean = true)
	@Column
	@HasMany(cascadeAll = true, reference = "ordemServico")
	private List<OcorrenciaOrdemServico> ocorrencias = new LinkedList<OcorrenciaOrdemServico>();

	@JsonColumn(genericListType = PavimentacaoOrdemServico.class, name = "pavimentacoes", useJavaBean = true)
	@Column
	@HasMany(cascadeAll = true, reference = "ordemServico")
	private List<PavimentacaoOrdemServico> pavimentacoes = new LinkedList<PavimentacaoOrdemServico>();

	@JsonColumn(genericListType = DeslocamentoOrdemServico.class, name = "deslocamentos", useJavaBean = true)
	@Column
	@HasMany(cascadeAll = true, reference = "ordemServico")
	private List<DeslocamentoOrdemServico> deslocamentos = new LinkedList<DeslocamentoOrdemServico>();

	@Column(length = 1000, nullable = true)
	private String imagens;

	@Column
	private boolean imageUpdated;

	@Column(length = 50, nullable = true)
	@br.com.allavio.veloster.orm.validator.Length(max = 50, min = 0)
	@JsonColumn(name = "codigo_consumidor")
	private String codigoConsumidor;

	@Column(length = 100, nullable = true)
	@br.com.allavio.veloster.orm.validator.Length(max = 100, min = 0)
	@JsonColumn(name = "nome_consumidor")
	private String nomeConsumidor;

	@JsonColumn
	@Column(length = 50, nullable = true)
	@br.com.allavio.veloster.orm.validator.Length(max = 50, min = 0)
	private String hidrometro1;

	@JsonColumn
	@Column(length = 50, nullable = true)
	@br.com.allavio.veloster.orm.validator.Length(max = 50, min = 0)
	private String hidrometro2;

	@JsonColumn(name = "solicitante_nome")
	@Column(length = 100, nullable = true)
	@br.com.allavio.veloster.orm.validator.Length(max = 100, min = 0)
	private String solicitanteNome;

	@JsonColumn(name = "solicitante_fone")
	@Column(length = 100, nullable = true)
	@br.com.allavio.veloster.orm.validator.Length(max = 100, min = 0)
	private String solicitantePhone;

	/**
	 * Stored by constant name in the table but converted by ordinal in JSON. Renaming a constant
	 * therefore affects stored rows, and reordering the constants affects the JSON values.
	 */
	@JsonColumn(enumConverter = JsonEnumType.ORDINAL, enumOrdinalDiff = 1, name = "tipo_hidrometro")
	@Column(nullable = true)
	@Enumerated(enumType = EnumType.STRING)
	private TipoHidrometro tipoHidrometro;

	@Column
	private boolean smsEnviado;

	@JsonColumn(name = "agua_despachada")
	@Column(nullable = false)
	private boolean aguaDespachada;

	/**
	 * Every new instance starts at NONE, and the value is stored by constant name.
	 */
	@Column
	@Enumerated(enumType = EnumType.STRING)
	private SyncStatus syncStatus = SyncStatus.NONE;

	@JsonColumn(enumConverter = JsonEnumType.ORDINAL, enumOrdinalDiff = 1, name = "os_tipo")
	@Column(nullable = true)
	@Enumerated(enumType = EnumType.STRING)
	private OsTipo osTipo;

	/**
	 * These four Boolean wrappers start at false and allow null in the column. Both the is-getter
	 * and the setter of each one replace null with false.
	 */
	@JsonColumn(name = "hidrometro_com_kit")
	@Column(nullable = true)
	private Boolean hidrometroComKit = false;

	@JsonColumn(name = "hidrometro_usuario")
	@Column(nullable = true)
	private Boolean hidrometroUsuario = false;

	@JsonColumn(name = "ramal_novo")
	@Column(nullable = true)
	private Boolean ramalNovo = false;

	@JsonColumn(name = "separacao")
	@Column(nullable = true)
	private Boolean separacao = false;

	/**
	 * Uses the date-only pattern dd/MM/yyyy, so the time of day is not carried in the JSON text.
	 */
	@JsonColumn(name = "data_emissao_ligacao", patternToDateConverter = "dd/MM/yyyy")
	@Column(nullable = true)
	private Date dataEmissaoLigacao;

	@JsonColumn(name = "tipo_ordem")
	private int tipoOrdem;

	public OrdemServico() {
		usoCaminhao = YesNotNi.NI;
		usoMaquina = YesNotNi.NI;
		aguaFechada = YesNotNi.NI;
	}

	public boolean isLocationChanged() {
		return locationChanged;
	}

	public void setLocationChanged(boolean locationChanged) {
		this.locationChanged = locationChanged;
	}

	public Cliente getCliente() {
		lazy("cliente");
		return cliente;
	}

	public void setCliente(Cliente cliente) {
		this.cliente = cliente;
	}

	public Contrato getContrato() {
		lazy("contrato");
		return contrato;
	}

	public void setContrato(Contrato contrato) {
		this.contrato = contrato;
	}

	public Rua getRua() {
		lazy("rua");
		return rua;
	}

	public void setRua(Rua rua) {
		this.rua = rua;
	}

	public Bairro getBairro() {
		lazy("bairro");
		return bairro;
	}

	public void setBairro(Bairro bairro) {
		this.bairro = bairro;
	}

	public Prioridade getPrioridade() {
		return prioridade;
	}

	public void setPrioridade(Prioridade prioridade) {
		this.prioridade = prioridade;
	}

	public OrdemServicoStatus getStatus() {
		return status;
	}

	public void setStatus(OrdemServicoStatus status) {
		this.status = status;
	}

	public Date getDataAbertura() {
		return dataAbertura;
	}

	public void setDataAbertura(Date dataAbertura) {
		this.dataAbertura = dataAbertura;
	}

	public YesNotNi getAguaFechada() {
		return aguaFechada;
	}

	public void setAguaFechada(YesNotNi aguaFechada) {
		// A null argument is stored as NOT, not as the NI the constructor uses.
		this.aguaFechada = aguaFechada == null ? YesNotNi.NOT : aguaFechada;
	}

	public YesNotNi getUsoMaquina() {
		return usoMaquina;
	}

	public void setUsoMaquina(YesNotNi usoMaquina) {
		// Unlike the aguaFechada and usoCaminhao setters, this stores null as given.
		this.usoMaquina = usoMaquina;
	}

	public YesNotNi getUsoCaminhao() {
		// A null field becomes NI and is written back, so later calls return the same value
		// without taking this branch.
		if (usoCaminhao == null) {
			usoCaminhao = YesNotNi.NI;
		}
		return usoCaminhao;
	}

	public void setUsoCaminhao(YesNotNi usoCaminhao) {
		this.usoCaminhao = usoCaminhao == null ? YesNotNi.NOT : usoCaminhao;
	}

	public OrdemServicoTipo getTipoServico() {
		return tipoServico;
	}

	public void setTipoServico(OrdemServicoTipo tipoServico) {
		this.tipoServico = tipoServico;
	}

	public String getOsCliente() {
		return osCliente;
	}

	public void setOsCliente(String osCliente) {
		this.osCliente = osCliente;
	}

	public String getReferencia() {
		return referencia;
	}

	public void setReferencia(String referencia) {
		this.referencia = referencia;
	}

	public String getNumero() {
		return numero;
	}

	public void setNumero(String numero) {
		this.numero = numero;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public String getAltitude() {
		return altitude;
	}

	public void setAltitude(String altitude) {
		this.altitude = altitude;
	}

	/**
	 * Returns the live list rather than a copy, so a caller that adds or removes items changes
	 * this order's children directly.
	 */
	public List<OcorrenciaOrdemServico> getOcorrencias() {
		return ocorrencias;
	}

	public void setOcorrencias(List<OcorrenciaOrdemServico> ocorrencias) {
		this.ocorrencias = ocorrencias;
	}

	public List<PavimentacaoOrdemServico> getPavimentacoes() {
		return pavimentacoes;
	}

	public void setPavimentacoes(List<PavimentacaoOrdemServico> pavimentacoes) {
		this.pavimentacoes = pavimentacoes;
	}

	public List<DeslocamentoOrdemServico> getDeslocamentos() {
		return deslocamentos;
	}

	public void setDeslocamentos(List<DeslocamentoOrdemServico> deslocamentos) {
		this.deslocamentos = deslocamentos;
	}

	public List<OrdemServicoProduto> getProdutos() {
		return produtos;
	}

	/**
	 * Replaces the list reference. After setProdutos(null), getProdutosByTipo and its two callers
	 * throw NullPointerException when they iterate.
	 */
	public void setProdutos(List<OrdemServicoProduto> produtos) {
		this.produtos = produtos;
	}

	/**
	 * Collects the requested types into a set, so duplicates collapse. It then walks produtos in
	 * order and copies each line whose product's tipoDestino is in that set. For example, lines
	 * A(MATERIAL), B(LIGACAO_AGUA) and C(MATERIAL) with tipos MATERIAL give [A, C]. Passing no
	 * types gives an empty list. A line whose getProduto() returns null throws
	 * NullPointerException.
	 */
	public List<OrdemServicoProduto> getProdutosByTipo(ProdutoTipoDestino... tipos) {
		List<OrdemServicoProduto> produtosDoTipo = new LinkedList<OrdemServicoProduto>();
		Set<ProdutoTipoDestino> tiposToCheck = new HashSet<ProdutoTipoDestino>();
		for (ProdutoTipoDestino item : tipos) {
			tiposToCheck.add(item);
		}
		for (OrdemServicoProduto ordemProduto : this.produtos) {
			// Runs for every line, whether it matches or not, so each call logs one info entry per
			// product.
			AppLogger.info(getClass(), "####### tipoDestino = " + ordemProduto.getProduto().getTipoDestino());
			if (tiposToCheck.contains(ordemProduto.getProduto().getTipoDestino())) {
				produtosDoTipo.add(ordemProduto);
			}
		}
		// A new list is built on each call, so editing it leaves produtos unchanged, though the
		// line objects themselves are shared.
		return produtosDoTipo;
	}

	public List<OrdemServicoProduto> getMateriais() {
		return getProdutosByTipo(ProdutoTipoDestino.MATERIAL);
	}

	public List<OrdemServicoProduto> getAllServicos() {
		// Picks both destination types in one pass and keeps the order of produtos rather than
		// grouping the lines by type.
		return getProdutosByTipo(ProdutoTipoDestino.LIGACAO_AGUA, ProdutoTipoDestino.MANUTENCAO_HIDRAULICA);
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

	public boolean isImageUpdated() {
		return imageUpdated;
	}

	public void setImageUpdated(boolean imageUpdated) {
		this.imageUpdated = imageUpdated;
	}

	public void setSmsEnviado(boolean smsSent) {
		this.smsEnviado = smsSent;
	}

	public boolean isSmsEnviado() {
		return smsEnviado;
	}

	public boolean isAguaDespachada() {
		return aguaDespachada;
	}

	public void setAguaDespachada(boolean aguaDespachada) {
		this.aguaDespachada = aguaDespachada;
	}

	public String getCodigoConsumidor() {
		return codigoConsumidor;
	}

	public void setCodigoConsumidor(String codigoConsumidor) {
		this.codigoConsumidor = codigoConsumidor;
	}

	public String getNomeConsumidor() {
		return nomeConsumidor;
	}

	public void setNomeConsumidor(String nomeConsumidor) {
		this.nomeConsumidor = nomeConsumidor;
	}

	public String getHidrometro1() {
		return hidrometro1;
	}

	public void setHidrometro1(String hidrometro1) {
		this.hidrometro1 = hidrometro1;
	}

	public String getHidrometro2() {
		return hidrometro2;
	}

	public void setHidrometro2(String hidrometro2) {
		this.hidrometro2 = hidrometro2;
	}

	public String getSolicitanteNome() {
		return solicitanteNome;
	}

	public void setSolicitanteNome(String solicitanteNome) {
		this.solicitanteNome = solicitanteNome;
	}

	public String getSolicitantePhone() {
		return solicitantePhone;
	}

	public void setSolicitantePhone(String solicitantePhone) {
		this.solicitantePhone = solicitantePhone;
	}

	public TipoHidrometro getTipoHidrometro() {
		return tipoHidrometro;
	}

	public void setTipoHidrometro(TipoHidrometro tipoHidrometro) {
		this.tipoHidrometro = tipoHidrometro;
	}

	public OsTipo getOsTipo() {
		return osTipo;
	}

	public void setOsTipo(OsTipo osTipo) {
		this.osTipo = osTipo;
	}

	/**
	 * Declared as Boolean but never returns null here: a null field is set to false first and
	 * stays non-null afterwards.
	 */
	public Boolean isHidrometroComKit() {
		if (hidrometroComKit == null) {
			hidrometroComKit = false;
		}
		return hidrometroComKit;
	}

	public void setHidrometroComKit(Boolean hidrometroComKit) {
		// null becomes false, so the field is non-null after any call to this setter.
		this.hidrometroComKit = hidrometroComKit == null ? false : hidrometroComKit;
	}

	public Boolean isHidrometroUsuario() {
		if (hidrometroUsuario == null) {
			hidrometroUsuario = false;
		}
		return hidrometroUsuario;
	}

	public void setHidrometroUsuario(Boolean hidrometroUsuario) {
		this.hidrometroUsuario = hidrometroUsuario == null ? false : hidrometroUsuario;
	}

	public Boolean isRamalNovo() {
		if (ramalNovo == null) {
			ramalNovo = false;
		}
		return ramalNovo;
	}

	public void setRamalNovo(Boolean ramalNovo) {
		this.ramalNovo = ramalNovo == null ? false : ramalNovo;
	}

	public Boolean isSeparacao() {
		if (separacao == null) {
			separacao = false;
		}
		return separacao;
	}

	public void setSeparacao(Boolean separacao) {
		this.separacao = separacao == null ? false : separacao;
	}

	public Date getDataEmissaoLigacao() {
		return dataEmissaoLigacao;
	}

	public void setDataEmissaoLigacao(Date dataEmissaoLigacao) {
		this.dataEmissaoLigacao = dataEmissaoLigacao;
	}

	public void setTipoOrdem(int tipoOrdem) {
		this.tipoOrdem = tipoOrdem;
	}

	public int getTipoOrdem() {
		return tipoOrdem;
	}

	@Override
	public String toString() {
		// Returns null while osCliente is unset, as on a newly constructed order.
		return osCliente;
	}
}
