package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.application.IApplicationInstance;

/**
 * Transcoder settings of an application instance: which template files are
 * tried (comma separated, ${SourceStreamName} is replaced by the stream name)
 * and the folder they are looked up in.
 */
public class LiveStreamTranscoderApplicationContext
{
	private IApplicationInstance appInstance = null;

	/**
	 * Comma separated names, with the per stream template listed before the shared one.
	 */
	private String templateName = "${SourceStreamName}.xml,transrate.xml";
	private String templateDir = "${com.lanteza.wms.context.VHostConfigHome}/transcoder/templates";

	public LiveStreamTranscoderApplicationContext(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	public String getTemplateName()
	{
		return templateName;
	}

	/**
	 * Stored as given, with no check for null or empty values.
	 */
	public void setTemplateName(String templateName)
	{
		this.templateName = templateName;
	}

	public String getTemplateDir()
	{
		return templateDir;
	}

	public void setTemplateDir(String templateDir)
	{
		this.templateDir = templateDir;
	}
}
