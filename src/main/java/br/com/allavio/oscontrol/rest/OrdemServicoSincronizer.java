/*
 * Synchronizes service orders between the local database and the REST server in both directions.
 * post uploads every order with sync status NONE, replaces the local row with the server's
 * returned copy, and then may upload its photos. get downloads orders page by page, relinks their
 * references to local entities, drops cancelled or reassigned ones, and replaces any local copy.
 * getTimestamp stores the server's timestamp under KEY_OS_LASTUPDATE, and get sends that stored
 * value as lastUpdate. syncImages resends photos for orders that are already synchronized and
 * still flagged imageUpdated.
 */
package br.com.allavio.oscontrol.rest;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import br.com.allavio.api.droidutil.logs.AppLogger;
import br.com.allavio.api.droidutil.rest.WsEntityConverter;
import br.com.allavio.api.droidutil.rest.WsExecutor;
import br.com.allavio.api.json.JSON;
import br.com.allavio.api.json.JSONObject;
import br.com.allavio.api.security.key.Base64;
import br.com.allavio.api.utils.AllaVioUtil;
import br.com.allavio.oscontrol.OrdemServicoActivity;
import br.com.allavio.oscontrol.model.Bairro;
import br.com.allavio.oscontrol.model.Cliente;
import br.com.allavio.oscontrol.model.Configuration;
import br.com.allavio.oscontrol.model.Contrato;
import br.com.allavio.oscontrol.model.DeslocamentoOrdemServico;
import br.com.allavio.oscontrol.model.Equipamento;
import br.com.allavio.oscontrol.model.Equipe;
import br.com.allavio.oscontrol.model.Ocorrencia;
import br.com.allavio.oscontrol.model.OcorrenciaOrdemServico;
import br.com.allavio.oscontrol.model.OrdemServico;
import br.com.allavio.oscontrol.model.OrdemServicoProduto;
import br.com.allavio.oscontrol.model.Pavimentacao;
import br.com.allavio.oscontrol.model.PavimentacaoOrdemServico;
import br.com.allavio.oscontrol.model.Produto;
import br.com.allavio.oscontrol.model.Rua;
import br.com.allavio.oscontrol.model.User;
import br.com.allavio.oscontrol.model.enums.OsTipo;
import br.com.allavio.oscontrol.repositories.BairroRepository;
import br.com.allavio.oscontrol.repositories.ClienteRepository;
import br.com.allavio.oscontrol.repositories.ConfigurationRepository;
import br.com.allavio.oscontrol.repositories.ContratoRepository;
import br.com.allavio.oscontrol.repositories.EquipamentoRepository;
import br.com.allavio.oscontrol.repositories.EquipeRepository;
import br.com.allavio.oscontrol.repositories.OcorrenciaRepository;
import br.com.allavio.oscontrol.repositories.OrdemServicoRepository;
import br.com.allavio.oscontrol.repositories.PavimentacaoRepository;
import br.com.allavio.oscontrol.repositories.ProdutoRepository;
import br.com.allavio.oscontrol.repositories.RuaRepository;
import br.com.allavio.oscontrol.repositories.UserRepository;
import br.com.allavio.oscontrol.services.AuthService;
import br.com.allavio.veloster.orm.TransactionalOperation;
import br.com.allavio.veloster.orm.Veloster;
import br.com.allavio.veloster.tools.VelosterRepository;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * One instance holds the repositories and a lookup cache that lives as long as the instance, so
 * results found by get are reused by later calls on the same object.
 */
public class OrdemServicoSincronizer {

