/*
 * Holds the relative REST paths the sync classes pass as resource names to the server; other
 * classes in this package append query strings or operations to these paths. Each value is a
 * compile-time constant, so the Java compiler copies it into every class that uses it, and a
 * change takes effect only in classes compiled again. The obra paths are all built by prefixing
 * OBRA, so changing OBRA moves every nested obra route with it.
 */
package br.com.allavio.oscontrol.rest;

public class Resources {

	/**
	 * TokenRest appends a query to this path that always starts with "?" and gives each pair a
	 * leading "&", for example "token/?&objectName=X&objectId=5".
	 */
	public static final String TOKEN                                 = "token/";	
	/**
	 * ServicoValorPagarSincronizer.getTimestamp reads this path and stores the body, with quotes
	 * and outer spaces removed, under the "KEY_SERVICOS_TOTAL_PAGAR" configuration key.
	 */
	public static final String TIMESTAMP                             = "timestamp/";	
	
	public static final String EXECUTORES                            = "executores/";
	public static final String UNIDADES                              = "unidades/";
	public static final String PAVIMENTACOES                         = "pavimentacoes/";
	public static final String ZONAS                                 = "zonas/";
	public static final String EQUIPES                               = "equipes/";
	/**
	 * TurnoSincronizer pages this path with "?page_size=100&page=N" appended directly after the
	 * slash.
	 */
	public static final String TURNOS                                = "turno/";	
	public static final String RUAS                                  = "ruas/";
	public static final String BAIRROS                               = "bairros/";	
	public static final String CLIENTES                              = "clientes/";
	public static final String CONTRATOS                             = "contratos/";
	public static final String MANUTENCOES                           = "menutencoes/";	
	public static final String MANUTENCAO_ITEMS                      = "menutencao-itens/";
	public static final String EQUIPAMENTOS                          = "equipamentos/";	
	public static final String GROUP                                 = "group/";
	public static final String OCORRENCIA                            = "ocorrencias/";
	public static final String USERS                                 = "users/";
	public static final String USERS_MOTORISTAS                      = "motoristas/";
	public static final String POSTOS                                = "postos/";
	public static final String CONTROLE_ABASTECIMENTO                = "controle-abastecimento/";
	public static final String CONTROLE_MANUTENCAO                   = "controle-manutencao/";
	public static final String CONTROLE_MANUTENCAO_ALERTA            = "controle-manutencao-alerta/";
	public static final String PRODUTOS_MANUTENCAO                   = "produtos-manutencao/";
	public static final String EQUIPAMENTOS_HORAS                    = "horas-equipamentos/";
	public static final String EQUIPAMENTOS_MANUTENCOES              = "equipamentos-manutencoes/";
	public static final String NOTIFICATION                          = "notifications/";
	
	public static final String CONTROLE_HORAS                        = "controle-horas/";
	
	public static final String ORDEM_SERVICO                         = "ordem-servico/";
	/**
	 * Built from ORDEM_SERVICO, so the value is "ordem-servico/imagens" and ends without a slash,
	 * unlike most entries here.
	 */
	public static final String ORDEM_SERVICO_IMAGENS                 = ORDEM_SERVICO + "imagens";
	
	public static final String ORDEM_RECURSOS                        = "ordem-servico-recursos/";
	public static final String ITEM_REMOVIDO                         = "item-removido/";
	
	public static final String OBRA                                  = "obra/";
	/**
	 * Every OBRA_ path below is OBRA plus a sub-path, such as "obra/turno/" here.
	 */
	public static final String OBRA_TURNO                            = OBRA + "turno/";
	public static final String OBRA_CHANGE_STATUS_PROCESSAMENTO      = OBRA + "change-status-processamento/";
	public static final String OBRA_LIMPEZA_RECEBIDA                 = OBRA + "limpeza/recebida/";	
	
	/**
	 * The diary-day routes pair a create path with a remove path for each child kind, all under
	 * "obra/dia/".
	 */
	public static final String OBRA_DIARIO_DIA                       = OBRA + "dia/";
	public static final String OBRA_DIARIO_DIA_CREATE                = OBRA + "dia/create/";
	public static final String OBRA_DIARIO_DIA_DELETE                = OBRA + "dia/remove/";
	public static final String OBRA_DIARIO_DIA_COMPONENTES           = OBRA + "dia/componentes/";
	
	public static final String OBRA_DIARIO_DIA_MATERIAL_CREATE       = OBRA + "dia/material/create/";
	public static final String OBRA_DIARIO_DIA_MATERIAL_DELETE       = OBRA + "dia/material/remove/";
	public static final String OBRA_DIARIO_DIA_OBSERVACAO_CREATE     = OBRA + "dia/observacao/create/";
	public static final String OBRA_DIARIO_DIA_OBSERVACAO_DELETE     = OBRA + "dia/observacao/remove/";
	public static final String OBRA_DIARIO_DIA_SERVICO_CREATE        = OBRA + "dia/servico/create/";
	public static final String OBRA_DIARIO_DIA_SERVICO_DELETE        = OBRA + "dia/servico/remove/";
	public static final String OBRA_DIARIO_DIA_FUNCIONARIO_CREATE    = OBRA + "dia/funcionario/create/";
	public static final String OBRA_DIARIO_DIA_FUNCIONARIO_DELETE    = OBRA + "dia/funcionario/remove/";
	public static final String OBRA_DIARIO_DIA_EQUIPAMENTO_CREATE    = OBRA + "dia/equipamento/create/";
	public static final String OBRA_DIARIO_DIA_EQUIPAMENTO_DELETE    = OBRA + "dia/equipamento/remove/";
	public static final String OBRA_DIARIO_DIA_CARGA_CREATE          = OBRA + "dia/carga/create/";
	public static final String OBRA_DIARIO_DIA_CARGA_DELETE          = OBRA + "dia/carga/remove/";
	public static final String OBRA_DIARIO_DIA_FOTO_CREATE           = OBRA + "dia/foto/create/";
	public static final String OBRA_DIARIO_DIA_FOTO_DELETE           = OBRA + "dia/foto/remove/";	
	
	/**
	 * Reminder routes sit directly under "obra/", not under "obra/dia/".
	 */
	public static final String OBRA_DIARIO_LEMBRETES                 = OBRA + "lembrete/";
	public static final String OBRA_DIARIO_LEMBRETE_CREATE           = OBRA + "lembrete/create/";
	public static final String OBRA_DIARIO_LEMBRETE_DELETE           = OBRA + "lembrete/remove/";
	
	/**
	 * ServicoValorPagarSincronizer passes this as the resource and adds its query string
	 * separately through setOperation.
	 */
	public static final String SERVICOS_TOTAL_PAGAR                  = "servicos-total-pagar/"; 

}
