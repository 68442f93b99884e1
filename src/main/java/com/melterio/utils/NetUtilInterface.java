package com.melterio.utils;

import android.content.Context;

import com.melterio.FASTcloud.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.security.GeneralSecurityException;

/**
 * Base for HTTPS access. The concrete class is named in a string resource and loaded by
 * reflection, so it needs a public no-argument constructor.
 */
public abstract class NetUtilInterface {
	
	private static Class<?> sNetUtilClass;
	
	/**
	 * create a new instance of the class from the xml key 'netUtilInterface'
	 * @param theContext
	 * @param theUrlStr
	 * @return a new instance of the class from the xml key 'netUtilInterface'
	 * @throws ClassNotFoundException
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws MalformedURLException
	 */
	public static final NetUtilInterface createInterface(final Context theContext, final String theUrlStr) throws Exception {
		// Throws if the resource names a missing class or one that cannot be instantiated; init
		// runs only after the type check succeeds.
		final Object netUtilInstance = getConcreteClass(theContext).newInstance();
		final boolean isNotNetUtil = netUtilInstance instanceof NetUtilInterface == false;
		if(isNotNetUtil == true) {
			throw new ClassNotFoundException("the class " + sNetUtilClass.getName() + " not implements the interface NetUtilInterface");
		}
		final NetUtilInterface instance = (NetUtilInterface) netUtilInstance;
		instance.init(theUrlStr);
		return instance;
	}
	//------------------------------------ private static methods ------------------------------------//
	/**
	 * @return the class that derives from NetUtilInterface and was set in the xml key 'netUtilInterface'
	 * @throws ClassNotFoundException
	 */
	private static Class<?> getConcreteClass(final Context theContext) throws ClassNotFoundException {
		// Resolved once per process; later changes to the resource are not seen until restart.
		if(null == sNetUtilClass) {
			final String interfaceClassName = theContext.getResources().getString(R.string.netUtilInterface);
			sNetUtilClass = Class.forName(interfaceClassName);
		}
		return sNetUtilClass;
	}
	//------------------------------------ public instance methods ------------------------------------//
	/**
	 * create the concrete instance of NetUtilInterface
	 * @param theUrlStr
	 * @throws MalformedURLException
	 */
	protected abstract void init(final String theUrlStr) throws MalformedURLException;
	/**
	 * calls the original HttpsURLConnection connect
	 * @throws IOException
	 */
	public abstract void connect() throws IOException;
	/**
	 * calls the original HttpsURLConnection disconnect
	 */
	public abstract void disconnect();
	/** 
	 * calls the original HttpsURLConnection getInputStream 
	 * @throws IOException
	 */
	public abstract InputStream getInputStream() throws IOException;
	/** 
	 * calls the original HttpsURLConnection getOutputStream 
	 * @throws IOException
	 */
	public abstract OutputStream getOutputStream() throws IOException;
	/**
	 * calls the original HttpsURLConnection setDoInput 
	 * @param newValue
	 */
	public abstract void setDoInput(final boolean newValue);
	/**
	 * calls the original HttpsURLConnection setDoOutput 
	 * @param newValue
	 */
	public abstract void setDoOutput(final boolean newValue);
	/**
	 * calls the original HttpsURLConnection setRequestMethod 
	 * @param method
	 * @throws ProtocolException
	 */
	public abstract void setRequestMethod(final String method) throws ProtocolException;
	/**
	 * calls the original HttpsURLConnection setUseCaches 
	 * @param newValue
	 */
	public abstract void setUseCaches(final boolean newValue);
	/**
	 * calls the original HttpsURLConnection setChunkedStreamingMode 
	 * @param chunkLength
	 */
	public abstract void setChunkedStreamingMode(final int chunkLength);
	/**
	 * calls the original HttpsURLConnection setFixedLengthStreamingMode 
	 * @param contentLength
	 */
	public abstract void setFixedLengthStreamingMode(final int contentLength);
	/**
	 * calls the original HttpsURLConnection setRequestProperty 
	 * @param field
	 * @param newValue
	 */
	public abstract void setRequestProperty(final String field, final String newValue);
	/**
	 * calls the original HttpsURLConnection addRequestProperty 
	 * @param field
	 * @param newValue
	 */
	public abstract void addRequestProperty(final String field, final String newValue);
	/**
	 * calls the original HttpsURLConnection setInstanceFollowRedirects
	 * @param followRedirects
	 */
	public abstract void setInstanceFollowRedirects(final boolean followRedirects);
	/**
	 * calls the original HttpsURLConnection setConnectTimeout 
	 * @param timeoutMillis
	 */
	public abstract void setConnectTimeout(final int timeoutMillis);
	/**
	 * set the original HttpsURLConnection to trust every certificate chain and every host name
	 * @throws GeneralSecurityException
	 */
	public abstract void setSecureConnectionToTurstAll() throws GeneralSecurityException;
	/**
	 * calls the original HttpsURLConnection getHeaderField 
	 * @param key
	 */
	public abstract String getHeaderField(final String key);
	/**
	 * calls the original HttpsURLConnection getContentLength
	 */
	public abstract int getContentLength();
	/**
	 * calls the original HttpsURLConnection getResponseCode
	 * @throws IOException
	 */
	public abstract int getResponseCode() throws IOException;
	/**
	 * calls the original HttpsURLConnection getErrorStream
	 */
	public abstract InputStream getErrorStream();
}
