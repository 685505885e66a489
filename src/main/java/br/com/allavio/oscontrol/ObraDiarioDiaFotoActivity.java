/*
 * Lets the user attach photos to a day of a work's daily log, picked from the gallery or delivered
 * by CameraActivity. Each photo is decoded to a reduced bitmap, shown as a tappable thumbnail and
 * kept in memory under a generated file name until save. On confirmed save, each bitmap is written
 * as a JPEG to external storage and persisted as its own ObraDiarioDiaFoto record. The
 * ObraFotoTipo intent extra decides which help panel is shown, which work statuses change after
 * saving and whether the screen finishes right away or first runs a components sync.
 */
package br.com.allavio.oscontrol;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import br.com.allavio.api.cmd.ObjectWrapper;
import br.com.allavio.api.droidutil.dialog.Dialog;
import br.com.allavio.api.droidutil.dialog.DialogResult;
import br.com.allavio.api.droidutil.dialog.OnRespostEvent;
import br.com.allavio.api.droidutil.dialog.RespostaListener;
import br.com.allavio.api.droidutil.ioc.ContentView;
import br.com.allavio.api.droidutil.ioc.Inject;
import br.com.allavio.api.droidutil.ioc.InjectView;
import br.com.allavio.api.droidutil.logs.AppLogger;
import br.com.allavio.api.droidutil.tools.SdCardTools;
import br.com.allavio.oscontrol.adapters.AdapterFactory;
import br.com.allavio.oscontrol.loaders.ObraDiarioDiaComponentesLoader;
import br.com.allavio.oscontrol.loaders.ObraDiarioDiaLoader;
import br.com.allavio.oscontrol.model.ItemRemovido;
import br.com.allavio.oscontrol.model.ObraDiarioDia;
import br.com.allavio.oscontrol.model.ObraDiarioDiaFoto;
import br.com.allavio.oscontrol.model.User;
import br.com.allavio.oscontrol.model.enums.ObraFotoTipo;
import br.com.allavio.oscontrol.model.enums.ObraStatusLimpeza;
import br.com.allavio.oscontrol.model.enums.ObraStatusProcessamento;
import br.com.allavio.oscontrol.model.enums.ObraTipo;
import br.com.allavio.oscontrol.repositories.ObraDiarioDiaFotoRepository;
import br.com.allavio.oscontrol.rest.SyncStatus;
import br.com.allavio.oscontrol.util.Command;
import br.com.allavio.oscontrol.util.Delegate;
import br.com.allavio.veloster.tools.VelosterRepository;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