    private OrdemServicoRepository ordemServicoRepository;
    private BairroRepository bairroRepository;
    private ClienteRepository clienteRepository;
    private ContratoRepository contratoRepository;
    private EquipeRepository equipeRepository;
    private OcorrenciaRepository ocorrenciaRepository;
    private PavimentacaoRepository pavimentacaoRepository;
    private RuaRepository ruaRepository;
    private ProdutoRepository produtoRepository;
    private ConfigurationRepository configurationRepository;
    private UserRepository userRepository;
    private EquipamentoRepository equipamentoRepository;
    /**
     * Maps keys such as "produto_12" or "equipe_5" to the local entity with that server id.
     * Nothing in the shown code clears it. A null lookup result is stored too: containsKey is then
     * true, so that id keeps resolving to null until a new instance is created.
     */
    private Map<String, Object> cache = new HashMap<String, Object>();
    /**
     * Source of the logged-in team, which get uses to discard orders whose latest occurrence
     * belongs to another team.
     */
    private AuthService authService = new AuthService();
    /**
     * Turns a single order into the JSON body of the POST and parses the server's answer back into
     * an OrdemServico.
     */
    private WsEntityConverter<OrdemServico> converter = new WsEntityConverter<OrdemServico>() {
        private JSON<OrdemServico> json = new JSON(OrdemServico.class);

        @Override
        public String toEntity(OrdemServico object) {
            return json.toJSON(object).toString();
        }

        @Override
        public OrdemServico toObject(String data) {
            return json.fromJSON(data);
        }

    };
    /**
     * Parses the array answer of a page request. toObject reads resourceRest, which init assigns
     * after the field initializers run; this works because the converter is only called later,
     * during a request.
     */
    private WsEntityConverter<List<OrdemServico>> converterList = new WsEntityConverter<List<OrdemServico>>() {
        private JSON<OrdemServico> json = new JSON(OrdemServico.class);

        @Override
        public String toEntity(List<OrdemServico> object) {
            return json.toJSONArray(object).toString();
        }

        @Override
        public List<OrdemServico> toObject(String data) {
            return resourceRest.doJsonArray(data, json);
        }

    };

    private Context context;
    private GenericResourceRest resourceRest;

    /**
     * init runs here, so every repository and resourceRest is ready before any public method is
     * called. The context is reused for each WsExecutor and for the image directory.
     */
    public OrdemServicoSincronizer(Context context) {
        this.context = context;
        init();
    }

    /**
     * Each repository is a dynamic finder bound to its entity class. GenericResourceRest supplies
     * the server URL and the basic-authentication header for every request.
     */
    private void init() {
        ordemServicoRepository = VelosterRepository.getDynamicFinder(OrdemServicoRepository.class, OrdemServico.class);
        bairroRepository = VelosterRepository.getDynamicFinder(BairroRepository.class, Bairro.class);
        clienteRepository = VelosterRepository.getDynamicFinder(ClienteRepository.class, Cliente.class);
        contratoRepository = VelosterRepository.getDynamicFinder(ContratoRepository.class, Contrato.class);
        equipeRepository = VelosterRepository.getDynamicFinder(EquipeRepository.class, Equipe.class);
        ocorrenciaRepository = VelosterRepository.getDynamicFinder(OcorrenciaRepository.class, Ocorrencia.class);
        pavimentacaoRepository = VelosterRepository.getDynamicFinder(PavimentacaoRepository.class, Pavimentacao.class);
        ruaRepository = VelosterRepository.getDynamicFinder(RuaRepository.class, Rua.class);
        produtoRepository = VelosterRepository.getDynamicFinder(ProdutoRepository.class, Produto.class);
        configurationRepository = VelosterRepository.getDynamicFinder(ConfigurationRepository.class, Configuration.class);
        userRepository = VelosterRepository.getDynamicFinder(UserRepository.class, User.class);
        equipamentoRepository = VelosterRepository.getDynamicFinder(EquipamentoRepository.class, Equipamento.class);
        resourceRest = new GenericResourceRest(context);
    }

