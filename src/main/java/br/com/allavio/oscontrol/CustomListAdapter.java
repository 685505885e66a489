/*
 * Binds a list of diary photos to rows of one layout, showing for each photo a heading, its
 * creation time and the image read from local storage. Each row is inflated, filled and returned
 * by getView. The heading depends on the work passed to the constructor: repaving works label
 * photos as before/after, and other works show the date of the diary day the photo belongs to. A
 * photo whose file is absent keeps the layout's default image and gets a not-found notice instead
 * of a timestamp.
 */
package br.com.allavio.oscontrol;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.allavio.api.droidutil.logs.AppLogger;
import br.com.allavio.oscontrol.model.Obra;
import br.com.allavio.oscontrol.model.ObraDiarioDiaFoto;
import br.com.allavio.oscontrol.model.enums.ObraFotoTipo;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.List;

class CustomListAdapter extends ArrayAdapter<ObraDiarioDiaFoto> {

    private final Activity context;
    List<ObraDiarioDiaFoto> fotos = null;
    private final Obra obra;

    public CustomListAdapter(Activity context, List<ObraDiarioDiaFoto> fotos, Obra obra) {
        super(context, R.layout.view_column_obra_diario_dia_foto_list, fotos);
        this.context = context;
        this.fotos = fotos;
        this.obra = obra;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A fresh row is inflated on every call and the recycled view argument is not reused, so
        // every row starts from the layout's defaults.
        LayoutInflater inflater = context.getLayoutInflater();
        View row = inflater.inflate(R.layout.view_column_obra_diario_dia_foto_list, null, true);
        TextView txtDia = (TextView) row.findViewById(R.id.txtDia);
        TextView txtDateCreated = (TextView) row.findViewById(R.id.txtDateCreated);
        ImageView img = (ImageView) row.findViewById(R.id.img);
        ObraDiarioDiaFoto foto = this.fotos.get(position);
        File f = null;
        // new File throws for a null path; catching it leaves f null, which sends the row to the
        // not-found branch below.
        try {
            f = new File(foto.getImagemPath());
        } catch (Exception e) {
            AppLogger.error(this.getClass(), e);
        }
        SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
        // For repaving works, ABERTURA photos are labelled "Antes" and every other type "Depois";
        // otherwise the diary day's date is shown, e.g. "Diário: 05/03/2021".
        if (obra.isRepevimentacao()){
            if (foto.getFotoTipo() == ObraFotoTipo.ABERTURA) {
                txtDia.setText("Antes");
            } else {
                txtDia.setText("Depois");
            }
        } else {
            txtDia.setText("Diário: " + dateFormat.format(foto.getObraDiarioDia().getData()));
        }
        if (f!=null && f.exists()){
            if (foto.getDateCreated()!=null) txtDateCreated.setText("Criado em: " + dateTimeFormat.format(foto.getDateCreated()));
            else txtDateCreated.setText("");
            img.setImageBitmap(BitmapFactory.decodeFile(f.getAbsolutePath()));
        } else {
            txtDateCreated.setText("ARQUIVO NÃO ENCONTRADO");
        }
        return row;
    }

}
