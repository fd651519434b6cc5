package com.lanteza.wms.authentication.file;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Process wide cache of the password files: one AuthenticationPasswordFile per file path, so a
 * file is parsed once and reloaded by its own instance when it changes on disk.
 */
public class AuthenticationPasswordFiles
{
	/**
	 * Created when the class loads, so getInstance needs no locking.
	 */
	private static final AuthenticationPasswordFiles instance = new AuthenticationPasswordFiles();

	private Map<String, AuthenticationPasswordFile> passwordFiles = new HashMap<String, AuthenticationPasswordFile>();

	private AuthenticationPasswordFiles()
	{
	}

	public static AuthenticationPasswordFiles getInstance()
	{
		return instance;
	}

	/**
	 * Synchronized so two callers never create two instances for one path.
	 */
	public synchronized AuthenticationPasswordFile getPasswordFile(File file)
	{
		if (file == null)
			return null;

		// Keyed by absolute path, so relative and absolute names of one file share an entry. Links
		// or ".." segments to one file still get separate entries.
		String key = file.getAbsolutePath();
		AuthenticationPasswordFile passwordFile = passwordFiles.get(key);
		if (passwordFile == null)
		{
			passwordFile = new AuthenticationPasswordFile(file);
			passwordFiles.put(key, passwordFile);
		}
		return passwordFile;
	}
}
