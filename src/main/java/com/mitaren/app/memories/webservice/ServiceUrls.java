/*
 * Builds absolute web-service URL strings by prefixing baseUrl to a path template filled in with
 * String.format. String arguments pass through URLEncoder with UTF-8 first, which uses form
 * encoding, so a space becomes "+" and a "/" becomes "%2F" and stays inside its path segment. Page
 * and size values are formatted as plain decimals. Five builders return an empty string instead of
 * a URL when any argument is null. The only shared state is baseUrl, which is read on every call.
 */
package com.mitaren.app.memories.webservice;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ServiceUrls {


	/**
	 * Public and not final, so it can be reassigned; each builder reads it at call time, so later
	 * URLs follow the new value while strings built earlier keep the old one.
	 */
	public static String baseUrl = "http://server.example:8080";

	/**
	 * The trailing "?" lets buildSearchUrl append its query parameters with no separator of its
	 * own.
	 */
	private static final String cercaUrl = "/ws/defunto/cerca/?";
	private static final String defuntoUrl = "/ws/defunto/";
	private static final String fotoDefuntoUrl = "/foto/defunto/%s";
	private static final String fotoHashUrl = "/foto/defunto/%s/hash";
	private static final String fotoThumbnailDefuntoUrl = "/foto/thumbnail/defunto/%s";
	/**
	 * The %d slots need int or long arguments; String.format throws
	 * IllegalFormatConversionException if a String reaches one of them.
	 */
	private static final String defuntiUrl = "/ws/defunti/%d/%d";
	private static final String dedicheCountUrl = "/ws/defunto/%s/dediche/count";
	private static final String dedicheCountByAuthorUrl = "/ws/defunto/%s/dediche/%s/count";
    private static final String dedichePageUrl = "/ws/defunto/%s/dediche/%d/%d";
    private static final String dedicheListUrl = "/ws/defunto/%s/%s/dediche/%d/%d";
	/**
	 * Author and text travel in the query string rather than the path, but they go through the
	 * same form encoding as path segments.
	 */
	private static final String dedicaUrl = "/ws/defunto/%s/%s/dedica/?autore=%s&dedica=%s";
	private static final String dedicaLapideUrl = "/ws/defunto/%s/%s/dedicalapide/%s";
	private static final String biografiaUrl = "/ws/defunto/%s/%s/biografia";
    private static final String dedicaDeleteUrl = "/ws/defunto/%s/%s/dediche/%s/delete";
	private static final String dedicaApproveUrl = "/ws/defunto/%s/%s/dediche/%s/approva";
	private static final String fotoListUrl = "/ws/defunto/%s/fotoList/%d/%d";
	private static final String fotoDownloadUrl = "/foto/download/%s";
	private static final String fotoPreviewUrl = "/foto/preview/%s";
	private static final String fotoThumbnailUrl = "/foto/thumbnail/%s";	
	private static final String agenziaFotoUrl = "/foto/agenzia/%s";
	private static final String agenziaUrl = "/ws/agenzia/%s";
	private static final String agenziaVersionUrl = "/ws/agenzia/%s/versione";
	private static final String agenziaDefuntiUrl = "/ws/agenzia/%s/defunti";
	private static final String agenzieUrl = "/ws/agenzie/%d/%d";
	private static final String registerUrl = "/ws/mobile/register/%s";
	/**
	 * Six path segments, all encoded, so free text such as the message body cannot add extra
	 * segments.
	 */
	private static final String messageUrl = "/ws/mobile/message/%s/%s/%s/%s/%s/%s";
	private static final String propertyUrl = "/ws/mobile/property/%s";
	private static final String propertyVersionUrl = "/ws/mobile/property/%s/version";
	private static final String fotoUploadUrl = "/ws/defunto/%s/%s/foto/upload/";
	private static final String fotoDeleteUrl = "/ws/defunto/%s/%s/foto/%s/delete/";
	private static final String fotoCaptionUrl = "/ws/defunto/%s/%s/foto/%s/caption/%s";
	private static final String fotoInLapideUrl = "/ws/defunto/%s/%s/foto/%s/inlapide/";



	/**
	 * Example: page 2 and size 20 give baseUrl + "/ws/agenzie/2/20".
	 */
	public static String buildAgenzieUrl(int page, int size) {
		return baseUrl + String.format(agenzieUrl, page, size);
	}

	/**
	 * Encodes directly rather than through urlEncode. UTF-8 is a charset every Java platform must
	 * support, so the catch branch and its platform-default encode are never reached in practice.
	 * Example: id "a b" gives baseUrl + "/ws/defunto/a+b".
	 */
	public static String buildDefuntoCardUrl(String defuntoId) {
		String url;
		try {
			url = baseUrl + String.format("%s%s", defuntoUrl, URLEncoder.encode(defuntoId, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			Log.wtf("WSConfigHolder", String.format("UnsupportedEncodingException on createDefuntoCardUrl(%s)", defuntoId));
			url = baseUrl + String.format("%s%s", defuntoUrl, URLEncoder.encode(defuntoId));
		}
		return url;
	}

	public static String buildDedichePageUrl(String defuntoId, int page, int size) {
		return baseUrl + String.format(dedichePageUrl,
				urlEncode(defuntoId),
				page, size);
	}

	/**
	 * The template ends in a slash, so the returned URL does too.
	 */
	public static String buildFotoUploadUrl(String defuntoId, String adminKey) {
		return baseUrl + String.format(fotoUploadUrl, urlEncode(defuntoId), urlEncode(adminKey));
	}

	public static String buildDedicheListUrl(String defuntoId, String adminKey, int page, int size) {
		return baseUrl + String.format(dedicheListUrl,
				urlEncode(defuntoId),
				urlEncode(adminKey),
				page, size);
	}

	/**
	 * When any argument is null this returns "" rather than throwing, so a caller gets an empty
	 * string instead of a URL.
	 */
	public static String buildFotoDeleteUrl(String defuntoId, String adminKey, String fotoId) {
		return defuntoId != null && adminKey != null && fotoId != null ? baseUrl + String.format(fotoDeleteUrl,
				urlEncode(defuntoId), urlEncode(adminKey), urlEncode(fotoId)) : "";
	}

	/**
	 * Each null argument becomes an empty value rather than the text "null". Each non-null
	 * argument is form-encoded before the query is assembled.
	 */
	public static String buildSearchUrl(String nome, String cognome, String dataNascita, String dataMorte) {
		try {
			nome = nome == null ? "" : URLEncoder.encode(nome, "UTF-8");
		} catch (UnsupportedEncodingException e) {}
		try {
			cognome = cognome == null ? "" : URLEncoder.encode(cognome, "UTF-8");
		} catch (UnsupportedEncodingException e) {}
		try {
			dataNascita = dataNascita == null ? "" : URLEncoder.encode(dataNascita, "UTF-8");
		} catch (UnsupportedEncodingException e) {}
		try {
			dataMorte = dataMorte == null ? "" : URLEncoder.encode(dataMorte, "UTF-8");
		} catch (UnsupportedEncodingException e) {}
		// The death date goes out under the key dataDecesso. Example: nome "Anna Maria" with the
		// other three null gives "nome=Anna+Maria&cognome=&dataNascita=&dataDecesso=".
		String encodedParams = String.format("nome=%s&cognome=%s&dataNascita=%s&dataDecesso=%s", nome, cognome, dataNascita, dataMorte);
		return baseUrl + String.format("%s%s", cercaUrl, encodedParams);
	}

	public static String buildMessageUrl(String appId, String userName, String userEmail, String userPhone, String subject, String message) {
		return baseUrl + String.format(messageUrl,
				urlEncode(appId),
				urlEncode(userName), urlEncode(userEmail), urlEncode(userPhone),
				urlEncode(subject), urlEncode(message)
				);
	}


	public static String buildAgenziaDefuntiUrl(String agenziaId) {
		return baseUrl + String.format(agenziaDefuntiUrl, urlEncode(agenziaId));
	}

	public static String buildFotoListPageUrl(String defuntoId, int page, int size) {
		return baseUrl + String.format(fotoListUrl, urlEncode(defuntoId), page, size);
	}

	public static String buildBiografiaUrl(String defuntoId, String adminKey) {
		// Both the id and the key must be non-null, otherwise the result is "".
		return defuntoId != null && adminKey != null ? baseUrl + String.format(biografiaUrl, urlEncode(defuntoId), urlEncode(adminKey)) : "";
	}

	public static String buildDedicaLapideUrl(String defuntoId, String adminKey, String dedica) {
		return defuntoId != null && adminKey != null && dedica != null ? baseUrl + String.format(dedicaLapideUrl, urlEncode(defuntoId), urlEncode(adminKey), urlEncode(dedica)) : "";
	}

	public static String buildFotoCaptionUrl(String defuntoId, String adminKey, String fotoId, String caption) {
		// The caption is encoded as a single path segment, so spaces arrive as "+" and slashes as
		// "%2F".
		return defuntoId != null && adminKey != null && fotoId != null && caption != null ? baseUrl + String.format(fotoCaptionUrl, urlEncode(defuntoId), urlEncode(adminKey), urlEncode(fotoId), urlEncode(caption)) : "";
	}

	public static String buildFotoUrl(String defuntoId) {
		return baseUrl + String.format(fotoDefuntoUrl, urlEncode(defuntoId));
	}

	public static String buildFotoInLapideUrl(String defuntoId, String adminKey, String fotoId) {
		return defuntoId != null && adminKey != null && fotoId != null ? baseUrl + String.format(fotoInLapideUrl, urlEncode(defuntoId), urlEncode(adminKey),urlEncode(fotoId)) : "";
	}

	public static String buildDedicaUrl(String defuntoId, String appId, String autore, String dedica) {
		// There is no null check here; a null argument reaches URLEncoder.encode inside urlEncode.
		return baseUrl + String.format(dedicaUrl, urlEncode(defuntoId), urlEncode(appId), urlEncode(autore), urlEncode(dedica));
	}

	public static String buildFotoHashUrl(String defuntoId) {
		return baseUrl + String.format(fotoHashUrl, urlEncode(defuntoId));
	}

	/**
	 * Unlike the guarded builders, this always returns a URL.
	 */
	public static String buildDedicaDeleteUrl(String defuntoId, String adminKey, String dedicaId) {
		return baseUrl + String.format(dedicaDeleteUrl, urlEncode(defuntoId), urlEncode(adminKey), urlEncode(dedicaId));
	}

	public static String buildAgenziaFotoUrl(String agenziaId) {
		return baseUrl + String.format(agenziaFotoUrl, urlEncode(agenziaId));
	}

	public static String buildDedicaApproveUrl(String defuntoId, String adminKey, String dedicaId) {
		return baseUrl + String.format(dedicaApproveUrl, urlEncode(defuntoId), urlEncode(adminKey), urlEncode(dedicaId));
	}

	public static String buildRegisterUrl(String appId) {
		return baseUrl + String.format(registerUrl, urlEncode(appId));
	}

    public static String buildThumbnailDefuntoUrl(String defuntoId) {
        return baseUrl + String.format(fotoThumbnailDefuntoUrl, urlEncode(defuntoId));
    }

    /**
     * Takes a photo hash rather than a record id, so the path holds only that hash.
     */
    public static String buildPreviewUrl(String fotoHash) {
        return baseUrl + String.format(fotoPreviewUrl, urlEncode(fotoHash));
    }

	public static String buildThumbnailUrl(String fotoHash) {
		return baseUrl + String.format(fotoThumbnailUrl, urlEncode(fotoHash));
	}

	/**
	 * Uses concatenation instead of a template. Example: id "x" gives baseUrl +
	 * "/ws/defunto/x/versione".
	 */
	public static String buildDefuntoVersionUrl(String defuntoId) {
		return baseUrl + defuntoUrl + urlEncode(defuntoId) + "/versione";
	}

	/**
	 * Returns the input unchanged if the encoding is rejected, which cannot happen for UTF-8. A
	 * null value is passed straight to URLEncoder.encode, which throws NullPointerException.
	 */
	private static String urlEncode(String value) {
		try {
			value = URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {}
		return value;
	}
}