@ContentView(R.layout.activity_obra_diario_dia_foto)
public class ObraDiarioDiaFotoActivity extends AbstractObraComponenteActivity<ObraDiarioDiaFoto, ObraDiarioDiaFotoRepository>
        implements CameraActivity.PhotoTaked {

    /**
     * Request codes that onActivityResult uses to tell the results apart; only PICK_FROM_FILE is
     * passed to startActivityForResult in this class.
     */
    static int PICK_FROM_CAMERA = 10;
    static int PICK_FROM_FILE = 11;

    @InjectView(R.id.spObraDiarioDia)
    private Spinner spObraDiarioDia;

    @InjectView(R.id.layoutPhotos)
    private LinearLayout layoutPhotos;

    @InjectView(R.id.layoutObraFotoInicioHelp)
    private LinearLayout layoutObraFotoInicioHelp;

    @InjectView(R.id.layoutObraFotoFimHelp)
    private LinearLayout layoutObraFotoFimHelp;

    @InjectView(R.id.layoutObraFotoLimpezaHelp)
    private LinearLayout layoutObraFotoLimpezaHelp;

    @InjectView(R.id.layoutDiario)
    private LinearLayout layoutDiario;

    @Inject
    private Context context;

    @Inject
    private AdapterFactory adapterFactory;

    private ObraDiarioDiaFotoRepository obraDiarioDiaFotoRepository;
    private Uri imageCaptureUri;
    /**
     * Pending photos keyed by their generated "<uuid without hyphens>.jpeg" name, which is also
     * the thumbnail's tag and the file name on disk; being a HashMap, save order is not the order
     * the photos were added.
     */
    private Map<String, Bitmap> photos = new HashMap<String, Bitmap>();
    /**
     * Read from the "ObraFotoTipo" intent extra in onCreate; valueOf throws if the extra holds a
     * name the enum doesn't have.
     */
    private ObraFotoTipo fotoTipo;

    public ObraDiarioDiaFotoActivity() {
        super("OBRA_DIARIO_DIA_FOTO_KEY");
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        initImmediate();

        // Assigned before anything below can reach getEntityRepository, which just returns this
        // field.
        obraDiarioDiaFotoRepository = VelosterRepository.getDynamicFinder(ObraDiarioDiaFotoRepository.class, ObraDiarioDiaFoto.class);

        loadBundle();

        // A persisted entity means an existing photo is being edited, so the title and the later
        // loadFields call depend on this check.
        if(getEntity().isPersisted()){
            setTitle("Editar foto");
        }
        else{
            setTitle("Adicionar foto");
        }

        // Must run before loadFields, which looks up the selection in this spinner's adapter;
        // called from onCreate on the UI thread, runOnUiThread runs the adapter setup immediately.
        spinnersInit();

        initLater();

        if(getEntity().isPersisted()){
            loadFields();
        }

        // Registers this activity as CameraActivity's static listener, so a photo taken there
        // comes back through done() instead of onActivityResult.
        CameraActivity.setPhotoTakedListener(this);
        fotoTipo = ObraFotoTipo.valueOf(getIntent().getExtras().getString("ObraFotoTipo"));

        // NORMAL keeps the day section and hides all three help panels; each other type hides the
        // day section and the two help panels that aren't its own.
        switch (fotoTipo) {

            case ABERTURA: {
                layoutDiario.setVisibility(View.GONE);
                layoutObraFotoFimHelp.setVisibility(View.GONE);
                layoutObraFotoLimpezaHelp.setVisibility(View.GONE);
                break;
            }

            case FECHAMENTO: {
                layoutDiario.setVisibility(View.GONE);
                layoutObraFotoInicioHelp.setVisibility(View.GONE);
                layoutObraFotoLimpezaHelp.setVisibility(View.GONE);
                break;
            }

            case LIMPEZA: {
                layoutDiario.setVisibility(View.GONE);
                layoutObraFotoFimHelp.setVisibility(View.GONE);
                layoutObraFotoInicioHelp.setVisibility(View.GONE);
                break;
            }

            case NORMAL: {
                layoutObraFotoInicioHelp.setVisibility(View.GONE);
                layoutObraFotoFimHelp.setVisibility(View.GONE);
                layoutObraFotoLimpezaHelp.setVisibility(View.GONE);
                break;
            }
        }

        // A repavimentação work with no loaded days fetches them from the server, because
        // onPhotoSave takes the first day of that list for this kind of work.
        if(obra.isRepevimentacao() && diarioDias.isEmpty()){
            syncObraDiarioDia();
        }
    }

    /* used by include listener */
    @SuppressWarnings("UnusedDeclaration")
    public void onPhotoPickLocal(View view) {
        // Opens a chooser for any image content; the result arrives in onActivityResult under
        // PICK_FROM_FILE.
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Complete a operação usando"), PICK_FROM_FILE);
    }

    /* used by include listener */
    @SuppressWarnings("UnusedDeclaration")
    public void onPhotoTake(View view) {
        // Started without a request code; the taken bitmap arrives through the done() callback
        // registered in onCreate.
        Intent intent = new Intent(context, CameraActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        ObraDiarioDiaFoto entity = getEntity();
        // Final holders let the anonymous Command write the path and the decoded bitmap, which are
        // read back after the command returns.
        final StringBuilder path = new StringBuilder();
        final ObjectWrapper imagem = new ObjectWrapper();

        try {
            if (requestCode == PICK_FROM_FILE) {

                // A cancelled picker gives no data or no URI; a toast is shown and nothing is
                // added.
                if (data == null || data.getData() == null) {
                    Dialog.showLongToast(context, "Nenhuma imagem selecionada");
                    return;
                }

                imageCaptureUri = data.getData();
                // The content URI is turned into a file path through the MediaStore DATA column,
                // and that path is stored on the entity as its image path.
                File currentFile = new File(getRealPathFromURI(imageCaptureUri));

                path.append(currentFile.getAbsolutePath());
                entity.setImagemPath(path.toString());
                // imagem.value is read right after Delegate.execute returns, so the bitmap is
                // shown only if the command has set it by then.
                Delegate.execute(context, new Command() {
                    @Override
                    public void run() throws Exception {
                        imagem.value = createBitmap(path.toString());
                    }
                });
            } else if (requestCode == PICK_FROM_CAMERA) {
                if (imageCaptureUri != null && imageCaptureUri.getPath() != null) {
                    Delegate.execute(context, new Command() {
                        @Override
                        public void run() throws Exception {
                            path.append(imageCaptureUri.getPath());

                            // Decodes the whole file at a fixed subsample of 6 per side in 2-byte
                            // ARGB_4444 pixels; e.g. a 3000x4000 picture asks for roughly 500x666.
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inPreferredConfig = Bitmap.Config.ARGB_4444;
                            options.inJustDecodeBounds = false;
                            options.inSampleSize = 6;

                            imagem.value = BitmapFactory.decodeFile(path.toString(), options);
                        }
                    });
                }
            }

            // A decode that yields null, such as an unreadable file, adds no thumbnail and shows
            // no message.
            if (imagem.value != null) {
                addImageView((Bitmap) imagem.value);
            }
        } catch (Exception ex) {
            // Any failure in either branch is handed to Delegate and then reported with a hint to
            // load the image from the gallery instead.
            Delegate.processException(context, ex);
            Dialog.showError(context,"Houve um erro ao tentar carregar a foto selecionada. Tente carregar da Galeria de imagens");
        }
    }

    /**
     * Two-pass decode: the first pass reads only the dimensions into options without allocating
     * pixels, then the sample size is chosen for a 500x500 target and the second pass decodes the
     * pixels.
     */
    Bitmap createBitmap(String path) {
        final int reqWidth = 500;
        final int reqHeight = 500;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        options.inJustDecodeBounds = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_4444;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Returns the largest power of two that keeps both half-dimensions, divided by it, at or above
     * the request. Example: 4000x3000 with 500x500 gives halves 2000 and 1500; at 1 and 2 both
     * halves still pass, at 4 the height half gives 375, which fails, so the result is 4 and the
     * bitmap is 1000x750. A 600x400 image gives 1. Failed bounds (outWidth and outHeight not above
     * the request) also give 1.
     */
    int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) >= reqHeight
                    && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    private void addImageView(Bitmap bmp) {

        // Each added photo overwrites the entity's description with its own name, so the
        // description holds the latest name.
        String name = UUID.randomUUID().toString().replace("-", "") + ".jpeg";
        entity.setDescricao(name);
        AppLogger.info(this.getClass(), "## name = " + name);
        photos.put(name, bmp);

        final ImageView iv = new ImageView(this);
        // The image fills a fixed 185x185 box; the right padding of 10 spaces the thumbnails in
        // the row.
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        iv.setLayoutParams(params);
        iv.setTag(name);
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iv.setImageBitmap(bmp);

        final LinearLayout layout = new LinearLayout(this);
        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(185, 185);
        layout.setLayoutParams(lparams);
        layout.addView(iv);
        layout.setPadding(0,0,10,0);

        layoutPhotos.addView(layout);

        // Tapping a thumbnail asks to discard it; on YES both the view and the map entry, found
        // through the view's name tag, are removed, so that photo is not saved.
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Dialog.showQuestion(ObraDiarioDiaFotoActivity.this, "Desena descartar essa foto?", new OnRespostEvent() {
                    @Override
                    public void responded(DialogResult result) {
                        if(result == DialogResult.YES){
                            layoutPhotos.removeView(layout);
                            photos.remove(v.getTag());
                        }
                    }
                });
            }
        });
    }

    private void spinnersInit() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapterFactory.createSpinner(spObraDiarioDia, diarioDias, false);
            }
        });
    }

    @Override
    protected ObraDiarioDiaFoto createNewEntityInstance() {
        return new ObraDiarioDiaFoto();
    }

    @Override
    protected ObraDiarioDiaFotoRepository getEntityRepository() {
        return obraDiarioDiaFotoRepository;
    }

    @Override
    protected Context getContext() {
        return context;
    }

    @Override
    protected void loadFields() {
        ObraDiarioDiaFoto entity = getEntity();
        if(entity != null){
            // getPosition matches by equals and returns -1 when the entity's day is not in the
            // list.
            ArrayAdapter adapter = (ArrayAdapter) spObraDiarioDia.getAdapter();
            int selection = adapter.getPosition(entity.getObraDiarioDia());
            spObraDiarioDia.setSelection(selection);
        }
    }

    @Override
    protected void onSave() {
        // Save needs at least one pending photo; the day check applies only to NORMAL works, since
        // other types hide the day section.
        if(photos.isEmpty()){
            Dialog.showInfo(this, "Selecione uma foto");
            return;
        }

        // instanceof also fails when nothing is selected, because getSelectedItem then returns
        // null.
        Object selected = spObraDiarioDia.getSelectedItem();
        if(!(selected instanceof ObraDiarioDia) && obra.getObraTipo() == ObraTipo.NORMAL){
            Dialog.showInfo(this, "Selecione o dia");
            return;
        }

        Dialog.showQuestion(context, "Você confirma?", new OnRespostEvent() {
            @Override
            public void responded(DialogResult result) {
                // Declining keeps the pending photos for a later save.
                if(result == DialogResult.YES) {
                    onPhotoSave();
                }
            }
        });
    }

    @Override
    protected void onDelete() {
        // The local row is removed and an ItemRemovido marker with the "obra-foto" kind and the
        // server id is persisted. Deleting the file comes last, and its errors are shown or logged
        // without undoing the removal.
        getEntityRepository().remove(getEntity());
        itemRemovidoRepository.persist(new ItemRemovido("obra-foto", getEntity().getServerId()));

        try {
            File file = new File(getEntity().getImagemPath());
            if(file.exists()){
                try {
                    file.delete();
                } catch (Exception e) {
                    Dialog.showError(context, "Um erro ocorreu ao tentar excluir a foto do dispositivo. Detalhes do erro: " + e.getMessage());
                }
            }
        }
        catch(Exception e){
            AppLogger.info(this.getClass(), e.getMessage());
        }
    }

    private void syncObraDiarioDia() {
        // Loads the days of obraDiario by its server id; on success the list is reloaded and the
        // spinner adapter is told to refresh.
        new ObraDiarioDiaLoader(this, obraDiario.getServerId())
                .setShowError(true)
                .runOnSuccess(new Runnable() {
                    @Override
                    public void run() {
                        loadDiarioDias();
                        ArrayAdapter adapter = (ArrayAdapter) spObraDiarioDia.getAdapter();
                        adapter.notifyDataSetChanged();
                    }
                }).execute();
    }

    private void syncObraComponentes() {
        // Runs after saving ABERTURA or LIMPEZA photos; the screen finishes only after a
        // successful sync and the success dialog, whichever button is pressed.
        new ObraDiarioDiaComponentesLoader(this, obra)
                .setShowError(true)
                .runOnSuccess(new Runnable() {
                    @Override
                    public void run() {
                        Dialog.showSuccess(ObraDiarioDiaFotoActivity.this, "Operação realizada com sucesso!", new RespostaListener() {
                            @Override
                            public void onCancel() {
                                finish();
                            }

                            @Override
                            public void onOk() {
                                finish();
                            }
                        });
                    }
                }).execute();
    }

    /**
     * Queries the MediaStore DATA column for the URI and returns the first row's value, or null
     * when the query gives no cursor.
     */
    public String getRealPathFromURI(Uri contentUri) {

        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = this.managedQuery(contentUri, proj, // Which columns to return
                null,       // WHERE clause; which rows to return (all rows)
                null,       // WHERE clause selection arguments (none)
                null); // Order-by clause
        if(cursor == null) return null;

        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();

        return cursor.getString(column_index);
    }

    @Override
    public void done(Bitmap bmp) {
        // Called by CameraActivity with the taken bitmap; it joins the same pending map as gallery
        // picks.
        addImageView(bmp);
    }

    private void onPhotoSave() {

        // All writes happen inside one Command; the follow-up dialog or sync runs only when
        // Delegate.execute returns true.
        if(Delegate.execute(this, new Command(){
            @Override
            public void run() throws Exception {

                ObraDiarioDia dia;
                // Repavimentação works use the first loaded day, since their day section is
                // hidden; other works use the spinner selection.
                if(obra.isRepevimentacao()){
                    dia = diarioDias.get(0);
                }
                else{
                    dia = (ObraDiarioDia) spObraDiarioDia.getSelectedItem();
                }

                Set<Map.Entry<String, Bitmap>> entries = photos.entrySet();
                for(Map.Entry<String, Bitmap> entry : entries){
                    AppLogger.info(this.getClass(), "## saving photo = " + entry.getKey());

                    final String name = entry.getKey();
                    Bitmap bitmap = entry.getValue();
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // The bitmap is compressed at JPEG quality 100 into memory before the storage
                    // check, so each photo is encoded even if writing then fails.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

                    // Checked once per photo; the exception ends the loop, and photos already
                    // written and persisted before it stay saved.
                    if(!SdCardTools.isAvailable()){
                        throw new RuntimeException("Cartão de memória não está acessivel");
                    }

                    File dir = getImageDir();
                    File file = new File(dir, name);

                    // A file with the same generated name is replaced rather than appended to.
                    if(file.exists()) file.delete();

                    FileOutputStream fos = new FileOutputStream(file);
                    try {
                        fos.write(baos.toByteArray());
                        fos.flush();
                    } finally {
                        fos.close();
                    }
                    baos.close();

                    // A fresh record is created for each photo, with sync status NONE, instead of
                    // updating the entity being edited.
                    ObraDiarioDiaFoto foto = new ObraDiarioDiaFoto();
                    foto.setName(name);
                    foto.setImagemPath(file.getAbsolutePath());
                    foto.setUser(User.getCurrentUser());
                    foto.setLastUpdate(new Date());
                    foto.setSyncStatus(SyncStatus.NONE);
                    foto.setDateCreated(new Date());
                    foto.setObraDiarioDia(dia);
                    foto.setFotoTipo(fotoTipo);
                    obraDiarioDiaFotoRepository.persist(foto);
                }

                // The chosen day is merged once, after every photo has been persisted.
                obraDiarioDiaRepository.merge(dia);

                // LIMPEZA marks processing and cleaning as finished; otherwise only a
                // REPAVIMENTACAO-type work moves to RECEBIDO. In both cases the work is flagged
                // for sync, and any other work is left unchanged.
                if(fotoTipo == ObraFotoTipo.LIMPEZA){
                    obra.setStatusProcessamento(ObraStatusProcessamento.FINALIZADO);
                    obra.setStatusLimpeza(ObraStatusLimpeza.FINALIZADA);
                    obra.setSyncStatus(SyncStatus.NONE);
                    obraRepository.merge(obra);
                }
                else if(obra.getObraTipo() == ObraTipo.REPAVIMENTACAO){
                    obra.setStatusProcessamento(ObraStatusProcessamento.RECEBIDO);
                    obra.setSyncStatus(SyncStatus.NONE);
                    obraRepository.merge(obra);
                }
            }
        })) {
            // NORMAL and FECHAMENTO return RESULT_OK after a dialog; ABERTURA and LIMPEZA sync
            // components first and finish from that sync's success handler.
            switch (fotoTipo) {

                case NORMAL:
                case FECHAMENTO: {
                    Dialog.showWarning(this, "A foto foi salva com sucesso", new RespostaListener() {
                        @Override
                        public void onCancel() {
                            setResult(RESULT_OK);
                            finish();
                        }

                        @Override
                        public void onOk() {
                            setResult(RESULT_OK);
                            finish();
                        }
                    });
                    break;
                }
                case ABERTURA:
                case LIMPEZA: {
                    syncObraComponentes();
                    break;
                }
            }
        }
    }

    /**
     * Creates allavio/os-control/images on external storage one level at a time, since mkdir
     * needs the parent to exist.
     */
    public static File getImageDir() {
        // Called once for each photo saved; directories that already exist are left untouched.
        File allavio = new File(Environment.getExternalStorageDirectory(), "allavio");
        if (!allavio.exists()) allavio.mkdir();

        File osControl = new File(allavio, "os-control");
        if (!osControl.exists()) osControl.mkdir();

        File images = new File(osControl, "images");
        if (!images.exists()) images.mkdir();

        AppLogger.info(ObraDiarioDiaFotoActivity.class, "## image file  " + images.getAbsolutePath());
        return images;
    }

    @Override
    protected Spinner getSpinnerDia() {
        // Hands the day spinner to the base class under its generic accessor.
        return spObraDiarioDia;
    }
}