    /**
     * With resolverConflito true, every pending order is sent with tipoOrdem 3. Otherwise the
     * OsTipo is mapped to 1, 2 or 4, and any other type keeps whatever tipoOrdem it already had.
     * An exception on one order stops the loop, so the orders after it stay pending.
     */
    public void post(boolean resolverConflito) throws IOException {
        // Images are sent when this setting is missing, empty, or "true" in any letter case, since
        // Boolean.valueOf ignores case. Any other value skips them.
        Configuration enviarImagens = configurationRepository.findByKey("ENVIAR_FOTOS");
        List<OrdemServico> list = ordemServicoRepository.findAllBySyncStatus(SyncStatus.NONE);
        for (OrdemServico os : list) {
            if (resolverConflito) {
                os.setTipoOrdem(3);
            } else {
                if (os.getOsTipo() == OsTipo.MANUTENCAO_HIDRAULICA) {
                    os.setTipoOrdem(1);
                } else if (os.getOsTipo() == OsTipo.LIGACAO_AGUA) {
                    os.setTipoOrdem(2);
                } else if (os.getOsTipo() == OsTipo.LIGACAO_ESGOTO) {
                    os.setTipoOrdem(4);
                }
            }
            // Counts failed POST attempts. The check conta++ > 2 lets failures run while conta is
            // 0, 1 and 2, then throws on the fourth failure, so there are at most four tries per
            // order.
            int conta = 0;
            while (true) {
                    // A fresh executor is built for each attempt, so a retry resends the same
                    // order object from scratch.
                    WsExecutor<OrdemServico> executor = new WsExecutor<OrdemServico>(context, 20000);
                    executor.setBaseUrl(resourceRest.getServerUrl())
                            .setResource("ordem-servico/")
                            .setConverter(converter)
                            .setObjectEntity(os)
                            .setBasicAuthentication(resourceRest.createBasicAuthentication())
                            .setTestConnection(true);
                    OrdemServico salvo = null;
                try {
                    salvo = executor.executePost();
                } catch (Exception e) {
                    AppLogger.error(getClass(), e);
                    if (conta++ > 2) {
                        throw new RuntimeException(e.getMessage(), e);
                    } else {
                        continue;
                    }
                }

                // The local row is deleted and replaced by the server's copy, which carries the
                // server id. From here the server copy, salvo, is the one persisted.
                deleteOs(os);

                // Photo names and the SMS flag are kept on the device. They are copied from the
                // uploaded order so the replacement keeps them.
                salvo.setImagens(os.getImagens());
                salvo.setSmsEnviado(os.isSmsEnviado());
                // Child rows get a null id so persist inserts them as new rows. Their references
                // are swapped for the local entities with the same server id, and each is pointed
                // back at salvo.
                for (OrdemServicoProduto info : salvo.getProdutos()) {
                    info.setId(null);
                    info.setProduto(produtoRepository.findByServerId(info.getProduto().getServerId()));
                    info.setOrdemServico(salvo);
                }

                for (OcorrenciaOrdemServico info : salvo.getOcorrencias()) {
                    info.setId(null);
                    info.setOcorrencia(ocorrenciaRepository.findByServerId(info.getOcorrencia().getServerId()));
                    info.setEquipe(equipeRepository.findByServerId(info.getEquipe().getServerId()));
                    info.setOrdemServico(salvo);
                }

                for (PavimentacaoOrdemServico info : salvo.getPavimentacoes()) {
                    info.setId(null);
                    info.setPavimentacao(pavimentacaoRepository.findByServerId(info.getPavimentacao().getServerId()));
                    // The paving executor is optional; only a non-null one is looked up.
                    if (info.getExecutorCalceteiro() != null) {
                        info.setExecutorCalceteiro(equipeRepository.findByServerId(info.getExecutorCalceteiro().getServerId()));
                    }
                    info.setOrdemServico(salvo);
                }

                // Team, user and equipment are each optional on a movement and are resolved only
                // when present.
                for (DeslocamentoOrdemServico deslocamento : salvo.getDeslocamentos()) {
                    deslocamento.setId(null);
                    if (deslocamento.getEquipe() != null) {
                        deslocamento.setEquipe(equipeRepository.findByServerId(deslocamento.getEquipe().getServerId()));
                    }
                    if (deslocamento.getUser() != null) {
                        deslocamento.setUser(userRepository.findByServerId(deslocamento.getUser().getServerId()));
                    }
                    if (deslocamento.getEquipamento() != null) {
                        deslocamento.setEquipamento(equipamentoRepository.findByServerId(deslocamento.getEquipamento().getServerId()));
                    }
                    deslocamento.setOrdemServico(salvo);
                }
                // These four references are taken from the local order instead of being resolved
                // from the response.
                salvo.setRua(os.getRua());
                salvo.setBairro(os.getBairro());
                salvo.setCliente(os.getCliente());
                salvo.setContrato(os.getContrato());
                // SINCRONIZADO keeps this order out of the next post, which selects only NONE.
                salvo.setSyncStatus(SyncStatus.SINCRONIZADO);
                ordemServicoRepository.persist(salvo);

                if (enviarImagens == null ||
                        AllaVioUtil.isNullOrEmpty(enviarImagens.getValue()) ||
                        Boolean.valueOf(enviarImagens.getValue()) == true) {
                    // postImages reads the old local order, so photos are sent only if that order
                    // had imageUpdated set.
                    try {
                        postImages(os, salvo.getServerId());
                    } catch (RuntimeException e) {
                        // On an image failure the order goes back to NONE with imageUpdated true,
                        // so a later post uploads it again. The exception is rethrown and ends the
                        // whole post.
                        salvo.setSyncStatus(SyncStatus.NONE);
                        salvo.setImageUpdated(true);
                        ordemServicoRepository.merge(salvo);
                        throw e;
                    }
                } else {
                    // With image sending switched off, the flag is left true so syncImages can
                    // send the photos later.
                    salvo.setImageUpdated(true);
                    ordemServicoRepository.merge(salvo);
                    break;
                }

                // The photos went through, or there were none to send, so the flag is cleared.
                salvo.setImageUpdated(false);
                ordemServicoRepository.merge(salvo);
                break;
            }
        }
    }

