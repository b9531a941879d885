/*
 * Runs one JSON POST off the main thread as an AsyncTask. The caller sets the URL with setUrl,
 * then executes the task with the body and an optional bearer token, and gets the response body as
 * the task's result. Failures are not thrown: they are recorded in exceptionId as one of the
 * EXCEPTION_ constants, which the caller reads after completion. HTTPS connections first get their
 * host check and trust store from the application's settings. The class declares no abstract
 * method, but it is abstract, so it only runs through a subclass.
 */
package com.seldalio.communication;

import android.os.AsyncTask;

import com.seldalio.conf.SeldalioDefs;
import com.seldalio.seldalioShared.SeldalioSharedApplication;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public abstract class HttpCommunication extends AsyncTask<String, Void, String>
{
	public static final int EXCEPTION_NONE = 0;
	public static final int EXCEPTION_SSL_CERT = 1;
	public static final int EXCEPTION_PROTOCOL = 2;
	public static final int EXCEPTION_CONNECTION = 3;

	// passwords would be hashed with MessageHash; its native library is absent
	protected final boolean hashPwd;
	/**
	 * Must be set through setUrl before execute. A null URL fails in the generic branch below and
	 * gives EXCEPTION_CONNECTION.
	 */
	private String url;
	/**
	 * Stays EXCEPTION_NONE on a 2xx answer; each failure path sets it once.
	 */
	private int exceptionId = EXCEPTION_NONE;

	public HttpCommunication(boolean hashPwd) {
		this.hashPwd = hashPwd;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getExceptionId() {
		return exceptionId;
	}

	// POSTs params[0] (params[1]: bearer token); returns the body, "" on failure
	@Override
	protected String doInBackground(String... params) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			if (conn instanceof HttpsURLConnection)
				setupSsl((HttpsURLConnection) conn);
			conn.setConnectTimeout(SeldalioDefs.CONN_TIMEOUT_MILLISECS);
			// A URL ending in ?book gets the long read timeout; every other URL gets the short
			// one.
			conn.setReadTimeout(url.endsWith("?book") ? SeldalioDefs.LONG_SO_TIMEOUT_MILLISECS : SeldalioDefs.SHORT_SO_TIMEOUT_MILLISECS);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			// A missing or null second parameter sends no Authorization header.
			if (params.length > 1 && params[1] != null)
				conn.setRequestProperty("Authorization", "Bearer " + params[1]);
			OutputStream out = conn.getOutputStream();
			// Writing the body sends the request. A null params[0] throws here and is reported as
			// EXCEPTION_CONNECTION.
			out.write(params[0].getBytes("UTF-8"));
			out.close();
			int status = conn.getResponseCode();
			boolean ok = status >= 200 && status < 300;
			// For a status outside 200 to 299 the body comes from the error stream. That stream
			// can be null when the server sent no body, and then the body is empty.
			InputStream in = ok ? conn.getInputStream() : conn.getErrorStream();
			String body = in == null ? "" : read(in);
			if (ok)
				return body;
			exceptionId = EXCEPTION_PROTOCOL;
			// A failed status with a blank body still yields JSON. For example, 503 with no body
			// returns {"errorCode":503}, which Verb.GetObject turns into an ErrorCode because the
			// code is non-zero.
			return body.trim().length() > 0 ? body : "{\"errorCode\":" + status + "}";
		}
		catch (SSLException | GeneralSecurityException e) {
			// Certificate and TLS failures end up here, including those raised while setupSsl
			// builds the trust store.
			exceptionId = EXCEPTION_SSL_CERT;
		}
		catch (ProtocolException e) {
			exceptionId = EXCEPTION_PROTOCOL;
		}
		catch (Exception e) {
			exceptionId = EXCEPTION_CONNECTION;
		}
		finally {
			// The connection is released on every path, including the early return of a 2xx body.
			if (conn != null)
				conn.disconnect();
		}
		return "";
	}

	private static String read(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		int n;
		// Reads until end of stream. Decoding as UTF-8 happens only once all bytes are buffered,
		// so a multibyte character split across two reads stays intact.
		while ((n = in.read(b)) > 0)
			buf.write(b, 0, n);
		in.close();
		return buf.toString("UTF-8");
	}

	private void setupSsl(HttpsURLConnection conn) throws Exception {
		SeldalioSharedApplication app = SeldalioSharedApplication.getInstance();
		if (app.getSSLHostVerifier() == SeldalioSharedApplication.HOST_VERIFIER.ALLOW_ALL) {
			conn.setHostnameVerifier(new HostnameVerifier() {
				@Override
				public boolean verify(String host, SSLSession session) {
					return HttpsURLConnection.getDefaultHostnameVerifier().verify(host, session);
				}
			});
		}
		TrustManager[] trust;
		// Only ALLOW_SSC replaces the socket factory; ALLOW_ALL and any other mode return and keep
		// the platform defaults.
		switch (app.allowCertificates()) {
		case ALLOW_ALL:
			return;		// the platform's certificate check, as for CA signed certificates
		case ALLOW_SSC:
			// A new key store is loaded empty and given the app's self-signed certificate. The
			// trust managers built from it then accept server chains that end in that certificate.
			KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
			ks.load(null, null);
			Certificate cert = app.getSelfSignedCerfificate();
			if (cert != null)
				ks.setCertificateEntry(app.SELF_CERT_FILE_NAME, cert);
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(ks);
			trust = tmf.getTrustManagers();
			break;
		default:
			return;
		}
		// The TLS context uses no client keys and the default random source. Its factory is set
		// before getOutputStream connects.
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(null, trust, null);
		conn.setSSLSocketFactory(ctx.getSocketFactory());
	}
}
