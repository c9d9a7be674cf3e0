package pt.taltero.lib.util;

import android.content.Context;
import android.text.Html;
import android.util.Patterns;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;

public class UtilString {

	public static boolean isValidEmail(String email){
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/**
	 * Null or empty input gives "". Only the first character changes; the rest is kept as it is.
	 */
	public static String capitalize(String s) {
		if (s == null || s.length() == 0) {
			return "";
		}
		char first = s.charAt(0);
		if (Character.isUpperCase(first)) {
			return s;
		} else {
			return Character.toUpperCase(first) + s.substring(1);
		}
	}


	@Deprecated
	public static int getTextDimens(int resourceId, Context ctx){
		String stringDimensions = ctx.getResources().getString(resourceId); 

		float dimensionFloat = Float.parseFloat(stringDimensions.substring(0, stringDimensions.length()-2));

		return (int) dimensionFloat;

	}

	public static int getDimens(Context appContext, int resourceId){
		String stringDimensions = appContext.getResources().getString(resourceId);
		// Cuts the last two characters off the resource text, so it assumes a two-letter unit such
		// as "16dp" or "12sp". "16dp" gives 16, and any fraction is truncated, so "16.5dp" also
		// gives 16.
		float dimensionFloat = Float.parseFloat(stringDimensions.substring(0, stringDimensions.length()-2));
		return (int) dimensionFloat;
	}
	
	/**
	 * nao parece funcionar muito bem com urls com acentos ou entidades como '\'
	 * nesses casos ou tenta-se usar URLEncoder (instrução toUTF8 desta classe) ou 
	 * coloca-se o valor à mao as substituições dos carateres que se vê sairem mal
	 * 
	 * ex:
	 *  substituiur '\'
	 *  substituiur 'í'
	 * 
	 * Devolve "" se o url for inválido.
	 * 
	 */
	public static String escape(String urlToEncode){
		String s = "";		
		try {
			URL url = new URL(urlToEncode);
			URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(),
					url.getPort(), url.getPath(), url.getQuery(), url.getRef());
			s = uri.toURL().toString();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return s;
	}
	
	public static String toUTF8(String text){
		String utf8Text = "";

		try {
			// This is form encoding for a query value, so spaces become "+", not "%20".
			utf8Text = URLEncoder.encode(text, "utf-8");
		} catch (UnsupportedEncodingException e) {
			Log.e("Erro ao fazer o encode da string: "+ text);
			e.printStackTrace();
		}

		return utf8Text;
	}
	
	public static String fromHTML(String text){		
		return Html.fromHtml(text).toString();		
	}
	
	
	
	/**
	 * quando usa o Integer.parseInt dá exception e não consegue
	 * fazer parse de vários números com substring ','
	 * ex
	 * "60,6"
	 * "24,5"
	 * "75"
	 * "60,6" e "24,5" são numeros normais mas o Integer.parseInt não consegue fazer parse a estes por causa do ','
	 * nesses casos devolve -1
	 * @param text
	 * @return
	 */
	public static int parseInt(String text){
		int valueToReturn = -1;
		
		try {
			// Example: "75" gives 75, while "60,6", "" or null give -1, so -1 can't be told apart
			// from a real -1.
			valueToReturn = Integer.parseInt(text);							
		} catch (NumberFormatException e) {				
			Log.e("parseInt() - " + "Erro ao fazer parseInt do valor " + "\"" + text + "\". Vou retornar -1.");
		}
		
		Log.i("parseInt() - " + "valor retornado: " + valueToReturn);
		
		return valueToReturn;
	}

}
