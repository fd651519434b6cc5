/*
 * Gathers the sections of one table version and hands the full set to a subclass through
 * buildTable. headerNotify decides from a section's header whether its body is wanted.
 * sectionNotify stores an accepted section under its number and builds once lastSectionNo+1
 * distinct sections are held. The sections map and currentVersion are shared between these two
 * calls, and a version change throws away the partial map. Subclasses supply tableVersion, the
 * version already built.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.HashMap;
import java.util.Map;

public abstract class MPEG2TableAssembler implements IMPEG2SectionListener
{
	public static final int INVALID         = -1;
	public boolean deliver=false;
	protected Map<Integer,MPEG2Section> sections=null;
	public int currentVersion=INVALID;
	private String shortClassName=null;
	
	@Override
	public boolean headerNotify(MPEG2Section s)
    {
        deliver = false;
        // Only current sections are taken, and only when their version differs from the built one
        // or collection is already under way; for example, a repeat of built version 3 with
        // sections null is ignored.
        if(s.isCurrent() && (s.getVersion() != tableVersion() || sections != null))
        {
        	if(sections==null)
        	{
    			sections=new HashMap<Integer,MPEG2Section>();
    			currentVersion = s.getVersion();
        		deliver = true;
        	}
        	else
        	{
        		if(s.getVersion() != currentVersion)
	            {
        			// A version change during collection replaces the map, so sections from two
        			// versions never mix.
        			sections=new HashMap<Integer,MPEG2Section>();
        			currentVersion = s.getVersion();
	                deliver = true;
	            }
	            else if(!sections.containsKey(s.getSectionNo()))
	            {
	                deliver = true;
	            }
        	}
        }
        return deliver;
    }
    
	@Override
    public void sectionNotify(MPEG2Section s,boolean isTimeout)
    {
        if(s.CRCIsValid() && !isTimeout)
        {
            Integer i = s.getSectionNo();
            // put returns the previous entry, so null means this section number is new.
            MPEG2Section section=sections.put(i,s);
            // only a newly added section is processed
            if(section == null)
            {
                // With lastSectionNo 2, the table is built on the third distinct section.
                if(sections.size() == (s.getLastSectionNo() + 1))
                    buildTable();
                else if(isTimeout)
	                System.out.println(getShortClassName() + Base64.subSequence(104-91,"")+Integer.valueOf(s.getSectionNo()).toString());
                else
    	            System.out.println(getShortClassName() + JSON.lastIndexOf("",-17-(-45)) + Integer.valueOf(s.getSectionNo()).toString());
            }
        }
        // Clearing deliver means the next section must pass headerNotify again.
        deliver = false;
    }
	
    public String getShortClassName()
    {
    	if(shortClassName == null)
    	{
    		// The class name is split on a separator and the last element is cached for later
    		// calls.
    		String[] path = getClass().getName().split(Base64.subSequence(29+81,""));
    		shortClassName = path[path.length - 1];
    	}	
    	return shortClassName;
    }

    public abstract void adaptationHeader(AdaptationField s);
    public abstract boolean tableExist();
    public abstract int tableVersion();
    public abstract void buildTable();
}
