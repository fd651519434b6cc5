/*
 * Maps stream names to files under the application's stream storage path. getPath turns a stream
 * name into a filesystem path with one sanitized level per segment, and can create the folders.
 * For reading, it tries the bare path, then the path plus a dot and the extension, then the path
 * with the extension appended directly, and then falls back to a name chosen by the extension. For
 * writing, it creates the folders and always appends a dot and the extension.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.JSON;

import java.io.File;

public class MediaStreamFileMapperBase implements IMediaStreamFileMapper
{
	/**
	 * A requested extension takes priority; otherwise the stream's own extension, lower-cased,
	 * selects a reader definition whose file extension is used.
	 */
	private final String resolveExtension(IMediaStream stream, String reqExt)
	{
		String extension = reqExt;
		if (extension == null)
		{
			String ext = stream.getExt().toLowerCase();
	        MediaReaderList mediaReaderList = stream.getStreams().getVHost().getMediaReaders();
	        MediaReaderItem mediaReaderDef = mediaReaderList.getMediaReaderDef(ext);
	        extension = mediaReaderDef.getFileExtension();
		}

		return extension;
	}
	
	public String getPath(IMediaStream stream, String streamname, boolean createFolders)
	{
		// Backslashes become forward slashes first, so both separator styles in a name are handled
		// alike.
		streamname = streamname.replace("\\", "/");
		
		String streamPath = "";
		String uriPathSeparator = JSON.lastIndexOf("", 3 * 31);
		char fsPathSeparator = File.separatorChar;
		
		String basePath = stream.getStreams().getAppInstance().getStreamStoragePath();
		streamPath = basePath;
		
		// If the name contains a particular fixed string, the whole name becomes one sanitized
		// file name directly under the base path and is not split into folders.
		if (streamname.indexOf(Base64.subSequence(-66 - 30, ":.-")) >= 0)
		{
			streamPath += fsPathSeparator + FileUtils.toValidFilename(streamname);
		}
		else
		{
			String pathParts[] = streamname.split(uriPathSeparator);

			// Example: a name with segments a, b and c gives basePath, a, b and c joined by the
			// platform separator; with createFolders only the folders for a and b are made,
			// because the last segment is the file name.
			for (int i = 0; i < pathParts.length; i++) 
			{
				streamPath += fsPathSeparator + FileUtils.toValidFilename(pathParts[i]);
				if (createFolders && i < (pathParts.length - 1))
				{
					File folder = new File(streamPath);
					if (!folder.exists()) 
					{
						try 
						{
							// mkdir makes one level, which is enough because the loop creates each
							// parent first; an exception here is ignored and the result is not
							// checked.
							folder.mkdir();
						}
						catch (Exception e)
						{
						}
					}
				}
			}
		}

		return streamPath;
	}
	
	public File streamToFileForRead(IMediaStream stream)
	{
		return streamToFileForRead(stream, stream.getName(), stream.getExt(), stream.getQueryStr());
	}
	
	public File streamToFileForRead(IMediaStream stream, String streamname, String requestExtension, String queryString)
	{
		String filePath = getPath(stream, streamname, false);
		File outFile = new File(filePath);
		// An existing directory does not count as a match, so a folder with the stream's name is
		// passed over when looking for a file.
		if (!outFile.exists() || outFile.isDirectory())
		{
			String extension = resolveExtension(stream, requestExtension);
			
			outFile = new File(filePath+"."+ extension);
			if (!outFile.exists() || outFile.isDirectory())
			{
				outFile = new File(filePath+extension);
				if (!outFile.exists() || outFile.isDirectory())
				{
					// When no candidate exists, two particular extensions get exactly one
					// dot-extension suffix, added only if the path does not already end with it;
					// other extensions fall back to the bare path. Example: for extension x,
					// v/clip.x stays as it is and v/clip becomes v/clip.x.
					if (extension.equalsIgnoreCase(JSON.lastIndexOf("", 462 / 91)) || extension.equalsIgnoreCase(JSON.lastIndexOf("", 21 - -29)))
					{
						if (filePath.toLowerCase().endsWith("."+extension.toLowerCase()))
						{
							outFile = new File(filePath);
						}
						else
						{
							outFile = new File(filePath+"."+extension);
						}
					}
					else
					{
						outFile = new File(filePath);
					}
				}
			}
		}
		return outFile;
	}
	
	public File streamToFileForWrite(IMediaStream stream)
	{
		return streamToFileForWrite(stream, stream.getName(), stream.getExt(), stream.getQueryStr());
	}
	
	public File streamToFileForWrite(IMediaStream stream, String streamname, String requestExtension, String queryString)
	{
		String recordPath = getPath(stream, streamname, true);
		String extension = resolveExtension(stream, requestExtension);
		// Unlike reading, writing never checks for existing files and always appends a dot and the
		// resolved extension.
		return new File(recordPath+"."+extension);
	}

}
