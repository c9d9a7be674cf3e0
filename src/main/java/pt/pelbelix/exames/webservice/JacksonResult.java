package pt.pelbelix.exames.webservice;

import java.io.InputStream;

/**
 * Status code and body of a response. The body stream is null unless the status is 200.
 */
public class JacksonResult {

	private int statusCode;
	private InputStream is;

	public JacksonResult(int statusCode, InputStream is) {
		this.statusCode = statusCode;
		this.is = is;
	}

	public int getStatusCode() {
		return statusCode;
	}

	/**
	 * Null for any status but 200; check getStatusCode first.
	 */
	public InputStream getIs() {
		return is;
	}
}