    /**
     * Skips orders with no positive server id or not SINCRONIZADO, because postImages needs the
     * server id. An upload failure throws, leaving that order and any after it flagged for the
     * next call.
     */
    public void syncImages() throws IOException {
        List<OrdemServico> osList = ordemServicoRepository.findAllByImageUpdated(true);
        for (OrdemServico os : osList) {
            if (os.getServerId() == null || os.getServerId() <= 0 || !SyncStatus.SINCRONIZADO.equals(os.getSyncStatus())) {
                continue;
            }
            // Unlike post, this path does not read ENVIAR_FOTOS; every eligible flagged order is
            // uploaded.
            postImages(os, os.getServerId());
            os.setImageUpdated(false);
            ordemServicoRepository.merge(os);
        }
    }

    /**
     * Does nothing when there are no image names or the order is not flagged. Each readable photo
     * is re-encoded as JPEG at quality 100, Base64-encoded with the GZIP option, and posted as
     * JSON holding content and photo_name.
     */
    private void postImages(OrdemServico os, long os_serverId) throws IOException {
        if (AllaVioUtil.isNullOrEmpty(os.getImagens()) || !os.isImageUpdated()) return;
        // Image names are stored comma-separated. Empty entries are skipped, and names whose file
        // no longer exists or cannot be decoded are skipped without error.
        String[] imgs = os.getImagens().split(",");
        for (String imageName : imgs) {
            if (AllaVioUtil.isNullOrEmpty(imageName)) continue;
            File imgFile = new File(OrdemServicoActivity.getImageDir(context), imageName);
            // Photos named with this prefix are posted with os_tipo_selecionada=3 added to the
            // query.
            boolean imgPavimentacao = imageName.startsWith("PAVIMENTACAO_");
            if (imgFile.exists()) {
                Bitmap bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath(), null);
                if (bitmap == null) continue;
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                JSONObject imageJson = new JSONObject();
                imageJson.put("content", Base64.encodeBytes(baos.toByteArray(), Base64.GZIP));
                imageJson.put("photo_name", imageName);
                // The bitmap and stream are released before the network loop, so the pixel data is
                // not held in memory during retries.
                bitmap.recycle();
                bitmap = null;
                baos.close();
                baos = null;
                System.gc();
                // Same retry rule as post: at most four tries per image, then a RuntimeException.
                // Photos already sent in this call are not tracked, so a later retry sends them
                // all again.
                int numTentativas = 0;
                while (true) {
                    AppLogger.error(getClass(), "## imgPavimentacao = " + imgPavimentacao + ", photo name=" + imageName);
                    try {
                        WsExecutor<?> executor = new WsExecutor(context, 30000);
                        executor.setBaseUrl(resourceRest.getServerUrl())
                                .setResource("ordem-servico/imagens")
                                .setOperation("?id=" + os_serverId +
                                        (imgPavimentacao ?
                                                "&os_tipo_selecionada=3"
                                                : ""))
                                .setEntity(imageJson.toString())
                                .setBasicAuthentication(resourceRest.createBasicAuthentication())
                                .setTestConnection(true);
                        // The response text is ignored; any call that does not throw counts as
                        // success.
                        executor.executePostAsString();
                        break;
                    } catch (Exception e) {
                        AppLogger.error(getClass(), "ocorreu um erro ao enviar imagem: " + e.getMessage());
                        if (numTentativas++ > 2) {
                            throw new RuntimeException("Ocorreu um erro ao enviar imagens. Tente novamente.");
                        }
                    }
                }
            }
        }
    }

    /**
     * When no timestamp is stored, "0" is sent, and that default is not saved here. Only orders
     * opened since one calendar month before now are asked for, with the date formatted as
     * day/month/four-digit year.
     */
    public void get() throws IOException {
        Configuration cfg = configurationRepository.findByKey("KEY_OS_LASTUPDATE");
        if (cfg == null) {
            cfg = new Configuration("KEY_OS_LASTUPDATE", "0");
        }

        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MONTH, -1);
        String dataAberturaInicio = new SimpleDateFormat("dd/MM/yyyy").format(cal.getTime());
        String timestamp = cfg.getValue();
        // May be null. In that case the team check on the latest occurrence is skipped.
        Equipe equipe = authService.getEquipe();
        // Pages start at 1 with 50 orders each. With 120 matching orders, pages 1 and 2 return 50
        // each and page 3 returns 20, which ends the loop. With exactly 100, a fourth, empty page
        // is fetched first.
        int pagina = 1;

        while (true) {
            WsExecutor<List<OrdemServico>> executor = new WsExecutor<List<OrdemServico>>(context, 10000);
            executor.setBaseUrl(resourceRest.getServerUrl())
                    .setResource("ordem-servico/")
                    .setOperation("?page_size=50&page=" + pagina + "&lastUpdate=" + timestamp +
                            "&dataAbertura=" + dataAberturaInicio)
                    .setConverter(converterList)
                    .setBasicAuthentication(resourceRest.createBasicAuthentication())
                    .setTestConnection(true);

            final List<OrdemServico> list = executor.executeGet();
            for (OrdemServico os : list) {

                // Photos, the SMS flag and the image flag exist only on the device, so they are
                // carried over from the stored copy before it is replaced.
                OrdemServico osExistente = ordemServicoRepository.findByServerId(os.getServerId());
                if (osExistente != null) {
                    os.setImageUpdated(osExistente.isImageUpdated());
                    os.setSmsEnviado(osExistente.isSmsEnviado());
                    os.setImagens(osExistente.getImagens());
                }

                AppLogger.info(getClass(), "### processando ordem produtos size = " + os.getProdutos().size());
                for (OrdemServicoProduto info : os.getProdutos()) {
                    Long serverId = info.getProduto().getServerId();
                    String key = "produto_" + serverId;
                    // Each reference below follows the same pattern: look up the key in the cache,
                    // and on a miss ask the repository once by server id, even if the result is
                    // null.
                    if (!cache.containsKey(key)) {
                        cache.put(key, produtoRepository.findByServerId(serverId));
                    }
                    info.setProduto((Produto) cache.get(key));
                    info.setOrdemServico(os);
                }

                // Every occurrence is expected to carry both a team and an occurrence type, since
                // their server ids are read without a null check.
                for (OcorrenciaOrdemServico info : os.getOcorrencias()) {
                    Long serverId = info.getEquipe().getServerId();
                    String key = "equipe_" + serverId;
                    if (!cache.containsKey(key)) {
                        cache.put(key, equipeRepository.findByServerId(serverId));
                    }
                    info.setEquipe((Equipe) cache.get(key));
                    serverId = info.getOcorrencia().getServerId();
                    key = "ocorrencia_" + serverId;
                    if (!cache.containsKey(key)) {
                        cache.put(key, ocorrenciaRepository.findByServerId(serverId));
                    }
                    info.setOcorrencia((Ocorrencia) cache.get(key));
                    info.setOrdemServico(os);
                }

                for (PavimentacaoOrdemServico info : os.getPavimentacoes()) {
                    Long serverId = info.getPavimentacao().getServerId();
                    String key = "pavimentacao_" + serverId;
                    if (!cache.containsKey(key)) {
                        cache.put(key, pavimentacaoRepository.findByServerId(serverId));
                    }
                    info.setPavimentacao((Pavimentacao) cache.get(key));
                    if (info.getExecutorCalceteiro() != null) {
                        AppLogger.info(getClass(), "## ExecutorCalceteiro id " + info.getExecutorCalceteiro().getServerId());
                        serverId = info.getExecutorCalceteiro().getServerId();
                        key = "equipe_" + serverId;
                        if (!cache.containsKey(key)) {
                            cache.put(key, equipeRepository.findByServerId(serverId));
                        }
                        info.setExecutorCalceteiro((Equipe) cache.get(key));
                    }

                    info.setOrdemServico(os);
                }

                for (DeslocamentoOrdemServico info : os.getDeslocamentos()) {
                    if (info.getEquipe() != null) {
                        Long serverId = info.getEquipe().getServerId();
                        String key = "equipe_" + serverId;
                        if (!cache.containsKey(key)) {
                            cache.put(key, equipeRepository.findByServerId(serverId));
                        }
                        info.setEquipe((Equipe) cache.get(key));
                    }

                    if (info.getUser() != null) {
                        Long serverId = info.getUser().getServerId();
                        String key = "user_" + serverId;
                        if (!cache.containsKey(key)) {
                            cache.put(key, userRepository.findByServerId(serverId));
                        }
                        info.setUser((User) cache.get(key));
                    }

                    if (info.getEquipamento() != null) {
                        Long serverId = info.getEquipamento().getServerId();
                        String key = "equipamento_" + serverId;
                        if (!cache.containsKey(key)) {
                            cache.put(key, equipamentoRepository.findByServerId(serverId));
                        }
                        info.setEquipamento((Equipamento) cache.get(key));
                    }

                    info.setOrdemServico(os);
                }

                // Street, district, client and contract are required on every downloaded order;
                // each is read without a null check.
                Long serverId = os.getRua().getServerId();
                String key = "rua_" + serverId;
                if (!cache.containsKey(key)) {
                    cache.put(key, ruaRepository.findByServerId(serverId));
                }
                os.setRua((Rua) cache.get(key));

                serverId = os.getBairro().getServerId();
                key = "bairro_" + serverId;
                if (!cache.containsKey(key)) {
                    cache.put(key, bairroRepository.findByServerId(serverId));
                }
                os.setBairro((Bairro) cache.get(key));

                serverId = os.getCliente().getServerId();
                key = "cliente_" + serverId;
                if (!cache.containsKey(key)) {
                    cache.put(key, clienteRepository.findByServerId(serverId));
                }
                os.setCliente((Cliente) cache.get(key));

                serverId = os.getContrato().getServerId();
                key = "contrato_" + serverId;
                if (!cache.containsKey(key)) {
                    cache.put(key, contratoRepository.findByServerId(serverId));
                }
                os.setContrato((Contrato) cache.get(key));

                os.setSyncStatus(SyncStatus.SINCRONIZADO);

                // The TreeMap orders occurrences by dataHora, so its last key is the most recent
                // one. Two occurrences with the same dataHora keep only the one seen later.
                // Descriptions are upper-cased so the cancel test ignores case.
                Map<Date, OcorrenciaOrdemServico> ordenadoPorData = new TreeMap<Date, OcorrenciaOrdemServico>();
                Set<String> ocorrencias = new HashSet<String>();
                for (OcorrenciaOrdemServico oo : os.getOcorrencias()) {
                    ocorrencias.add(oo.getOcorrencia().getDescricao().toUpperCase());
                    ordenadoPorData.put(oo.getDataHora(), oo);
                }
                // Applies only when there are at least two distinct times and a known team. If the
                // latest occurrence's team id differs from the logged-in team, the local copy is
                // removed and the order is not stored.
                if (ordenadoPorData.size() > 1 && equipe != null) {
                    OcorrenciaOrdemServico ocorrencia = ordenadoPorData.get(ordenadoPorData.keySet().toArray()[ordenadoPorData.keySet().size() - 1]);
                    if (ocorrencia.getEquipe().getId() != equipe.getId()) {
                        if (osExistente != null) {
                            this.deleteOs(osExistente);
                        }
                        continue;
                    }
                }
                // An order whose occurrences all share the single description CANCELADA or
                // CANCELADO is removed and not stored. An order with no occurrences has an empty
                // set and is kept.
                if (ocorrencias.size() == 1 && ("CANCELADA".equals(ocorrencias.iterator().next()) ||
                        "CANCELADO".equals(ocorrencias.iterator().next()))) {
                    if (osExistente != null) {
                        this.deleteOs(osExistente);
                    }
                    continue;
                }

                // The old row is deleted before the new one is persisted, so the server id is
                // never stored twice.
                if (osExistente != null) {
                    this.deleteOs(osExistente);
                }

                Log.i("OS", "OS = " + os.getServerId());
                try {
                    // A save error aborts the whole get. Orders already saved from earlier pages,
                    // or earlier in this page, stay in the database.
                    ordemServicoRepository.persist(os);
                } catch (Exception e) {
                    throw new RuntimeException("Erro ao salvar O.S " + os.getOsCliente() + ", ID = " + os.getId() + ". Error: " + e.getMessage());
                }

            }

            if (list.size() < 50) {
                break;
            }

            pagina++;
        }

    }

    /**
     * Runs the delete in its own transaction through the Veloster instance behind the order
     * repository. post and get both use it to replace rows.
     */
    public void deleteOs(final OrdemServico os) {
        final Veloster veloster = ordemServicoRepository.getVeloster();
        veloster.runTrans(new TransactionalOperation() {
            @Override
            public void execute() {
                veloster.delete(os);
            }
        });
    }

    /**
     * Asks the server for its current timestamp and stores it as the value get will send as
     * lastUpdate. It does not call get itself.
     */
    public void getTimestamp() throws IOException {
        Configuration cfg = configurationRepository.findByKey("KEY_OS_LASTUPDATE");
        if (cfg == null) {
            cfg = new Configuration("KEY_OS_LASTUPDATE", "0");
        }
        WsExecutor<?> executor = new WsExecutor<String>(context, 5000);
        executor.setBaseUrl(resourceRest.getServerUrl())
                .setResource("timestamp/")
                .setBasicAuthentication(resourceRest.createBasicAuthentication())
                .setTestConnection(true);
        // The raw answer may be quoted JSON text, so whitespace and double quotes are stripped.
        // For example, "\"12345\"" is stored as 12345.
        cfg.setValue(executor.executeGetAsString().trim().replace("\"", ""));
        // A setting loaded from the database is merged, while the "0" default created above is
        // inserted the first time.
        if (cfg.isPersisted()) {
            configurationRepository.merge(cfg);
        } else {
            configurationRepository.persist(cfg);
        }
    }
}
