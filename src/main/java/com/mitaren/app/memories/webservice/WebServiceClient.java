package com.mitaren.app.memories.webservice;

import android.content.Context;
import android.util.Log;
import android.webkit.URLUtil;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.mitaren.app.memories.AppUtils;
import com.mitaren.app.memories.data.response.AgenziaSyncResult;
import com.mitaren.app.memories.data.response.BiografiaResponse;
import com.mitaren.app.memories.data.response.DedicaErrorResponse;
import com.mitaren.app.memories.data.response.DedicaResponse;
import com.mitaren.app.memories.data.response.DedicheResponse;
import com.mitaren.app.memories.data.response.DefuntoResponse;
import com.mitaren.app.memories.data.response.ErrorInfo;
import com.mitaren.app.memories.data.response.FotoHashResponse;
import com.mitaren.app.memories.data.response.FotoListResponse;
import com.mitaren.app.memories.data.response.MessageResponse;
import com.mitaren.app.memories.data.response.VersionResponse;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Scanner;

import org.json.JSONException;

/**
 * Calls to the server
 */
public final class WebServiceClient {
	private static final String TAG = "WSWorker";

	/**
	 * Request a JSON content from the url
	 *
	 * @param url the url to call
	 * @return the JSON content returned from the request
	 */
	private static String fetchContent(String url) {
        Log.d(TAG, String.format("requestContent to ->%s", url));

        final StringBuilder content = new StringBuilder();
        BufferedReader bufferedReader = null;
		/* Load pages from website */
        try {
            URLConnection urlConnection = new URL(url).openConnection();
            urlConnection.setConnectTimeout(2000);
            urlConnection.setReadTimeout(5000);
            bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            String sCurrentLine;
            while ((sCurrentLine = bufferedReader.readLine()) != null)
                content.append(sCurrentLine);
        } catch (MalformedURLException e) {
            Log.e(TAG, e.toString());
            content.append("{\"error\":\"true\",\"errorMessage\":\"MalformedURLException\"}");
        } catch (IOException e) {
            Log.e(TAG, e.toString());
            content.append("{\"error\":\"true\",\"errorMessage\":\"IOException\"}");
        } finally {
            if (bufferedReader != null) try {
                bufferedReader.close();
            } catch (IOException ignore) {
            }
        }
		Log.d(TAG, "content: " + content.toString());
		return content.toString();
	}


	public static boolean isNetworkAvailable() {
		return isServerReachable(2000);
	}

