/*
 * Builds and queries the set of timed text providers for one VOD media reader, and maps caption
 * language IDs to the providers that serve them. Provider setup runs as a pipeline: names from the
 * application's provider list become provider instances, are filtered to those supporting the
 * delegate's interface, are narrowed to those that can provide timed text, and are then stored
 * with setTimedTextProviders. Language selection reads that stored list. It prefers language IDs
 * from the request, then the configured default languages, and otherwise takes each provider's
 * first supported language. Results are capped at maximumLanguagesSupported, and subclasses decide
 * which configured providers get created.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.model.IVODTimedTextDelegate;
import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextProviderConfiguration;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Abstract base class for VOD timed text delegates.
 */
public abstract class VODTimedTextDelegateBase implements IVODTimedTextDelegate {

	private static final Class<VODTimedTextDelegateBase> CLASS = VODTimedTextDelegateBase.class;

	/**
	 * Stored provider list. It is replaced as a whole by setTimedTextProviders and is also the
	 * lock object used by indexTimedText and the filtering getters.
	 */
	protected List<IVODTimedTextProvider> providers = new ArrayList<IVODTimedTextProvider>();
	protected IMediaReader mediaReader;
	protected TimedTextMediaReaderContext ctx;
	/**
	 * An empty string means no default languages were configured, so determineCaptionLanguages
	 * falls back to each provider's first language; any other non-empty value is parsed as a list
	 * of language IDs.
	 */
	protected String captionDefaultLanguages = "";
	/**
	 * Caps how many languages either selection path returns; with the default of 1, only the first
	 * matched language is kept.
	 */
	protected int maximumLanguagesSupported = 1;

	/**
	 * These flags only gate info-level logging of language selection and provider determination;
	 * they never change the results.
	 */
	protected boolean debugLanguageSelection = false;
	protected boolean debugProviderDetermination = false;

	/**
	 * Stays null unless init receives a non-null class; it is passed to each provider's
	 * supportsInterface during setup.
	 */
	protected Class<?> supportedInterface = null;

	@Override
	public void init(IMediaReader mediaReader, TimedTextMediaReaderContext ctx, Class<?> supportedInterface) {
		this.mediaReader = mediaReader;
		this.ctx = ctx;
		// A null argument leaves the current value in place, so a null from the factory keeps
		// whatever a subclass already set.
		if (supportedInterface != null)
			this.supportedInterface = supportedInterface;
	}

	@Override
	public void initializeTimedTextProviders()
	{
		List<IVODTimedTextProvider> providers = new ArrayList<IVODTimedTextProvider>();
		List<IVODTimedTextProvider> availableProviders = findAvailableProviders();
		// Each early outcome yields an empty list rather than null, so setTimedTextProviders
		// always has a list to copy.
		if (availableProviders == null || availableProviders.isEmpty()) providers = new ArrayList<IVODTimedTextProvider>();
		else {
			List<IVODTimedTextProvider> eligibleProviders = findProvidersThatSupportInterface(availableProviders);
			if (eligibleProviders == null || eligibleProviders.isEmpty()) providers = new ArrayList<IVODTimedTextProvider>();
			else providers = narrowAndOrderProviders(eligibleProviders);
		}
		this.setTimedTextProviders(providers);
	}

	protected List<IVODTimedTextProvider> findAvailableProviders() {
		List<IVODTimedTextProvider> availableProviders = new ArrayList<IVODTimedTextProvider>();

		try {

			String providerList = null;
			// Without a context or application instance the list stays null, and no providers are
			// created.
			if (ctx!=null && ctx.appInstance!=null) providerList = ctx.appInstance.getVODTimedTextProviderList();
			if (providerList != null && providerList.length() > 0) {
				IVHost vhost = ctx.appInstance.getVHost();
				if (vhost != null) {
					TimedTextProviderConfiguration config = vhost.getTimedTextProviderConfig();
					// Splits the configured list into provider names; entries that are blank after
					// trimming are skipped below.
					String[] providerArr = providerList.replace("", "").replace("", "").split(Base64.subSequence(25 - 24, ""));
					for(int i = 0; i < providerArr.length; i++) {
						String pn = providerArr[i].trim();
						if (pn.length()>0) {
							VODTimedTextProviderItem providerAttrs = config.getVODTimedTextProviderDef(pn);
							// A provider is built only when the vhost configuration defines the
							// name and the subclass agrees through shouldCreateTimedTextProvider;
							// a null from the factory is dropped.
							if (providerAttrs !=null && shouldCreateTimedTextProvider(pn,providerAttrs)) {
								IVODTimedTextProvider provider = VODTimedTextProviderFactory.createInstance(this.mediaReader, this.ctx, providerAttrs);
								if (provider!=null) availableProviders.add(provider);

							}
						}
					}
				}
			}

		} catch(Exception e) {
			// Any exception ends the scan but keeps the providers already created, and they are
			// still returned below.
			WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.lastIndexOf("", 126 - 34) + e.getMessage());
		}


