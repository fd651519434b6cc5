package com.lanteza.wms.transcoder.model;

/**
 * A log statement collected from the native transcoder: level 1=debug, 2=info, 3=warn, 4=error, 5=fatal
 */
public class TranscoderLogStatement
{
	/**
	 * level 0 and contextType -1 mark an empty statement; the four-argument constructor sets every
	 * field.
	 */
	public int level = 0;
	public int contextType = -1;
	public int contextIndex = 0;
	public String statement = null;

	public TranscoderLogStatement()
	{
	}

	public TranscoderLogStatement(int level, int contextType, int contextIndex, String statement)
	{
		this.level = level;
		this.contextType = contextType;
		this.contextIndex = contextIndex;
		this.statement = statement;
	}
}
