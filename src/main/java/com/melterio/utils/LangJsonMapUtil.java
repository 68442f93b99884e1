/*
 * Loads a language file from the app assets and keeps each object assigned on a $Lang line as a
 * JSONObject, keyed by the text between that line's first and last double quotes. getInstance
 * hands out one shared instance, and build fills the map only when the display language changes.
 * The lookups return null until build has run, and an empty string when the name or key is
 * missing. The file is split with a brace counter, not a JavaScript parser, so each object must
 * begin on its $Lang line.
 */
package com.melterio.utils;

import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedHashMap;

import org.json.JSONObject;

public class LangJsonMapUtil {
	
	private static final String JSON_FILE_PREFIX = "www/app/language/lang_";
	public static LangJsonMapUtil mInstance = null;
	/**
	 * Insertion-ordered map from $Lang name to its parsed object; a later object with the same
	 * name replaces the earlier one.
	 */
	private LinkedHashMap<String, JSONObject> mJsonMap = new LinkedHashMap<String, JSONObject>();
	private String mCurrentLang = null;
	
	private LangJsonMapUtil() {
	}
	public static LangJsonMapUtil getInstance() {
		if(mInstance == null) {
			mInstance = new LangJsonMapUtil();
		}
		return mInstance;
	}
	
	public String getJsonParamStr(final String theJsonName, final String theJsonParam) {
		String result;
		// Null here means build has not run yet, which callers can tell apart from the empty
		// string given for a missing name or key.
		if(mCurrentLang == null) {
			result = null;
		}
		else {
			final JSONObject jsonObj = mJsonMap.get(theJsonName);
			result = "";
			if(jsonObj != null) {
				try {
					result = jsonObj.getString(theJsonParam);
				} catch (Exception e) {
					// do nothing
				}
			}
		}
		return result;
	}
	
	/**
	 * Reads theJsonParam inside the nested object theJsonObj; a missing nested object or key is
	 * logged and yields the empty string.
	 */
	public String getJsonParamStr(final String theJsonName, final String theJsonObj, final String theJsonParam) {
		String result;
		if(mCurrentLang == null) {
			result = null;
		}
		else {
			final JSONObject jsonObj = mJsonMap.get(theJsonName);
			result = "";
			if(jsonObj != null) {
				try {
					final JSONObject objectParam = jsonObj.getJSONObject(theJsonObj);
					result = objectParam.getString(theJsonParam);
				} catch (final Exception exception) {
					exception.printStackTrace();
				}
			}
		}
		return result;
	}
	/**
	 * @param theAssetManager - The asset manager for reading the JS file
	 * @param theDisplayLanguage
	 */
	public void build(final AssetManager theAssetManager, final String theDisplayLanguage) {
		// Repeated calls with the same language do nothing. mCurrentLang is set before reading, so
		// a read that fails still counts as done for that language.
		if(mCurrentLang == null || mCurrentLang.equals(theDisplayLanguage) == false) {
			mCurrentLang = theDisplayLanguage;
			try {
				final InputStream jsonInputStream = getJSONFileInputStream(theAssetManager);
				final BufferedReader jsonReader = new BufferedReader(new InputStreamReader(jsonInputStream));
				final StringBuilder jsonStr = new StringBuilder();
				String jsonName = "";
				boolean insideJson = false;
				int braceCounter = 0;
				int start = 0;
				String line;
				while((line = jsonReader.readLine()) != null) {
					if(insideJson == false) {
						if(line.contains("$Lang") == true) {
							insideJson = true;
							// For the line $Lang["menu"] = { the name becomes menu and the line is
							// cut to start at its first brace.
							jsonName = line.substring(line.indexOf("\"")+1, line.lastIndexOf("\""));
							line = line.substring(line.indexOf("{"));
						}
						else {
							continue;
						}
					}
					// A // is cut only when it comes after the line's last quote, so "k": "a//b",
					// // note keeps "k": "a//b", and drops the note.
					if(line.contains("//") == true && line.lastIndexOf("\"") < line.lastIndexOf("//")) {
						line = line.substring(0, line.indexOf("//", line.lastIndexOf("\""))); // remove line comment
					}
					start = 0;
					// Every { and } on the line moves braceCounter; when it returns to zero, this
					// line closes the current object.
					while ((start = line.indexOf("{", start)) != -1) {
						braceCounter++;
						start++;
					}
					start = 0;
					while ((start = line.indexOf("}", start)) != -1) {
						braceCounter--;
						start++;
					}
					if(braceCounter == 0) {
						// Drops whatever follows the last closing brace, such as a semicolon,
						// before parsing, then clears the buffer for the next object.
						line = line.substring(0, line.lastIndexOf("}")+1);
						insideJson = false;
						jsonStr.append(line);
						mJsonMap.put(jsonName, new JSONObject(jsonStr.toString()));
						jsonStr.delete(0, jsonStr.length());
					}
					else {
						jsonStr.append(line);
					}
				}
				jsonReader.close();
			} catch (final Exception exception) {
				// do nothing
			}
		}
	}
	/**
	 * @param theAssetManager - The asset manager for reading the JS file
	 * @return An input stream to for reading the JS file
	 * @throws IOException
	 */
	private InputStream getJSONFileInputStream(final AssetManager theAssetManager) throws IOException {
		// Only the first two characters pick the file, so en_US loads lang_en.js; a shorter value
		// throws here, and build catches it.
		final String lang = mCurrentLang.substring(0, 2); // get the first 2 characters (language is two characters)
		final String jsonFileSuffix = lang + ".js";
		InputStream jsonFileInputStream;
		try {
			jsonFileInputStream = theAssetManager.open(JSON_FILE_PREFIX + jsonFileSuffix);
		} catch(final IOException e) {
			// A language with no asset file falls back to the English file.
			jsonFileInputStream = theAssetManager.open(JSON_FILE_PREFIX + "en.js"); // English is default
		}
		return jsonFileInputStream;
	}
}
