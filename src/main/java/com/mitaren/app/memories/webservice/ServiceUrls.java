package com.mitaren.app.memories.webservice;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ServiceUrls {


	public static String baseUrl = "http://server.example:8080";

	private static final String cercaUrl = "/ws/defunto/cerca/?";
	private static final String defuntoUrl = "/ws/defunto/";
	private static final String fotoDefuntoUrl = "/foto/defunto/%s";
	private static final String fotoHashUrl = "/foto/defunto/%s/hash";
	private static final String fotoThumbnailDefuntoUrl = "/foto/thumbnail/defunto/%s";
	private static final String defuntiUrl = "/ws/defunti/%d/%d";
	private static final String dedicheCountUrl = "/ws/defunto/%s/dediche/count";
	private static final String dedicheCountByAuthorUrl = "/ws/defunto/%s/dediche/%s/count";
    private static final String dedichePageUrl = "/ws/defunto/%s/dediche/%d/%d";
    private static final String dedicheListUrl = "/ws/defunto/%s/%s/dediche/%d/%d";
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
	private static final String messageUrl = "/ws/mobile/message/%s/%s/%s/%s/%s/%s";
	private static final String propertyUrl = "/ws/mobile/property/%s";
	private static final String propertyVersionUrl = "/ws/mobile/property/%s/version";
	private static final String fotoUploadUrl = "/ws/defunto/%s/%s/foto/upload/";
	private static final String fotoDeleteUrl = "/ws/defunto/%s/%s/foto/%s/delete/";
	private static final String fotoCaptionUrl = "/ws/defunto/%s/%s/foto/%s/caption/%s";
	private static final String fotoInLapideUrl = "/ws/defunto/%s/%s/foto/%s/inlapide/";



	public static String buildAgenzieUrl(int page, int size) {
		return baseUrl + String.format(agenzieUrl, page, size);
	}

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

	public static String buildDedichePageUrl(String appId, int page, int size) {
		return baseUrl + String.format(dedichePageUrl,
				urlEncode(appId),
				page, size);
	}

	public static String buildFotoUploadUrl(String appId, String userId) {
		return baseUrl + String.format(fotoUploadUrl, urlEncode(appId), urlEncode(userId));
	}

	public static String buildDedicheListUrl(String appId, String userId, int page, int size) {
		return baseUrl + String.format(dedicheListUrl,
				urlEncode(appId),
				urlEncode(userId),
				page, size);
	}

	public static String buildFotoDeleteUrl(String appId, String userId, String fotoId) {
		return appId != null && userId != null && fotoId != null ? baseUrl + String.format(fotoDeleteUrl,
				urlEncode(appId), urlEncode(userId), urlEncode(fotoId)) : "";
	}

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


	public static String buildAgenziaDefuntiUrl(String appId) {
		return baseUrl + String.format(agenziaDefuntiUrl, urlEncode(appId));
	}

	public static String buildFotoListPageUrl(String userId, int page, int size) {
		return baseUrl + String.format(fotoListUrl, urlEncode(userId), page, size);
	}

	public static String buildBiografiaUrl(String appId, String userId) {
		return appId != null && userId != null ? baseUrl + String.format(biografiaUrl, urlEncode(appId), urlEncode(userId)) : "";
	}

	public static String buildDedicaLapideUrl(String appId, String userId, String dedicaId) {
		return appId != null && userId != null && dedicaId != null ? baseUrl + String.format(dedicaLapideUrl, urlEncode(appId), urlEncode(userId), urlEncode(dedicaId)) : "";
	}

	public static String buildFotoCaptionUrl(String appId, String deceasedId, String fotoId, String caption) {
		return appId != null && deceasedId != null && fotoId != null && caption != null ? baseUrl + String.format(fotoCaptionUrl, urlEncode(appId), urlEncode(deceasedId), urlEncode(fotoId), urlEncode(caption)) : "";
	}

	public static String buildFotoUrl(String appId) {
		return baseUrl + String.format(fotoDefuntoUrl, urlEncode(appId));
	}

	public static String buildFotoInLapideUrl(String appId, String deceasedId, String fotoID) {
		return appId != null && deceasedId != null && fotoID != null ? baseUrl + String.format(fotoInLapideUrl, urlEncode(appId), urlEncode(deceasedId),urlEncode(fotoID)) : "";
	}

	public static String buildDedicaUrl(String appId, String userId, String autore, String dedica) {
		return baseUrl + String.format(dedicaUrl, urlEncode(appId), urlEncode(userId), urlEncode(autore), urlEncode(dedica));
	}

	public static String buildFotoHashUrl(String appId) {
		return baseUrl + String.format(fotoHashUrl, urlEncode(appId));
	}

	public static String buildDedicaDeleteUrl(String appId, String userId, String dedicaId) {
		return baseUrl + String.format(dedicaDeleteUrl, urlEncode(appId), urlEncode(userId), urlEncode(dedicaId));
	}

	public static String buildAgenziaFotoUrl(String appId) {
		return baseUrl + String.format(agenziaFotoUrl, urlEncode(appId));
	}

	public static String buildDedicaApproveUrl(String appId, String userId, String dedicaId) {
		return baseUrl + String.format(dedicaApproveUrl, urlEncode(appId), urlEncode(userId), urlEncode(dedicaId));
	}

	public static String buildRegisterUrl(String appId) {
		return baseUrl + String.format(registerUrl, urlEncode(appId));
	}

    public static String buildThumbnailDefuntoUrl(String appId) {
        return baseUrl + String.format(fotoThumbnailDefuntoUrl, urlEncode(appId));
    }

    public static String buildPreviewUrl(String appId) {
        return baseUrl + String.format(fotoPreviewUrl, urlEncode(appId));
    }

	public static String buildThumbnailUrl(String appId) {
		return baseUrl + String.format(fotoThumbnailUrl, urlEncode(appId));
	}

	public static String buildDefuntoVersionUrl(String appId) {
		return baseUrl + defuntoUrl + urlEncode(appId) + "/versione";
	}

	private static String urlEncode(String url) {
		try {
			url = URLEncoder.encode(url, "UTF-8");
		} catch (UnsupportedEncodingException e) {}
		return url;
	}
}
