/*
 * Uploads each stored diary-day photo whose sync status is NONE and marks it SINCRONIZADO once the
 * server replies. The constructor stores the context and then calls init, which builds the
 * repository and the REST helper that post needs. For each photo, post decodes the image file,
 * re-encodes it as JPEG, Base64-encodes it with GZIP, sets that text on the entity and posts the
 * entity as JSON through the single-item converter. The server's reply supplies the serverId,
 * which is saved through merge.
 */
package br.com.allavio.oscontrol.rest;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import br.com.allavio.api.droidutil.ioc.Inject;
import br.com.allavio.api.droidutil.logs.AppLogger;
import br.com.allavio.api.droidutil.rest.WsEntityConverter;
import br.com.allavio.api.droidutil.rest.WsExecutor;
import br.com.allavio.api.json.JSON;
import br.com.allavio.api.json.JSONObject;
import br.com.allavio.api.security.key.Base64;
import br.com.allavio.oscontrol.model.ObraDiarioDiaFoto;
import br.com.allavio.oscontrol.repositories.ObraDiarioDiaFotoRepository;
import br.com.allavio.veloster.tools.VelosterRepository;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.List;

public class ObraDiarioDiaFotoSincronizer {
	private GenericResourceRest resourceRest;
	private ObraDiarioDiaFotoRepository obraDiarioDiaFotoRepository;
	
	/**
	 * Turns the entity into the JSON request body and parses the server's JSON reply back into an
	 * entity; executePost uses it in both directions.
	 */
	private WsEntityConverter<ObraDiarioDiaFoto> converter = new WsEntityConverter<ObraDiarioDiaFoto>() {
		private JSON<ObraDiarioDiaFoto> json = new JSON<ObraDiarioDiaFoto>(ObraDiarioDiaFoto.class);
		
		@Override
		public String toEntity(ObraDiarioDiaFoto object) {
			return json.toJSON(object).toString();
		}

		@Override
		public ObraDiarioDiaFoto toObject(String entity) {
			return json.fromJSON(entity);
		}
	};
	
	@SuppressWarnings("unused")
	private WsEntityConverter<List<ObraDiarioDiaFoto>> converterList = new WsEntityConverter<List<ObraDiarioDiaFoto>>() {
		private JSON<ObraDiarioDiaFoto> json = new JSON<ObraDiarioDiaFoto>(ObraDiarioDiaFoto.class);
		
		@Override
		public String toEntity(List<ObraDiarioDiaFoto> object) {
			return json.toJSONArray(object).toString();
		}

		@Override
		public List<ObraDiarioDiaFoto> toObject(String entity) {
			// Reads resourceRest when it is called, so it only works after init has set that
			// field.
			return resourceRest.doJsonArray(entity, json);
		}
	};
	
	@Inject private Context context;
	
	public ObraDiarioDiaFotoSincronizer(Context context) {
		// Assigned before init because init passes this context to GenericResourceRest.
		this.context= context;
		init();
	}

	private void init() {
		obraDiarioDiaFotoRepository = VelosterRepository.getDynamicFinder(ObraDiarioDiaFotoRepository.class, ObraDiarioDiaFoto.class);
		resourceRest = new GenericResourceRest(context);
	}
	
	/**
	 * Photos whose image file is missing or cannot be decoded are skipped and stay NONE, so a
	 * later run tries them again. Each photo gets up to four attempts. The fourth failure aborts the run: earlier
	 * photos stay synced and later ones stay pending.
	 */
	public void post() throws IOException {
		List<ObraDiarioDiaFoto> fotos = obraDiarioDiaFotoRepository.findAllBySyncStatus(SyncStatus.NONE);
		for(ObraDiarioDiaFoto foto : fotos){
			File fileImg = new File(foto.getImagemPath());
			if(fileImg.exists()){
		        Bitmap photo = BitmapFactory.decodeFile(foto.getImagemPath());
		        if (photo == null) {
		        	continue;
		        }

		        ByteArrayOutputStream baos = new ByteArrayOutputStream();
		        // Whatever format is on disk, the upload is JPEG at quality 100.
		        photo.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		        
		        JSONObject jsonObject = new JSONObject();
		        jsonObject.put("content", Base64.encodeBytes(baos.toByteArray(), Base64.GZIP));
		        jsonObject.put("photo_name", foto.getName());
		        
		        // The bitmap's pixels are freed before any upload attempt; only the encoded text
		        // in jsonObject is kept for the retries.
		        photo.recycle();
		        baos.close();
		        
		        System.gc();
		        
		        // Counts failed attempts for this photo only and restarts at zero for the next
		        // one.
		        int i = 0;
		        
		        while(true){
		        	ObraDiarioDiaFoto fotoEnviada;
		        	try {
		        		AppLogger.error(getClass(), "## imgObraDiarioDia photo, photo name=" + foto.getImagemPath());
					    // Only the content value is copied onto the entity, which the converter
					    // then serializes as the request body.
					    foto.setImagemBase64(jsonObject.getString("content"));
					    
				    	// A new executor is built for every attempt, retries included.
				    	WsExecutor<ObraDiarioDiaFoto> executor = new WsExecutor<ObraDiarioDiaFoto>(context, 20000);
						resourceRest.configureAuthetication(executor);
						executor
							.setBaseUrl(resourceRest.getServerUrl())
							.setResource("obra/dia/foto/create/")
							.setConverter(converter)
							.setObjectEntity(foto)
							.setBasicAuthentication(resourceRest.createBasicAuthentication())
							.addHeaderParam("Authentication", Base64.encodeBytes(resourceRest.createAuthentication().getBytes()))
							.setTestConnection(true)
						;
						
						fotoEnviada = executor.executePost();
					} catch (Exception e) {
						AppLogger.error(getClass(), "ocorreu um erro ao enviar imagem: " + e.getMessage());
						// The post-increment compares the old value: failures with i at 0, 1 and 2
						// retry at once with no pause, and the failure with i at 3 throws.
						if (i++ > 2) {
							throw new RuntimeException("Ocorreu um erro ao enviar imagens. Tente novamente.");
				        }
						continue;
					}
		        	
				    // Reached only after executePost returns; merge is outside the try, so an
				    // error there ends post without a retry.
				    foto.setServerId(fotoEnviada.getServerId());
				    foto.setSyncStatus(SyncStatus.SINCRONIZADO);
					obraDiarioDiaFotoRepository.merge(foto);
					break;
		        }
			}
		}
	}
}