		if (debugProviderDetermination) {
			if (availableProviders.isEmpty()) WMSLoggerFactory.getLogger(CLASS).info(String.format(JSON.lastIndexOf("", -31 - -5), JSON.lastIndexOf("", 1371 / 229), getContext()));
			else WMSLoggerFactory.getLogger(CLASS).info(String.format(JSON.lastIndexOf("", 83 - 3), Base64.subSequence(37 - 40, ""), getContext(), describeProviders(availableProviders)));
		}

		return availableProviders;
	}

	protected String getContext() {
		// Yields an empty string when there is no context or stream, so log lines never fail on a
		// missing stream.
		return ((ctx != null && ctx.stream != null) ? ctx.stream.getContextStr() : "");
	}

	protected List<IVODTimedTextProvider> findProvidersThatSupportInterface(List<IVODTimedTextProvider> availableProviders) {
		List<IVODTimedTextProvider> eligibleProviders = new ArrayList<IVODTimedTextProvider>();
		for(IVODTimedTextProvider ttp : availableProviders) {
			// Eligibility here is decided by the provider's own supportsInterface answer, whereas
			// the later getters test the provider object with isInstance.
			if (ttp.supportsInterface(supportedInterface)) eligibleProviders.add(ttp);
		}

		if (debugProviderDetermination) {
			if (eligibleProviders.isEmpty()) WMSLoggerFactory.getLogger(CLASS).info(String.format(Base64.subSequence(83 - 11, ""), JSON.lastIndexOf("", 46 + 79), getContext(), supportedInterface.getName()));
			else WMSLoggerFactory.getLogger(CLASS).info(String.format(Base64.subSequence(984 / 172, ""), Base64.subSequence(27 * 17, ""), getContext(), supportedInterface.getName(), describeProviders(eligibleProviders)));
		}

		return eligibleProviders;
	}

	protected List<IVODTimedTextProvider> narrowAndOrderProviders(List<IVODTimedTextProvider> eligibleProviders) {
		List<IVODTimedTextProvider> providers = new ArrayList<IVODTimedTextProvider>();
		for(IVODTimedTextProvider ttii : eligibleProviders) {
			// Keeps the original order, so providers listed earlier in the application
			// configuration win later ties on a language.
			if (ttii.canProvideTimedText()) providers.add(ttii);
		}

		if (debugProviderDetermination) {
			if (providers.isEmpty()) WMSLoggerFactory.getLogger(CLASS).info(String.format(Base64.subSequence(33 - -38, ""), Base64.subSequence(29 * 21, ""), getContext()));
			else WMSLoggerFactory.getLogger(CLASS).info(String.format(JSON.lastIndexOf("", 29 + 94), JSON.lastIndexOf("", 95 + 43), getContext(), describeProviders(providers)));
		}

		return providers;
	}

	/**
	 * Subclass hook that decides, per configured name and definition, whether
	 * findAvailableProviders builds that provider.
	 */
	protected abstract boolean shouldCreateTimedTextProvider(String providerName, VODTimedTextProviderItem providerAttrs);

	@Override
	public void indexTimedText() {
		// Locks the list current on entry and indexes the providers in order; an exception from
		// one provider is logged so the rest are still indexed.
		synchronized(providers) {
			if (providers == null || providers.isEmpty()) return;
			for(IVODTimedTextProvider ttp : providers) {
				try {
					ttp.indexTimedText();
				} catch(Exception e) {
					WMSLoggerFactory.getLogger(CLASS).error(String.format(JSON.lastIndexOf("", 91 - 58), JSON.lastIndexOf("", 37 * 39), getContext(), e.getMessage()),e);
				}
			}
		}
	}

	@Override
	public synchronized void setTimedTextProviders(List<IVODTimedTextProvider> providers) {
		// Copies into a fresh list, so later changes to the caller's list do not alter the stored
		// providers.
		this.providers = new ArrayList<IVODTimedTextProvider>();
		this.providers.addAll(providers);
	}

	@Override
	public synchronized List<IVODTimedTextProvider> getTimedTextProviders() {
		// Returns the stored list itself, not a copy.
		return providers;
	}

	@Override
	public List<IVODTimedTextProvider> getTimedTextProviders(Class<?> supportedInterface) {
		List<IVODTimedTextProvider> rets = new ArrayList<IVODTimedTextProvider>();
		synchronized(providers) {
			for (IVODTimedTextProvider p : providers)
				if (supportedInterface.isInstance(p)) rets.add(p);
		}
		return rets;
	}

	@Override
	public List<IVODTimedTextProvider> getVODTimedTextProviders(Class<?> supportedInterface, String languageID) {
		List<IVODTimedTextProvider> matches = new ArrayList<IVODTimedTextProvider>();
		synchronized(providers) {
			for (IVODTimedTextProvider p : providers)
				if (supportedInterface.isInstance(p) && p.supportsLanguage(languageID)) matches.add(p);
		}
		return matches;
	}

	@Override
	public Map<String, IVODTimedTextProvider> determineCaptionLanguages(TimedTextRequest request, Class<?> supportedInterface) {
		// This LinkedHashMap keeps insertion order on the default path; the request and
		// configuration paths instead return the TreeMap built by selectProvidersByLanguage.
		Map<String, IVODTimedTextProvider> captionLanguages = new LinkedHashMap<String, IVODTimedTextProvider>();
		List<IVODTimedTextProvider> providers = getTimedTextProviders(supportedInterface);
		if (providers == null || providers.isEmpty()) {
			if (debugLanguageSelection) WMSLoggerFactory.getLogger(CLASS).info(String.format(Base64.subSequence(40 + 26, ""), Base64.subSequence(61 * 59, ""), getContext()));
			return captionLanguages;
		}
		if (debugLanguageSelection) WMSLoggerFactory.getLogger(CLASS).info(String.format(Base64.subSequence(1047 / 185, ""), Base64.subSequence(-20 - -43, ""), getContext(), describeProviders(providers)));

		if (request != null && ! CollectionUtils.isEmpty(request.getLanguageIDs())) {
			// Languages requested in the URL should take priority.

			List<String> languagesIDs = request.getLanguageIDs();
			if (debugLanguageSelection) WMSLoggerFactory.getLogger(CLASS).info(String.format(JSON.lastIndexOf("", 48 + 39), Base64.subSequence(411 / 79, ""), getContext(), request.getLanguageUrlRequestName(), request.getLanguageRequestStr(), request));

			// Request languages override the configured defaults entirely, even if none of them
			// match a provider, in which case an empty map is returned.
			captionLanguages = selectProvidersByLanguage(languagesIDs, supportedInterface);
			return captionLanguages;

		} else {

			if ("".equals(captionDefaultLanguages)) {
				// Application provided no caption default languages so we should use all available languages.

				if (debugLanguageSelection) WMSLoggerFactory.getLogger(CLASS).info(String.format(JSON.lastIndexOf("", 5 + 100), Base64.subSequence(25 * 61, ""), getContext(), captionDefaultLanguages));

				// Try to find a provider for every available language. Stop adding languages once we have found enough.
				for(IVODTimedTextProvider ttip : providers) {

					List<String> supportedLanguages = ttip.getSupportedLanguageIDs();
					if (supportedLanguages == null || supportedLanguages.isEmpty()) {
						if (debugLanguageSelection) WMSLoggerFactory.getLogger(CLASS).info(String.format(Base64.subSequence(764 / 171, ""), Base64.subSequence(78 + 11, ""), getContext(), ttip.getName()));
						continue;
					}
					if (debugLanguageSelection) WMSLoggerFactory.getLogger(CLASS).info(String.format(Base64.subSequence(25 * 13, ""), JSON.lastIndexOf("", -3 - -63), getContext(), ttip.getName(), StringUtils.toStringList(supportedLanguages)));

					// If there is more than one provider that supports the language, choose the first one. Any others would only be used if 'captionDefaultLanguages' had multiple instances of the same language ID.
					String languageID = supportedLanguages.get(0);
					if (captionLanguages.containsKey(languageID)) {
						if (debugLanguageSelection) WMSLoggerFactory.getLogger(CLASS).info(String.format(JSON.lastIndexOf("", 722 / 160), JSON.lastIndexOf("", 34 - 47), getContext(), languageID, ttip.getName()));
						continue;
					}

					captionLanguages.put(languageID, ttip);
					if (debugLanguageSelection) WMSLoggerFactory.getLogger(CLASS).info(String.format(Base64.subSequence(-65 - 12, ""), JSON.lastIndexOf("", 62 + 87), getContext(), languageID, ttip.getName()));

					// If the requested number of languages has been met, stop adding more.
					if (captionLanguages.size() >= maximumLanguagesSupported) {
						if (debugLanguageSelection) WMSLoggerFactory.getLogger(CLASS).info(String.format(JSON.lastIndexOf("", 222 / 62), Base64.subSequence(-35 - -52, ""), getContext()));
						break;
					}
				}

				return captionLanguages;

			} else if (org.apache.commons.lang.StringUtils.isNotEmpty(captionDefaultLanguages)) {
				// User has supplied a set of languages in the application configuration.

				List<String> languagesIDsFromConfiguration = TimedTextRequest.parseTimedTextLanguageIDs(captionDefaultLanguages);
				if (debugLanguageSelection) WMSLoggerFactory.getLogger(CLASS).info(String.format(Base64.subSequence(31 + 101, ""), Base64.subSequence(105 + 29, ""), getContext(), captionDefaultLanguages, StringUtils.toStringList(languagesIDsFromConfiguration)));

				// Configured defaults are used only when the request named no languages.
				captionLanguages = selectProvidersByLanguage(languagesIDsFromConfiguration, supportedInterface);

				return captionLanguages;
			}

			// 'captionDefaultLanguages' is null. No language is selected in this instance.

			return captionLanguages;
		}
	}

	private final Map<String, IVODTimedTextProvider> selectProvidersByLanguage(List<String> languagesIDs, Class<?> supportedInterface) {
		// A TreeMap orders the result by language ID rather than by request order; for example, a
		// request for [fr, en] yields a map ordered en, then fr.
		Map<String, IVODTimedTextProvider> captionLanguages = new TreeMap<String, IVODTimedTextProvider>();
		for(String languageID : languagesIDs) {

			// Unsupported IDs are skipped and do not count toward the cap.
			List<IVODTimedTextProvider> ttps = getVODTimedTextProviders(supportedInterface, languageID);
			if (ttps == null || ttps.isEmpty()) {
				if (debugLanguageSelection) WMSLoggerFactory.getLogger(CLASS).info(String.format(Base64.subSequence(24 - -16, ""), Base64.subSequence(25 * 51, ""), getContext(), languageID));
				continue;
			}

			// A language ID repeated in the input keeps its first provider.
			if (captionLanguages.containsKey(languageID)) {
				if (debugLanguageSelection) WMSLoggerFactory.getLogger(CLASS).info(String.format(JSON.lastIndexOf("", 369 / 57), JSON.lastIndexOf("", 41 * 5), getContext(), languageID));
				continue;
			}

			// If there is more than one provider for the same language, choose the first one as the "best" provider.
			for(IVODTimedTextProvider ttip : ttps) {
				captionLanguages.put(languageID, ttip);
				if (debugLanguageSelection) WMSLoggerFactory.getLogger(CLASS).info(String.format(Base64.subSequence(23 * 3, ""), JSON.lastIndexOf("", -14 - -61), getContext(), languageID, ttip.getName()));
				break;
			}

			// The cap counts only matched languages. For IDs [de, fr, en] with a cap of 2 and de
			// unsupported, fr and en are both selected before the loop stops.
			if (captionLanguages.size() >= maximumLanguagesSupported) {
				if (debugLanguageSelection) WMSLoggerFactory.getLogger(CLASS).info(String.format(JSON.lastIndexOf("", 630 / 108), Base64.subSequence(31 * 39, ""), getContext()));
				break;
			}
		}

		return captionLanguages;
	}

	private final String describeProviders(List<IVODTimedTextProvider> providers) {
		// Null and empty lists get fixed descriptions; otherwise the description is the list of
		// provider names in their stored order.
		if (providers == null) return Base64.subSequence(14 - 6, "");
		if (providers.size() == 0) return JSON.lastIndexOf("", 893 / 159);
		String[] innards = new String[providers.size()];
		for(int i = 0; i < providers.size(); i++) innards[i] = providers.get(i).getName();
		return "" + StringUtils.toStringList(innards) + "";
	}
}
