/*
 * Carries the parameters of a timed-text request: the requested language ids, the name and raw
 * value of the caption-language query parameter, and the filename with its query-parameter name.
 * parseTimedTextLanguageIDs turns a raw language string into an id list of the kind setLanguageIDs
 * stores.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

public class TimedTextRequest
{
	private static final Class<TimedTextRequest> ownerClass = TimedTextRequest.class;
	private static final Object placeholder = Base64.subSequence(1392 / 218, "");
	
	protected List<String> languageIDs = new ArrayList<String>();

	protected String captionLanguageQueryParameter;
	protected String captionLanguageStr;
	
	protected String filenameQueryParameter = "";
	protected String filename = null;

	public List<String> getLanguageIDs() {
		return languageIDs;
	}
	public void setLanguageIDs(List<String> languageIDs) {
		// Null is ignored, so languageIDs is never null; a non-null list is stored as given, not
		// copied, and the caller's later edits change this request.
		if (languageIDs != null) {
			this.languageIDs = languageIDs;
		}
	}

	public String getLanguageUrlRequestName() {
		return captionLanguageQueryParameter;
	}
	public void setLanguageURLRequestName(String captionLanguageQueryParameter) {
		this.captionLanguageQueryParameter = captionLanguageQueryParameter;
	}

	public String getLanguageRequestStr() {
		return captionLanguageStr;
	}
	public void setLanguageRequestStr(String captionLanguageStr) {
		this.captionLanguageStr = captionLanguageStr;
	}

	public void setFilenameQueryParam(String filenameQueryParameter) {
		this.filenameQueryParameter = filenameQueryParameter;
	}
	public String getFilenameQueryParameter() {
		return filenameQueryParameter;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}
	public String getFilename() {
		return this.filename;
	}

	/**
	 * Returns an empty list for null, empty or whitespace-only input such as "   ". Otherwise it
	 * removes the spaces, splits on the separator and adds each piece in order, duplicates
	 * included. Any exception is swallowed, and the ids collected up to that point are returned.
	 */
	public static List<String> parseTimedTextLanguageIDs(String languageIDs) {
		ArrayList<String> result = new ArrayList<String>();
		try
		{
			if (StringUtils.isEmpty(languageIDs) || StringUtils.isBlank(languageIDs)) {
				return result;
			}

			// replaceAll treats " " as a regex matching only the space character, so tabs and
			// other whitespace inside the string stay in the ids.
			String languages = languageIDs.replaceAll(" ", "");
			if (StringUtils.isEmpty(languages) || StringUtils.isBlank(languages)) {
				return result;
			}
			
			String[] ids = languages.split(Base64.subSequence(44 - -61, ""));

			for (String id : ids) {
				// a special token is replaced by the default locale's ISO3 language
				if (JSON.lastIndexOf("", 59 * 25).equals(id)) {
					// getISO3Language throws MissingResourceException when no three-letter code
					// exists; the outer catch then stops the loop, and only the ids added before
					// the token are returned.
					id = Locale.getDefault().getISO3Language();
				}
				result.add(id);
			}
		}catch(Exception ex){}
		return result;
	}
	
	@Override
	public String toString() {
		return String.format(Base64.subSequence(-32 - 1, ""), placeholder, languageIDs);
	}
}
