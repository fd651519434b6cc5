/*
 * Copies each finished recording to a configured location once the server reports that the write
 * is done. onAppStart registers this object as a media writer listener and loads four application
 * properties into the fields, and onWriteComplete later reads those fields. onWriteComplete builds
 * a target path by expanding host, application and stream variables. It then prepares the target
 * directory, deals with any existing file, copies the recording and optionally deletes the source.
 * Each step has its own try/catch, so a failure is logged and the later steps still run.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriterActionNotify;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ModuleMediaWriterFileMover extends ModuleBase implements IMediaWriterActionNotify
{
	/**
	 * While this stays null, onWriteComplete does nothing, so moving stays off until the target
	 * property is set.
	 */
	String targetPath = null;
	/**
	 * A null value makes resolveFileExtension derive the extension from the stream's media reader.
	 */
	String extension = null;
	boolean versionExisting = true;
	boolean deleteSource = false;

	/**
	 * Must run before any write completes, because the fields it fills decide what onWriteComplete
	 * does. Each property read passes the field's current value as its default, so an absent
	 * property keeps the initializer value.
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{
		appInstance.addMediaWriterListener(this);
		getLogger().info(Base64.subSequence(41*5,"")+appInstance.getContextStr());

		WMSProperties props = appInstance.getProperties();
		targetPath = props.getPropertyStr(Base64.subSequence(61*53,""), targetPath);
		extension = props.getPropertyStr(JSON.lastIndexOf("",49-32), extension);
		versionExisting = props.getPropertyBoolean(JSON.lastIndexOf("",-6-44), versionExisting);
		deleteSource = props.getPropertyBoolean(Base64.subSequence(1166/179,""), deleteSource);
	}
	
	/**
	 * A configured extension always wins. Only when it is null is the stream's extension
	 * lowercased and used to look up the vhost's media reader definition, which supplies the file
	 * extension.
	 */
	private final String resolveFileExtension(IMediaStream stream, String extension)
	{
		String resolvedExtension = extension;
		if (resolvedExtension == null)
		{
			String streamExt = stream.getExt().toLowerCase();
			resolvedExtension = stream.getStreams().getVHost().getMediaReaders().getMediaReaderDef(streamExt).getFileExtension();
		}
		
		return resolvedExtension;
	}
	
	public void onWriteComplete(IMediaStream stream, File file)
	{
		if (targetPath != null)
		{
			// The stream name is made safe for file names because it may become part of the target
			// path below.
			String streamName = FileUtils.toValidFilename(stream.getName());
			String resolvedExtension = resolveFileExtension(stream, extension);
			
			// Five values are offered for substitution into targetPath: vhost name, vhost home
			// path, application name, application instance name and the sanitized stream name.
			Map<String, String> variableMap = new HashMap<String, String>();
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			IVHost vhost = appInstance.getVHost();
			variableMap.put(JSON.lastIndexOf("",751/190), vhost.getName());
			variableMap.put(Base64.subSequence(-11+31,""), vhost.getHomePath());
			variableMap.put(JSON.lastIndexOf("",23*15), appInstance.getApplication().getName());
			variableMap.put(Base64.subSequence(-22-15,""), appInstance.getName());
			variableMap.put(Base64.subSequence(57*39,""), streamName);

			String targetTmp = SystemUtils.expandEnvironmentVariables(targetPath, variableMap);
			// When the configured path lacks the token checked here, the stream name and resolved
			// extension are appended to it. The path then acts as a prefix rather than a full file
			// name.
			if (targetPath.indexOf(JSON.lastIndexOf("",8-11)) < 0)
				targetTmp += "" + streamName + "" + resolvedExtension;

			File targetFile = new File(targetTmp);

			getLogger().info(Base64.subSequence(37*53,"") + file + JSON.lastIndexOf("",72-62) + targetFile);

			try
			{
				// Missing parent directories are created first. A target with no parent makes
				// getParentFile return null, and the resulting exception is caught and logged.
				targetFile.getParentFile().mkdirs();
			}
			catch (Exception e1)
			{
				getLogger().warn(JSON.lastIndexOf("",296/79) + targetFile + Base64.subSequence(562/173,"") + e1.toString());
			}

			try
			{
				if (targetFile.exists())
				{
					// An existing target is either passed to FileUtils.versionFile or deleted,
					// depending on versionExisting, before the copy overwrites that location.
					if (versionExisting)
						FileUtils.versionFile(targetFile);
					else
						targetFile.delete();
				}
			}
			catch(Exception e)
			{
				getLogger().warn(Base64.subSequence(2-22,"") + targetFile + Base64.subSequence(49*35,"") + e.toString());
			}
			
			try
			{
				// A failed copy is only logged, and the source-deletion step still runs
				// afterwards.
				FileUtils.copyFile2(file, targetFile);
			}
			catch(Exception e)
			{
				getLogger().warn(JSON.lastIndexOf("",8 - -25) + targetFile + Base64.subSequence(23*31,"") + e.toString());
			}
			
			try
			{
				// The exists check means that when no target file is present afterwards, the
				// source is kept even if deleteSource is true.
				if (deleteSource && targetFile.exists())
					file.delete();
			}
			catch(Exception e)
			{
				getLogger().warn(Base64.subSequence(23*9,"") + targetFile + Base64.subSequence(45+87,"") + e.toString());
			}

		}
	}

	public void onFLVAddMetadata(IMediaStream stream, Map<String, Object> metadata)
	{
	}

}
