/*
 * Backs NetUtilInterface with one HTTPS connection per instance, opened through a shared
 * OkHttpClient. init builds the URL and opens the connection; every other method forwards straight
 * to that HttpsURLConnection. init must therefore run before any other call, request settings must
 * come before connect or any stream or response access, and disconnect ends the connection's use.
 */
package com.melterio.utils;

import com.squareup.okhttp.OkHttpClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class MelterioNetUtil extends NetUtilInterface {
	
	/**
	 * One client shared by every instance of this class.
	 */
	private static final OkHttpClient sHttpClient = new OkHttpClient();
	
	/**
	 * Set by init; until then every other method fails with NullPointerException.
	 */
	private HttpsURLConnection mHttpsURLConnection;
	
	@Override
	protected void init(final String theUrlStr) throws MalformedURLException {
		final URL url = new URL(theUrlStr);
		// The cast needs an https URL; a connection of another kind throws ClassCastException,
		// which is not among init's declared exceptions.
		mHttpsURLConnection = (HttpsURLConnection)sHttpClient.open(url);
	}
	@Override
	public void connect() throws IOException {
		// Optional, as getInputStream, getOutputStream and getResponseCode connect on their own
		// when needed.
		mHttpsURLConnection.connect();
	}
	@Override
	public void disconnect() {
		mHttpsURLConnection.disconnect();
	}
	@Override
	public InputStream getInputStream() throws IOException {
		return mHttpsURLConnection.getInputStream();
	}
	@Override
	public OutputStream getOutputStream() throws IOException {
		return mHttpsURLConnection.getOutputStream();
	}
	/**
	 * This and the setters below change the request, so they must be called before the connection
	 * is made.
	 */
	@Override
	public void setDoInput(final boolean newValue) {
		mHttpsURLConnection.setDoInput(newValue);
	}
	@Override
	public void setDoOutput(final boolean newValue) {
		mHttpsURLConnection.setDoOutput(newValue);
	}
	@Override
	public void setRequestMethod(final String method) throws ProtocolException {
		mHttpsURLConnection.setRequestMethod(method);
	}
	@Override
	public void setUseCaches(final boolean newValue) {
		mHttpsURLConnection.setUseCaches(newValue);
	}
	@Override
	public void setChunkedStreamingMode(final int chunkLength) {
		mHttpsURLConnection.setChunkedStreamingMode(chunkLength);
	}
	@Override
	public void setFixedLengthStreamingMode(final int contentLength) {
		mHttpsURLConnection.setFixedLengthStreamingMode(contentLength);
	}
	@Override
	public void setRequestProperty(final String field, final String newValue) {
		// Replaces any earlier value for the field, while addRequestProperty keeps it and adds
		// another value.
		mHttpsURLConnection.setRequestProperty(field, newValue);
	}
	@Override
	public void addRequestProperty(final String field, final String newValue) {
		mHttpsURLConnection.addRequestProperty(field, newValue);
	}
	@Override
	public void setInstanceFollowRedirects(final boolean followRedirects) {
		mHttpsURLConnection.setInstanceFollowRedirects(followRedirects);
	}
	@Override
	public void setConnectTimeout(final int timeoutMillis) {
		mHttpsURLConnection.setConnectTimeout(timeoutMillis);
	}
	@Override
	public void setSecureConnectionToTurstAll() throws GeneralSecurityException {
		final TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {
			@Override
			public void checkClientTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
			}
			@Override
			public void checkServerTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
			}
			@Override
			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		} };
		final SSLContext sc = SSLContext.getInstance("TLS");
		sc.init(null, trustAllCerts, new SecureRandom());
		final SSLSocketFactory newFactory = sc.getSocketFactory();
		mHttpsURLConnection.setSSLSocketFactory(newFactory);
		// Accepts every host name, as the certificate itself is not checked either.
		mHttpsURLConnection.setHostnameVerifier(new HostnameVerifier() {
			@Override
			public boolean verify(final String hostname, final SSLSession session) {
				return true;
			}
		});
	}
	@Override
	public String getHeaderField(final String key) {
		return mHttpsURLConnection.getHeaderField(key);
	}
	@Override
	public int getContentLength() {
		// Gives -1 when the server sends no length or the length does not fit in an int.
		return mHttpsURLConnection.getContentLength();
	}
	@Override
	public int getResponseCode() throws IOException {
		// Connects if needed and gives -1 when the response has no valid status line.
		return mHttpsURLConnection.getResponseCode();
	}
	@Override
	public InputStream getErrorStream() {
		// Gives null unless the request was made and the server returned an error with a body.
		return mHttpsURLConnection.getErrorStream();
	}
}
