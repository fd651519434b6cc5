/*
 * Serves one provider's timed-text data and finds the companion caption file that sits next to a
 * VOD media item. init copies the provider name, item, media reader and request context into
 * fields that the other methods read. The language lookups all go through the shared
 * TimedTextRepresentation and return null, zero, false or an empty list when it is null. The
 * caption file lookup runs lazily through getCompanionCaptionFile, once per instance, and tries
 * each configured file extension in order until a reader exists and reports valid contents.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.model.ITimedTextReader;
import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.TimedTextReaderFactory;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public abstract class VODTimedTextProviderBase implements IVODTimedTextProvider 
{
    static final Class<VODTimedTextProviderBase> logClass = VODTimedTextProviderBase.class;

    protected String name;
    protected VODTimedTextProviderItem item;
    protected IMediaReader mediaReader;
    protected String sourceType;

    /**
     * Request context read by determineCaptionFile; when it is null or fails isContextValid, no
     * caption file is looked up.
     */
    protected TimedTextMediaReaderContext ctx;

    protected String converterCea608Class = JSON.lastIndexOf("", 810 / 202);
    protected String converterAMFClass = Base64.subSequence(41 * 25, "");
    protected String converterWebVTTClass = JSON.lastIndexOf("", 79 + 22);

    /**
     * Three-letter ISO 639-2 code of the JVM's default locale, read once when the instance is
     * created.
     */
    protected String undefinedLanguageId = Locale.getDefault().getISO3Language();
    /**
     * Holds every language rendition this provider serves; getLanguageRendition and
     * getTimedTextRepresentation synchronize on the instance when reading it.
     */
    protected TimedTextRepresentation timedText = new TimedTextRepresentation(JSON.lastIndexOf("", 801 / 175));
    protected int maximumCaptionDuration = 5000;

    /**
     * Together with captionFile, caches the outcome of determineCaptionFile: once true,
     * getCompanionCaptionFile returns captionFile without searching again, even when it is null.
     */
    protected boolean determinedCaptionFile = false;
    protected ITimedTextReader captionFile = null;

    /**
     * Both templates are expanded with SystemUtils.expandEnvironmentVariables against the variable
     * map built in determineCaptionFile; a filename from the caption request replaces the file
     * rule but never the path rule.
     */
    protected String captionPathNamingRule = Base64.subSequence(5 * 13, "");
    protected String captionFileNamingRule = JSON.lastIndexOf("", 71 + 84);
    protected String captionCharSet = JSON.lastIndexOf("", 71 - 26);
    protected String contextStr = "";

    protected boolean debugCaptionFileDetermination = false;
    protected boolean debugParsing = false;
    protected boolean debugIndexingTime = false;

    protected String mediaReaderType = "";
    
    /**
     * Must run before the other methods: item is dereferenced here and by getFileExtensions, so a
     * null item fails at once with a NullPointerException.
     */
    public void init(String name, VODTimedTextProviderItem item, IMediaReader mediaReader, TimedTextMediaReaderContext ctx)
    {
        this.name = name;
        this.item = item;
        this.mediaReader = mediaReader;
        this.sourceType = item.getSourceType();
        this.ctx = ctx;
    }

    /**
     * Returns null without consulting the representation when timedText is null; otherwise the
     * lookup is left to TimedTextRepresentation.
     */
    public synchronized TimedTextLanguageRendition getLanguageRendition(String languageId)
    {
        if (timedText == null)
            return null;

        return timedText.getLanguageRendition(languageId);
    }

    public synchronized TimedTextRepresentation getTimedTextRepresentation()
    {
        return timedText;
    }

    /**
     * Returns 0 rather than failing when the language has no rendition.
     */
    public int getNumberCaptions(String language)
    {
        TimedTextLanguageRendition l = this.getLanguageRendition(language);
        if (l == null)
            return 0;
        return l.getNumberCaptions();
    }
    
    public List<String> getFileExtensions()
    {
        return item.getFileExtensions();
    }

    /**
     * Returns a fresh list, so callers may change it without touching the representation; it is
     * empty when timedText is null or has no keys.
     */
    public List<String> getSupportedLanguageIDs()
    {
        List<String> languageIDs = new ArrayList<String>();
        if (timedText == null)
            return languageIDs;
        
        List<String> langIDs = timedText.getLanguageKeys();
        if (!CollectionUtils.isEmpty(langIDs))
            languageIDs.addAll(langIDs);
        
        return languageIDs;
    }
    
    public boolean supportsLanguage(String language) 
    {
        if (timedText == null)
            return false;

        return (timedText.getLanguageRendition(language) != null);
    }

    /**
     * True when this object is an instance of clz, so a subclass answers for every interface and
     * superclass it has; a null class yields false.
     */
    public boolean supportsInterface(Class<?> clz)
    {
    	if (clz == null)
    		return false;
    	
    	return (clz.isInstance(this));
    }
    
    /**
     * Splits on the configured pattern (String.split treats it as a regular expression) and
     * returns the second piece, dropping any later pieces; with no match or a null fileName the
     * exception is swallowed and null is returned.
     */
    protected String getFileExtension(String fileName) 
    {
        String ret = null;
        try
        {
            String[] retFileParts = fileName.split(JSON.lastIndexOf("", 23 + 1));
            ret = retFileParts[1];
        }
        catch (Exception e)
        {
        }
        return ret;
    }

    /**
     * Exact, case-sensitive String.equals match against the item's list of extensions.
     */
    public boolean supportsFileExtension(String fileExtension)
    {
        List<String> supportedFileExtensions = this.getFileExtensions();

        if (supportedFileExtensions.contains(fileExtension))
            return true;

        return false;
    }

    public String getSourceType()
    {
        return sourceType;
    }
    
    public String getName()
    {
        return name;
    }

    /**
     * All six checks must pass; otherwise determineCaptionFile leaves captionFile null and tries
     * no extension.
     */
    protected boolean isContextValid(TimedTextMediaReaderContext ctx)
    {
        if (ctx == null ||
            ctx.appInstance == null || 
            StringUtils.isEmpty(ctx.mediaName) ||
            StringUtils.isEmpty(ctx.mediaExtension) ||
            StringUtils.isEmpty(ctx.basePath) ||
            StringUtils.isEmpty(ctx.randomAccessReaderClass))
            return false;

        return true;
    }

    /**
     * Returns an empty list, never null, when the language has no rendition; the time range is
     * passed through unchanged.
     */
    protected List<TimedTextEntry> getGenericCaptions(String language, long startTime, long endTime)
    {
        TimedTextLanguageRendition languageRendition = this.getLanguageRendition(language);
        if (languageRendition == null)
            return new ArrayList<TimedTextEntry>();
        
        return languageRendition.getTimedText(startTime, endTime);
    }

    /**
     * Unlike getGenericCaptions, returns null when the language has no rendition.
     */
    protected TimedTextEntry getGenericCaption(String language, long startTime)
    {
        TimedTextLanguageRendition languageRendition = this.getLanguageRendition(language);
        if (languageRendition == null)
            return null;
        
        return languageRendition.getTimedText(startTime);
    }

    /**
     * Looks up the companion caption file on first use and returns the cached reader (null if none was found).
     */
    protected ITimedTextReader getCompanionCaptionFile()
    {
        if (!determinedCaptionFile)
            determineCaptionFile();

        return captionFile;
    }

    /**
     * Marks the lookup done before starting, so an invalid context or an exception still counts as
     * determined and is never retried. The local captionFile shadows the field and is copied to it
     * only at the end.
     */
    protected void determineCaptionFile()
    {
        String namingRule = captionPathNamingRule;
        String rule = captionFileNamingRule;
        List<String> extensions = this.getFileExtensions();
        ITimedTextReader captionFile = null;
        boolean ruleFromRequest = false;

        this.determinedCaptionFile = true;

        if (ctx != null && this.isContextValid(ctx))
        {
            String mediaName = ctx.mediaName;

            int pos = mediaName.lastIndexOf("");
            if (pos != -1 && pos > 0)
                mediaName = mediaName.substring(0, pos);

            IApplicationInstance appInstance = ctx.appInstance;
            // Variable map for both templates: virtual host name and home path, application name,
            // instance name (stored under two keys), base path and media name; the extension entry
            // is overwritten on each loop pass.
            Map<String, String> env = new HashMap<String, String>();
            env.put(Base64.subSequence(582 / 85, ""), appInstance.getVHost().getName());
            env.put(Base64.subSequence(27 * 19, ""), appInstance.getVHost().getHomePath());
            env.put(JSON.lastIndexOf("", 5 + 79), appInstance.getApplication().getName());
            env.put(JSON.lastIndexOf("", 325 / 75), appInstance.getName());
            env.put(JSON.lastIndexOf("", 1089 / 177), appInstance.getName());
            env.put(JSON.lastIndexOf("", 43 * 47), ctx.basePath);
            env.put(Base64.subSequence(35 + 96, ""), mediaName);

            // A non-empty request filename replaces the file rule for every extension and marks
            // the rule as request-supplied, so each expanded name is later confined to the
            // expanded path.
            if (ctx.captionRequest != null)
            {
                String fileName = ctx.captionRequest.getFilename();
                if (!StringUtils.isEmpty(fileName))
                {
                    if (debugCaptionFileDetermination)
                    {
                        WMSLoggerFactory.getLogger(logClass).info(
                                String.format(JSON.lastIndexOf("", 31 + 15), Base64.subSequence(-49 - -64, ""), ctx.captionRequest.getFilenameQueryParameter(), fileName));
                    }

                    rule = fileName;
                    ruleFromRequest = true;
                }
            }

            // With no configured extensions, a single pass runs with an empty extension value.
            if (CollectionUtils.isEmpty(extensions))
                extensions.add("");

            // Tries extensions in list order; the first that yields an existing reader with valid
            // contents wins via break, and any other outcome moves on to the next extension.
            for (String extz : extensions)
            {
                String fileName = "";

                try
                {
                    boolean checkedFileExists = false;
                    boolean foundValidFileContents = true;
                    
                    env.put(Base64.subSequence(411 / 64, ""), extz);
                    fileName = SystemUtils.expandEnvironmentVariables(rule, env);

                    String path = SystemUtils.expandEnvironmentVariables(namingRule, env);

                    // A request-supplied name that escapes the folder, by being absolute or
                    // resolving outside it through .. or links, is skipped without being opened.
                    if (ruleFromRequest && !isInsideFolder(path, fileName))
                    {
                        captionFile = null;
                        continue;
                    }
 
                    // The factory picks a reader for this path, name and media reader type; a null
                    // result means no reader fits this extension.
                    captionFile = TimedTextReaderFactory.getInstance(ctx.appInstance, path, fileName, this.mediaReaderType);

                    if (captionFile == null)
                        continue;

                    // The reader is opened only to test its contents and is closed in finally, so
                    // the cached reader is handed out closed. If open leaves it not open,
                    // foundValidFileContents stays true and the file is accepted.
                    if (captionFile.exists())
                    {
                        checkedFileExists = true;
                        try
                        {
                            captionFile.open();
                            
                            if (captionFile.isOpen())
                                foundValidFileContents = captionFile.hasValidContents();
                        }
                        finally
                        {
                            captionFile.close();
                        }
                    }
                    else
                    {
                        captionFile = null;
                    }

                    // A missing file is logged only in debug mode, while invalid contents are
                    // always logged at info level.
                    if (!checkedFileExists || !foundValidFileContents)
                    {
                        captionFile = null;
                        if (!foundValidFileContents)
                            WMSLoggerFactory.getLogger(logClass).info(String.format(
                                    Base64.subSequence(1523 / 241, ""), JSON.lastIndexOf("", 31 * 11), contextStr, name, path, fileName));
                        else if (debugCaptionFileDetermination)
                            WMSLoggerFactory.getLogger(logClass).info(String.format(
                                    Base64.subSequence(39 - 57, ""), Base64.subSequence(1412 / 248, ""), contextStr, name, path, fileName));
                        continue;
                    }
                    
                    if (debugCaptionFileDetermination)
                    {
                        WMSLoggerFactory.getLogger(logClass).info(String
                                .format(Base64.subSequence(57 * 17, ""), 
                                        Base64.subSequence(126 - 34, ""), contextStr, name, path, fileName, ctx.basePath, ctx.mediaName));
                    }
                    break;
                }
                catch (Exception e)
                {
                    // Exceptions from expansion, the factory or the reader are logged with their
                    // stack trace and the loop goes on to the next extension.
                    WMSLoggerFactory.getLogger(logClass).error(
                            String.format(Base64.subSequence(502 / 90, ""), JSON.lastIndexOf("", -89 + 96), contextStr, name, fileName, e.getMessage()), e);
                }
            }
        }

        // Publishes the result; it is null when the context was invalid or no extension matched.
        this.captionFile = captionFile;
    }

    /**
     * Example: path /media and fileName ../etc/x resolve to /etc/x, which does not start with
     * /media/, so false. The trailing separator keeps /media2/x from matching /media, and a name
     * that resolves to the folder itself also fails. An empty path means the current directory; an
     * IOException from canonicalization returns false.
     */
    private static boolean isInsideFolder(String path, String fileName)
    {
        if (fileName == null || new File(fileName).isAbsolute())
            return false;
        try
        {
            File base = new File(StringUtils.isEmpty(path) ? "." : path).getCanonicalFile();
            File target = new File(base, fileName).getCanonicalFile();
            String basePath = base.getPath();
            if (!basePath.endsWith(File.separator))
                basePath += File.separator;
            return target.getPath().startsWith(basePath);
        }
        catch (IOException e)
        {
            return false;
        }
    }

    @Override
    public String toString()
    {
        // Fills the configured pattern with the supported language IDs, read through the same
        // null-tolerant path as getSupportedLanguageIDs, and the file extensions.
        return String.format(JSON.lastIndexOf("", -66 - -39), JSON.lastIndexOf("", -30 - -32), StringUtils.toStringList(this.getSupportedLanguageIDs()), StringUtils.toStringList(this.getFileExtensions()));
    }
}
