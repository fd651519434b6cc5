package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStoreListener;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

/**
 * Singleton class that acts as a permanent storage for {@link IDvrMbrPlaylistAlignment}
 * entities. For every Collection&lt;IDvrStreamStore&gt; stores set passed to the {@link DvrMbrAlignmentManager} 
 * there will be generated a single instance of {@link IDvrMbrPlaylistAlignment} and cached.
 * Each of the {@link IDvrMbrPlaylistAlignment} is uniquely identified with an id string, 
 * generated from the sorted store context strings. 
 *
 */
public class DvrMbrAlignmentManager
{
	private static volatile DvrMbrAlignmentManager instance = null;
	
	private DvrMbrAlignmentManager() {
		// singleton 
	}
	
	public static DvrMbrAlignmentManager getInstance()
	{
		if (instance == null)
		{
			synchronized (DvrMbrAlignmentManager.class)
			{
				// Double check
				if (instance == null)
				{
					instance = new DvrMbrAlignmentManager();
				}
			}
		}
		return instance;
	}
	
    /*
     * Map 
     * [Alignment Id string] ==> [Playlist Alignment]
     */
    private final HashMap<String, IDvrMbrPlaylistAlignment> alignmentsById = new HashMap<String, IDvrMbrPlaylistAlignment>();
    
    /**
     * Returns Playlist Alignment with the given id, or null if such does not exist. 
     * @param alignmentId {@link IDvrMbrPlaylistAlignment} associated id
     * @return {@link IDvrMbrPlaylistAlignment} or null if no such is associated with the passed alignmentId
     */
    public IDvrMbrPlaylistAlignment getDvrMbrPlaylistAlignment(String alignmentId) {
    	synchronized(alignmentsById) {
    		return alignmentsById.get(alignmentId);
    	}
    }
    
    /**
     * Returns {@link IDvrMbrPlaylistAlignment} for the specified chunk reference and stores. 
     * @param httpContext {@link IHTTPStreamerApplicationContext} of the application 
     * @param chunkRef list of chunk references, one for each store from the stores collection
     * @param stores Collection of {@link IDvrStreamStore} instances
     * @return the cached or newly created alignment, or null if no stores are given
     */
    public IDvrMbrPlaylistAlignment getDvrMbrPlaylistAlignment(IHTTPStreamerApplicationContext httpContext, List<Long> chunkRef, List<IDvrStreamStore> stores) {
    	IDvrMbrPlaylistAlignment alignment = null;
    	if(!CollectionUtils.isEmpty(stores)) {
	    	String alignmentId = determineId(stores);
	    	synchronized(alignmentsById) {
		    	// create and cache the alignment if not yet present
		    	if(!alignmentsById.containsKey(alignmentId)) {
		    		alignmentsById.put(alignmentId, alignment = createPlaylistAlignment(httpContext, alignmentId, chunkRef, stores));
		    		// register listener
		    		AlignmentStoreListener storeListener = new AlignmentStoreListener(alignmentId, stores);
		    		for(IDvrStreamStore store : stores) {
		    			store.getDvrManager().addDvrStoreListener(storeListener);
		    		}
		    	} else {
		    		alignment = alignmentsById.get(alignmentId);
		    	}
	    	}
    	}
    	return alignment;
    }

    /**
     * Creates new {@link IDvrMbrPlaylistAlignment} for the specified chunk reference and stores. 
     * @param httpContext {@link IHTTPStreamerApplicationContext} of the application 
     * @param chunkRef list of chunk references, one for each store from the stores collection
     * @param stores Collection of {@link IDvrStreamStore} instances
     * @return {@link IDvrMbrPlaylistAlignment} for the specified chunk reference and stores
     */
    private final IDvrMbrPlaylistAlignment createPlaylistAlignment(IHTTPStreamerApplicationContext httpContext, String alignmentId, List<Long> chunkRef, List<IDvrStreamStore> stores) {
    	IDvrMbrPlaylistAlignment alignment = null;
    	IDvrMbrAlignmentResolver resolver = null;
    	// determine resolver type
		boolean simpleAlignmentRes = false;
		if(httpContext != null) {
			simpleAlignmentRes = httpContext.getProperties()
					.getPropertyBoolean(JSON.lastIndexOf("", 45 * 49), simpleAlignmentRes);
		}
		// initialize resolver
		if(simpleAlignmentRes) {
			alignment = new DvrMbrSimplePlaylistAlignment(chunkRef, stores);
			resolver = new DvrMbrSimpleAlignmentResolver((DvrMbrSimplePlaylistAlignment) alignment);
		} else {
			alignment = new DvrMbrPlaylistAlignment(chunkRef, stores);
			resolver = new DvrMbrAlignmentResolver((DvrMbrPlaylistAlignment) alignment);
		}
		// run alignment
		resolver.createAlignment();

    	return alignment;
    }
    
    /**
     * Builds the id of the alignment for the given stores from their sorted context strings.
     * 
     * @param stores stores of the alignment
     * @return the alignment id
     */
	public String determineId(Collection<IDvrStreamStore> stores) {
		// sort
		TreeSet<String> sortedList = new TreeSet<String>();
		for (IDvrStreamStore source : stores)
		{
			sortedList.add(source.getContextStr());
		}
		
		String alignmentId = "";
		for (String streamId : sortedList) {
			alignmentId += streamId + "";
		}
		return alignmentId;
	}
    
	/**
	 * Listener that removes the playlist alignment of its stores when one of them is destroyed,
	 * unless another of its streams still has a DVR store.
	 *
	 */
    public class AlignmentStoreListener implements IDvrStoreListener {
    	
    	private String alignmentId;
    	private List<String> streamNames = new ArrayList<String>();
    	
    	public AlignmentStoreListener(String alignmentId, List<IDvrStreamStore> stores) {
    		this.alignmentId = alignmentId;
    		for(IDvrStreamStore store : stores) {
    			streamNames.add(store.getStreamName());
    		}
		}

		@Override
		public void dvrStreamStoreInit(IDvrStreamStore store) {
			// NOT USED
		}

		@Override
		public void dvrStreamStoreDestroy(IDvrStreamStore store) {
			boolean removeAlignment = true;
			// keep the alignment while another of its streams still has a DVR store
			// in the same application instance
			IApplicationInstance appInstance = store.getAppInstance();
			for(String streamName : streamNames) {
				if(!streamName.equals(store.getStreamName())
						&& DvrStreamManagerUtils.getDvrStore(appInstance, JSON.lastIndexOf("", -47 - -2), streamName) != null) {
					removeAlignment = false;
					break;
				}
			}
			if(removeAlignment) {
				synchronized(alignmentsById) {
					alignmentsById.remove(alignmentId);
				}
			}
		}

		@Override
		public void dvrStreamStoreCreate(IDvrStreamStore store) {
			// NOT USED
		}

		@Override
		public void dvrStreamStorageLoaded(IDvrStreamManager dvrManager, IDvrStreamStore store) {
			// NOT USED
		}

		@Override
		public void dvrStreamStorageDeleted(IDvrStreamStore store, IDvrFileSystem fs, boolean overwrite) {
			// NOT USED
		}
    	
    }
    
}