	/**
	 * Checks that remote server is reachable
	 *
	 * @param timeout how much to wait for the reply (millis)
	 * @return true if remote server is reachable, false otherwise
	 */
	public static boolean isServerReachable(int timeout) {
		try {
			URLConnection urlConnection = new URL(ServiceUrls.baseUrl).openConnection();
			urlConnection.setConnectTimeout(timeout);
			urlConnection.connect();
			((HttpURLConnection) urlConnection).disconnect();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Parse the JSON string and build the object, if string is invalid build an error object
	 *
	 * @param jsonString JSON string to parse
	 * @param type       class to cast into the JSON object
	 * @return the object built
	 * @throws org.json.JSONException on problems
	 */
	private static <T extends ErrorInfo> T parseJson(String jsonString, Class<T> type) throws JSONException {
		T responseToBuild;
		try {
			Gson gson = new Gson();
			responseToBuild = gson.fromJson(jsonString, type);
			/* an empty body parses to null: not valid either */
			if (responseToBuild == null) responseToBuild = createErrorResponse(type);
		} catch (JsonSyntaxException je) {
			/* Response is not valid, can't proceed */
			Log.e(TAG,"JsonSyntaxException" + je.getLocalizedMessage(), je);
			responseToBuild = createErrorResponse(type);
		}
		return responseToBuild;
	}

	/**
	 * Parse the jsonString and build the object.
	 * If parse fails or response is in error (tested with {@link #isRetryableError(ErrorInfo response)}
	 * search for a class cache file. If object is in cache return it.
	 *
	 * @param jsonString json to parse
	 * @param type       class of the expected object
	 * @param cacheFile  Cache file to use
	 * @return the Object instantiated with the json content
	 * @throws JSONException on problems
	 */
	private static <T extends ErrorInfo> T loadWithCache(String jsonString, Class<T> type, File cacheFile) throws JSONException {
		/* build the object with the json content */
		T objectToReturn = parseJson(jsonString, type);
		if (isRetryableError(objectToReturn)) {
            /*
             * I've got an error from the server
			 * I have a cache (?)
			 * Trying to get from cache
			 */
			Log.d(TAG, "Error in response, let's try to retrieve from cache file");
			Scanner reader = null;
			try {
				reader = new Scanner(cacheFile);
				jsonString = reader.useDelimiter("\\A").next();
				Log.d(TAG, String.format("reading contents from cache: %s", jsonString));
				objectToReturn = parseJson(jsonString, type);
				/* I've got the object from the cache */
				objectToReturn.setCached(true);
			} catch (FileNotFoundException e) {
				/* we have not a file for this resource */
				Log.d(TAG, "We have not a cache file for " + type.getName());
			} finally {
				if (reader != null) reader.close();
			}
		} else {
			/*
			 * I've got the right content from the server
			 * so I want to write to cache file
			 */
			OutputStreamWriter writer = null;
			try {
				writer = new OutputStreamWriter(new FileOutputStream(cacheFile));
				writer.write(jsonString);
				Log.d(TAG, String.format("Cache file for %s written", type.getName()));
			} catch (FileNotFoundException e) {
				Log.wtf(TAG, "Oh Shit!! FileNotFoundException on writing cache file for " + type.getName());
				Log.wtf(TAG, e.getMessage());
			} catch (IOException e) {
				Log.wtf(TAG, "Oh Shit!! IOException on writing cache file for " + type.getName());
				Log.wtf(TAG, e.getMessage());
			} finally {
				try {
					if (writer != null) writer.close();
				} catch (IOException ignore) {
				}
			}
		}
		return objectToReturn;
	}

	/**
	 * Call the url, build and return the object.
	 * If something goes wrong <b>and</b> we have already save a cache file, the object is read from cache
	 *
	 * @param context        context giving the cache directory
	 * @param url            url end-point
	 * @param cacheFileName  name of the file to read/write cache
	 * @param objectToReturn the object returned if the content cannot be parsed
	 * @param type           the type of object to return
	 * @param <T>            the object to return
	 * @return the object built from the server response or from the cache
	 */
	private static <T extends ErrorInfo> T fetchCached(Context context, String url, String cacheFileName, T objectToReturn, Class<T> type) {
		String jsonString = fetchContent(url);

		File cacheFile = new File(context.getCacheDir(), cacheFileName);
		try {
			objectToReturn = loadWithCache(jsonString, type, cacheFile);
		} catch (JSONException ignore) { }
		return objectToReturn;
	}


	/**
	 * Instantiate an ErrorResponse with nice parameters
	 *
	 * @param type the type of subclass of {@link ErrorInfo} to instantiate
	 * @return the error object
	 * @throws org.json.JSONException if the object cannot be instantiated
	 */
	private static <T extends ErrorInfo> T createErrorResponse(Class<T> type) throws JSONException {
		T errorObj;
		try {
			errorObj = type.newInstance();
			errorObj.setError(true);
			errorObj.setErrorMessage("JsonSyntaxException");
		} catch (InstantiationException e) {
			Log.wtf(TAG, "Oh shit! I cannot create the object!! Read the message: ", e);
			throw new JSONException("JSONParse cannot instantiate the object");
		} catch (IllegalAccessException e) {
			Log.wtf(TAG, "Oh shit! I cannot create the object!! Read the message: ", e);
			throw new JSONException("JSONParse cannot instantiate the object");
		}
		return errorObj;
	}

	/**
	 * Post a string to the server and build the object
	 *
	 * @param url          the url to call
	 * @param toJson       the object to send to server
	 * @param typeToBuild  the type of object to build
	 * @param <T>          subclass of {@link ErrorInfo} to build
	 * @return the instantiated object
	 */
	public static <T extends ErrorInfo> T postJson(String url, ErrorInfo toJson, Class<T> typeToBuild) throws JSONException {
		T objectToReturn;
		if (!URLUtil.isValidUrl(url)) {
			/* the url is not valid */
			objectToReturn = createErrorResponse(typeToBuild);
		} else {
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
				connection.setReadTimeout(5000);
				connection.setConnectTimeout(2000);
				connection.setRequestMethod("POST");
				connection.setDoInput(true);
				connection.setDoOutput(true);
				connection.setChunkedStreamingMode(0);
				connection.setRequestProperty("Content-Type", "application/json");

				DataOutputStream dataOutputStream = new DataOutputStream(connection.getOutputStream());

				byte[] toJsonAsbytes = toJson.toJson().getBytes();
				/* variabile usata per le stats */
				long bytesWritten = 0;
                /*
				 * provo a pushare i dati
                 */
				ByteArrayInputStream in = new ByteArrayInputStream(toJsonAsbytes);
				byte[] buffer = new byte[8192];
				int read = 0;
				while ((read = in.read(buffer, 0, buffer.length)) > 0) {
					dataOutputStream.write(buffer, 0, read);
					dataOutputStream.flush();
					bytesWritten += read;
				}
				dataOutputStream.flush();
				Log.d(TAG, "dataOutputStream flushed");
                /* ora devo fare il dispatch dei dati contenuti */
				dataOutputStream.close();
				Log.d(TAG, "dataOutputStream closed");

				Log.d(TAG, "Sent " + bytesWritten + " bytes");
				Log.d(TAG, "Wating response");
                /*
				 * OK ora ho fatto il sendDate mi aspetto di ricevere qualcosa
                 * ora mi preparo a ricevere la risposta
                 */
				InputStream inputStream = connection.getInputStream();
                /* ok ora carico la stringa */
				BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
				String line = null;
				StringBuilder builder = new StringBuilder();
				while ((line = reader.readLine()) != null)
					builder.append(line).append('\r');
				reader.close();
                /* ora carico l'oggetto dal json */
				objectToReturn = parseJson(builder.toString(), typeToBuild);
			} catch (MalformedURLException e) {
				Log.wtf(TAG, "MalformedURLException: " + e.getMessage());
				objectToReturn = createErrorResponse(typeToBuild);
			} catch (IOException e) {
				Log.wtf(TAG, "IOException: " + e.getMessage());
				objectToReturn = createErrorResponse(typeToBuild);
			}
		}
		return objectToReturn;
	}

	/**
	 * Method for fetch json from server and load related obj used on
	 * APIS calls
	 *
	 * @param url            the url to call
	 * @param objectToReturn the object returned if the content cannot be parsed
	 * @param type           the type of object to build
	 * @return the object built from the server response
	 */
	private static <T extends ErrorInfo> T fetchJsonOrDefault(String url, T objectToReturn,
															  Class<T> type) {
		String jsonString = fetchContent(url);
		try {
			objectToReturn = parseJson(jsonString, type);
		} catch (JSONException ignore) {
		}
		return objectToReturn;
	}

	private static boolean isRetryableError(ErrorInfo response) {
		int errorCode = DedicaErrorResponse.newInstance(response).getErrorCode();
		/* only error codes 2 and 3 fall back to the cache */
		return response.isError() && (errorCode == 2 || errorCode == 3);
	}

	//METHODS

	public static VersionResponse getDefuntoVersion(String defuntoId) {
		return fetchJsonOrDefault(ServiceUrls.buildDefuntoVersionUrl(defuntoId), new VersionResponse(0L, true, "IOException"),
				VersionResponse.class);
	}

	public static DefuntoResponse loadDefuntoCard(String defuntoId) {
		return fetchJsonOrDefault(ServiceUrls.buildDefuntoCardUrl(defuntoId), new DefuntoResponse(null, true, "IOException"),
				DefuntoResponse.class);
	}
	
	public static DedicaResponse addDedica(String defuntoId, String appId, 
                                           String autore, String dedica) {       
        autore = autore.replaceAll("/", " ");
        dedica = dedica.replaceAll("/", " ");
		return fetchJsonOrDefault(ServiceUrls.buildDedicaUrl(defuntoId, appId, autore, dedica),
                new DedicaResponse("IOException", true, null), DedicaResponse.class);
	}
    
	public static DedicheResponse loadDedicheDefunto(String defuntoId, int page, int size, Context context) {
		return fetchCached(context, ServiceUrls.buildDedichePageUrl(defuntoId, page, size),
				defuntoId + page + size + "gded",
                new DedicheResponse("IOException", true, null),
                DedicheResponse.class);
	}
    
	public static DedicheResponse loadDedicheList(String defuntoId, String adminKey, int page, int size, Context context) {
		return fetchCached(context,
				ServiceUrls.buildDedicheListUrl(defuntoId, adminKey, page, size),
				defuntoId + page + size + "gald", new DedicheResponse("IOException", true, null),
				DedicheResponse.class);
	}
	
	public static ErrorInfo deleteDedica(String defuntoId, String adminKey, 
                                              String dedicaId) {       
		return fetchJsonOrDefault(ServiceUrls.buildDedicaDeleteUrl(defuntoId, adminKey, dedicaId),
                new ErrorInfo(true, "IOException"), ErrorInfo.class);
	}
    
    public static ErrorInfo registerDevice(String appId) {
		return fetchJsonOrDefault(ServiceUrls.buildRegisterUrl(appId),
                new ErrorInfo(false, "IOException"), ErrorInfo.class);
	}
    
    public static ErrorInfo registerDevice(Context context) {
		return registerDevice(AppUtils.getAppId(context));
	}

	public static MessageResponse sendMessage(Context context, String userName, String userEmail,
											  String userPhone, String subject, String message) {
		return sendMessage(AppUtils.getAppId(context), userName, userEmail, userPhone, subject, message);
	}

	public static MessageResponse sendMessage(String appId, String userName, String userEmail,
                                              String userPhone, String subject, String message) {       
        userName = userName.replaceAll("/", " ");
        userEmail = userEmail.replaceAll("/", " ");
        userPhone = AppUtils.nullToEmpty(userPhone).replaceAll("/", " ");
        subject = subject.replaceAll("/", " ");
        message = message.replaceAll("/", " ");
		return fetchJsonOrDefault(ServiceUrls.buildMessageUrl(appId, userName, userEmail, userPhone, subject, message),
                new MessageResponse(false, "IOException", null), MessageResponse.class);
	}
    
    public static AgenziaSyncResult loadAgenzie(int page, int size, Context context) {
		return fetchCached(context, ServiceUrls.buildAgenzieUrl(page, size), 
				String.valueOf(page) + String.valueOf(size) + "gal", 
                new AgenziaSyncResult("IOException", true, null), 
                AgenziaSyncResult.class);
        
	}

	public static FotoListResponse loadFotoList(String defuntoId, int page, int size, Context context) {
		return fetchCached(context, ServiceUrls.buildFotoListPageUrl(defuntoId, page, size),
				defuntoId + page + size + "gfl",
				new FotoListResponse(true, "IOException"),
				FotoListResponse.class);
	}

	public static ErrorInfo approveDedica(String defuntoId, String adminKey,
                                          String dedicaId) {      
		return fetchJsonOrDefault(ServiceUrls.buildDedicaApproveUrl(defuntoId, adminKey, dedicaId),
                new ErrorInfo(true, "IOException"), ErrorInfo.class);
	}
    
    public static BiografiaResponse searchDefunti(String nome, String cognome, 
                                              String dataNascita, String dataDecesso) {
        dataNascita = AppUtils.toSortableDate(dataNascita);
        dataDecesso = AppUtils.toSortableDate(dataDecesso);
		return fetchJsonOrDefault(ServiceUrls.buildSearchUrl(nome, cognome, dataNascita, 
                                dataDecesso), new BiografiaResponse(null, true, 
                                "IOException"), BiografiaResponse.class);
	}
    
    public static BiografiaResponse loadAgenziaDefunti(String agenziaId, Context context) {
		return fetchCached(context, ServiceUrls.buildAgenziaDefuntiUrl(agenziaId),
                agenziaId + "gdpcf",
                new BiografiaResponse(null, true, "IOException"), 
                BiografiaResponse.class);
	}

	public static FotoHashResponse loadFotoHash(String defuntoId, Context context) {
		return fetchCached(context, ServiceUrls.buildFotoHashUrl(defuntoId),
				defuntoId + "mfhcx", new FotoHashResponse(true, "IOException", false, ""),
				FotoHashResponse.class);
	}
    
    public static ErrorInfo loadResponse(String url) {
        ErrorInfo obj;
        if (!URLUtil.isValidUrl(url)) {
			/* the url is not valid */
			obj = new ErrorInfo(true, "IOException");
		} else {
            String content = fetchContent(url);
            try {
                obj = parseJson(content, ErrorInfo.class);
            } catch (JSONException e) {
                obj = new ErrorInfo(true, "IOException");
            }
        }
		return obj;
	}
}
