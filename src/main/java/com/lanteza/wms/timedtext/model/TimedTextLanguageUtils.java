/*
 * Keeps a static, in-memory table of ISO 639 language mappings and answers lookups by two-letter
 * code, by three-letter code and by display name. The table is two HashMaps filled during class
 * initialization by initializeLanguageMappings, which builds one ISO639LanguageMapping per
 * language and passes each to addLanguage. Both maps share the same mapping object, and any
 * alternative three-letter codes become extra keys in the three-letter map. The conversion, lookup
 * and resolve methods read those maps directly, while addLanguage and removeLanguage let callers
 * change the shared table after startup. resolveLanguageToISO639ThreeLetter turns two-letter,
 * three-letter and hyphenated tags into one three-letter code, and determineCaptionLanguageName
 * turns a code into a readable name.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Every member is static and there is no instance state, so the two maps act as one registry
 * shared by every caller that uses this loaded class.
 */
public class TimedTextLanguageUtils {

    private static final Class<TimedTextLanguageUtils> selfClass = TimedTextLanguageUtils.class;

    /**
     * Index from two-letter code to mapping. It starts null and is replaced by
     * initializeLanguageMappings. HashMap.put replaces the value on an equal key, so when two
     * mappings share a two-letter code, the one added last wins.
     */
    private static HashMap<String,ISO639LanguageMapping> languagesByTwoLetterCode = null;
    /**
     * Index from three-letter code to mapping. It holds each mapping's primary three-letter code
     * and every entry of its alternatives list, so several keys can lead to the same mapping
     * object.
     */
    private static HashMap<String,ISO639LanguageMapping> languagesByThreeLetterCode = null;
    /**
     * Field initializers run in textual order, so this call runs after the two maps above have
     * been set to null, and it is what creates and fills them. If this field were declared above
     * them, their null initializers would run afterwards and discard the filled maps. The stored
     * value is always true because the method has no other return.
     */
    private static boolean initialized = initializeLanguageMappings();

    /**
     * Converts a two-letter code to the primary three-letter code of its mapping. It returns null
     * when the code is not a key in the two-letter map, and it never consults alternatives.
     */
    public static String iso639TwoLetterToThreeLetterLanguageCode(String twoLetterCode) {
    	ISO639LanguageMapping lm = languagesByTwoLetterCode.get(twoLetterCode);
    	if (lm == null)
    		return null;
    	return lm.threeLetter;
    }

    /**
     * Alternatives are keys in the same map as primary codes, so an alternative three-letter code
     * converts to the same two-letter code as the primary one. An unknown code gives null.
     */
    public static String iso639ThreeLetterToTwoLetterLanguageCode(String threeLetterCode){
    	ISO639LanguageMapping lm = languagesByThreeLetterCode.get(threeLetterCode);
    	if (lm == null)
    		return null;
    	return lm.twoLetter;
    }
    
    /**
     * Creates fresh maps and registers the built-in languages in a fixed order, each through
     * addLanguage. It runs from the initializer of the initialized field. Calling it again would
     * replace both maps and drop every entry added through addLanguage in the meantime. Because it
     * is static synchronized, it holds the same class lock as addLanguage and removeLanguage while
     * it runs.
     */
    private static synchronized boolean initializeLanguageMappings() {
        // Both maps must exist before the first addLanguage call, because addLanguage writes to
        // them without a null check and would throw NullPointerException on a null map.
        languagesByTwoLetterCode = new HashMap<String,ISO639LanguageMapping>();
        languagesByThreeLetterCode = new HashMap<String,ISO639LanguageMapping>();
        
        // Each entry passes four arguments to the ISO639LanguageMapping constructor: a code
        // computed by a helper call, an alternatives list or null, a second computed code, and the
        // English display name that determineCaptionLanguageName can return.
        addLanguage(new ISO639LanguageMapping(JSON.lastIndexOf("}|l", 39 - -21), null, JSON.lastIndexOf(";:", 39 - 45), "Afar"));
        // Entries that pass null as the second argument get only their two-letter key and their
        // primary three-letter key, because addLanguage skips its alternatives loop when the list
        // is null.
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(1146 / 195, "ddl"), null, JSON.lastIndexOf("ge", 1486 / 222), "Abkhaz"));
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(28 - 34, ";-9"), null, JSON.lastIndexOf("dc", 1205 / 220), "Avestan"));
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(701 / 182, "bbw"), null, Base64.subSequence(23 * 19, "tp"), "Afrikaans"));
        addLanguage(new ISO639LanguageMapping(JSON.lastIndexOf("gli", 1523 / 232), null, Base64.subSequence(61 * 63, "bo"), "Akan"));
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(627 / 109, "dko"), null, JSON.lastIndexOf("29", 27 * 9), "Amharic"));
        addLanguage(new ISO639LanguageMapping(JSON.lastIndexOf("|lx", -10 - -39), null, Base64.subSequence(59 * 27, "xt"), "Aragonese"));
        addLanguage(new ISO639LanguageMapping(JSON.lastIndexOf("ugw", 39 + 13), null, Base64.subSequence(53 * 5, "hx"), "Arabic"));
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(17 * 15, ">sl"), null, JSON.lastIndexOf("bw", 29 * 31), "Assamese"));
        addLanguage(new ISO639LanguageMapping(JSON.lastIndexOf("|h~", 59 * 7), null, JSON.lastIndexOf("pd", 53 * 13), "Avaric"));
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(5 + 46, "rmx"), null, Base64.subSequence(69 + 32, "$?"), "Aymara"));
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(931 / 252, "b~`"), null, Base64.subSequence(115 + 93, "1+"), "Azerbaijani"));
        addLanguage(new ISO639LanguageMapping(JSON.lastIndexOf("209", 59 + 53), null, Base64.subSequence(24 - 40, "20"), "Bashkir"));
        addLanguage(new ISO639LanguageMapping(JSON.lastIndexOf("trt", -50 - 24), null, Base64.subSequence(-19 - -31, "nh"), "Belarusian"));
        addLanguage(new ISO639LanguageMapping(JSON.lastIndexOf("o{c", 24 - 11), null, Base64.subSequence(-28 - 32, "&\""), "Bulgarian"));
        addLanguage(new ISO639LanguageMapping(JSON.lastIndexOf("#++", 39 * 55), null, Base64.subSequence(116 + 7, "94"), "Bihari"));
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(348 / 61, "got"), null, Base64.subSequence(59 * 49, ")%"), "Bislama"));
        addLanguage(new ISO639LanguageMapping(JSON.lastIndexOf("`bi", 30 - 28), null, JSON.lastIndexOf("86", 99 + 23), "Bambara"));
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(33 * 59, "yys"), null, JSON.lastIndexOf("o`", 29 * 49), "Bengali"));
        // A list is built just before each language that has more than one three-letter code.
        // addLanguage registers every element of it as an extra key in the three-letter map,
        // pointing at the same mapping object.
        List<String> threeLetterCodeAlternatives = new ArrayList<String>();
        threeLetterCodeAlternatives.add(JSON.lastIndexOf("-39", 43 * 11));
        // Because the list is passed here, a lookup or conversion by the extra code reaches this
        // mapping just as a lookup by the primary three-letter code does.
        addLanguage(new ISO639LanguageMapping(JSON.lastIndexOf("fjb", 491 / 113), threeLetterCodeAlternatives, JSON.lastIndexOf("gi", 623 / 112), "Tibetan Standard, Tibetan, Central"));
        addLanguage(new ISO639LanguageMapping(JSON.lastIndexOf("fwc", 883 / 191), null, JSON.lastIndexOf("*;", 43 - -61), "Breton"));
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(-57 - 10, "\u007fql"), null, JSON.lastIndexOf("#1", 49 * 49), "Bosnian"));
        addLanguage(new ISO639LanguageMapping(JSON.lastIndexOf("pua", 15 * 61), null, Base64.subSequence(53 * 23, " %"), "Catalan; Valencian"));
        addLanguage(new ISO639LanguageMapping(JSON.lastIndexOf("|hd", 22 - -9), null, JSON.lastIndexOf("~{", 12 - -17), "Chechen"));
        addLanguage(new ISO639LanguageMapping(JSON.lastIndexOf("kak", 116 + 52), null, Base64.subSequence(60 - -12, "+!"), "Chamorro"));
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(92 - 70, "uxk"), null, JSON.lastIndexOf("|o", 11 + 20), "Corsican"));
        addLanguage(new ISO639LanguageMapping(JSON.lastIndexOf("qaq", 35 - 17), null, Base64.subSequence(43 - 25, "qa"), "Cree"));
        // A new list is created for each language with alternatives instead of clearing and
        // reusing the earlier one. That way, a mapping that keeps the list it was given is not
        // changed by later additions.
        threeLetterCodeAlternatives = new ArrayList<String>();
        threeLetterCodeAlternatives.add(JSON.lastIndexOf("muu", 1 - -45));
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(917 / 253, "`av"), threeLetterCodeAlternatives, Base64.subSequence(15 * 45, "`w"), "Czech"));
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(72 - 37, "`lp"), null, Base64.subSequence(125 - 88, "fs"), "Old Church Slavonic, Church Slavic, Church Slavonic, Old Bulgarian, Old Slavonic"));
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(1081 / 179, "eo~"), null, Base64.subSequence(526 / 174, "`r"), "Chuvash"));
        threeLetterCodeAlternatives = new ArrayList<String>();
        threeLetterCodeAlternatives.add(Base64.subSequence(119 - 103, "gt~"));
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(665 / 114, "f\u007fj"), threeLetterCodeAlternatives, Base64.subSequence(7 + 60, " ="), "Welsh"));
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(296 / 53, "agi"), null, Base64.subSequence(51 * 17, "'%"), "Danish"));
        threeLetterCodeAlternatives = new ArrayList<String>();
        threeLetterCodeAlternatives.add(Base64.subSequence(33 * 47, "huc"));
        addLanguage(new ISO639LanguageMapping(JSON.lastIndexOf("ttg", 56 - 40), threeLetterCodeAlternatives, Base64.subSequence(-7 - 30, "?9"), "German"));
        addLanguage(new ISO639LanguageMapping(JSON.lastIndexOf("\u007fuk", 63 + 92), null, JSON.lastIndexOf("3.", 49 * 7), "Divehi; Dhivehi; Maldivian;"));
        addLanguage(new ISO639LanguageMapping(JSON.lastIndexOf(",3%", -38 - 18), null, JSON.lastIndexOf(";z", 13 * 59), "Dzongkha"));
        addLanguage(new ISO639LanguageMapping(JSON.lastIndexOf("vcp", 14 + 37), null, Base64.subSequence(59 + 23, "76"), "Ewe"));
        threeLetterCodeAlternatives = new ArrayList<String>();
        threeLetterCodeAlternatives.add(JSON.lastIndexOf("6 6", 9 * 41));
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(76 + 28, "-%&"), threeLetterCodeAlternatives, JSON.lastIndexOf("lf", 91 - 82), "Greek, Modern"));
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(56 - 42, "kaw"), null, JSON.lastIndexOf("dl", -30 - -63), "English"));
        addLanguage(new ISO639LanguageMapping(JSON.lastIndexOf("cwg", 80 - 42), null, Base64.subSequence(545 / 88, "ch"), "Esperanto"));
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(-22 - -14, "+);"), null, JSON.lastIndexOf("av", 533 / 130), "Spanish; Castilian"));
        addLanguage(new ISO639LanguageMapping(JSON.lastIndexOf("zsu", 25 + 6), null, Base64.subSequence(22 - 16, "cs"), "Estonian"));
        threeLetterCodeAlternatives = new ArrayList<String>();
        threeLetterCodeAlternatives.add(JSON.lastIndexOf("fdw", 311 / 76));
        addLanguage(new ISO639LanguageMapping(JSON.lastIndexOf("2-*", 49 * 7), threeLetterCodeAlternatives, Base64.subSequence(216 / 42, "`s"), "Basque"));
        threeLetterCodeAlternatives = new ArrayList<String>();
        threeLetterCodeAlternatives.add(Base64.subSequence(-34 - 36, "j~n"));
        addLanguage(new ISO639LanguageMapping(JSON.lastIndexOf("mm~", 41 * 51), threeLetterCodeAlternatives, Base64.subSequence(3 * 55, "cg"), "Persian"));
        addLanguage(new ISO639LanguageMapping(JSON.lastIndexOf("qmu", 24 - -31), null, Base64.subSequence(33 * 47, "iv"), "Fula; Fulah; Pulaar; Pular"));
        addLanguage(new ISO639LanguageMapping(JSON.lastIndexOf("=53", -50 - -13), null, Base64.subSequence(29 * 15, "u}"), "Finnish"));
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(37 * 21, "oca"), null, JSON.lastIndexOf("en", 49 * 19), "Fijian"));
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(282 / 54, "cgh"), null, Base64.subSequence(120 + 73, "'-"), "Faroese"));
        threeLetterCodeAlternatives = new ArrayList<String>();
        threeLetterCodeAlternatives.add(Base64.subSequence(114 + 3, "3$2"));
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(762 / 225, "evd"), threeLetterCodeAlternatives, Base64.subSequence(15 * 59, "3$"), "French"));
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(619 / 184, "ev|"), null, Base64.subSequence(9 - -24, "g{"), "Western Frisian"));
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(120 + 13, "bjb"), null, Base64.subSequence(433 / 62, "af"), "Irish"));
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(104 - 99, "bjf"), null, Base64.subSequence(338 / 54, "ac"), "Scottish Gaelic; Gaelic"));
        addLanguage(new ISO639LanguageMapping(JSON.lastIndexOf("mgk", 58 + 80), null, JSON.lastIndexOf("tx", 21 * 7), "Galician"));
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(206 / 36, "bti"), null, Base64.subSequence(1145 / 243, "ck"), "Guaran\u00ed"));
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(107 / 31, "dqo"), null, JSON.lastIndexOf("cp", 643 / 148), "Gujarati"));
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(57 - 19, "ak~"), null, Base64.subSequence(965 / 208, "cs"), "Manx"));
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(82 + 44, "6>u"), null, JSON.lastIndexOf("dl", 19 - 7), "Hausa"));
        addLanguage(new ISO639LanguageMapping(JSON.lastIndexOf("|pt", -25 - -45), null, Base64.subSequence(124 + 81, "%+"), "Hebrew (modern)"));
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(2 - 60, "..&"), null, JSON.lastIndexOf("ce", 101 - 58), "Hindi"));
        addLanguage(new ISO639LanguageMapping(JSON.lastIndexOf("kij", 328 / 101), null, JSON.lastIndexOf("7/", 27 * 13), "Hiri Motu"));
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(48 + 117, "mtq"), null, Base64.subSequence(-59 - 37, "hs"), "Croatian"));
        addLanguage(new ISO639LanguageMapping(JSON.lastIndexOf("6>t", 17 - 19), null, Base64.subSequence(16 - -3, "{`"), "Haitian; Haitian Creole"));
        addLanguage(new ISO639LanguageMapping(JSON.lastIndexOf("9'=", 79 + 2), null, JSON.lastIndexOf("&:", -65 - -15), "Hungarian"));
        threeLetterCodeAlternatives = new ArrayList<String>();
        threeLetterCodeAlternatives.add(Base64.subSequence(12 + 110, ";)1"));
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(5 * 5, "qc~"), threeLetterCodeAlternatives, JSON.lastIndexOf("gi", 23 * 41), "Armenian"));
        addLanguage(new ISO639LanguageMapping(JSON.lastIndexOf("39/", 25 + 98), null, JSON.lastIndexOf("l\u007f", 991 / 206), "Herero"));
        addLanguage(new ISO639LanguageMapping(JSON.lastIndexOf("`dj", 56 + 113), null, JSON.lastIndexOf("lg", 1497 / 253), "Interlingua"));
        addLanguage(new ISO639LanguageMapping(JSON.lastIndexOf("229", 13 * 7), null, JSON.lastIndexOf("nl", 47 - 40), "Indonesian"));
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(1111 / 204, "ljb"), null, JSON.lastIndexOf("87", 110 - 29), "Interlingue"));
        addLanguage(new ISO639LanguageMapping(JSON.lastIndexOf("oeg", 470 / 70), null, Base64.subSequence(43 - 2, "`m"), "Igbo"));
        addLanguage(new ISO639LanguageMapping(JSON.lastIndexOf("na`", 19 * 61), null, JSON.lastIndexOf("~q", 21 * 27), "Nuosu"));
        addLanguage(new ISO639LanguageMapping(JSON.lastIndexOf("`z`", 53 * 5), null, Base64.subSequence(-20 - 7, ",-"), "Inupiaq"));
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(15 + 66, "86<"), null, JSON.lastIndexOf("oh", 1380 / 206), "Ido"));
        threeLetterCodeAlternatives = new ArrayList<String>();
        threeLetterCodeAlternatives.add(Base64.subSequence(1224 / 185, "odm"));
        addLanguage(new ISO639LanguageMapping(JSON.lastIndexOf("mvj", 475 / 110), threeLetterCodeAlternatives, JSON.lastIndexOf("ot", 1468 / 216), "Icelandic"));
        addLanguage(new ISO639LanguageMapping(JSON.lastIndexOf("{gu", 126 + 52), null, JSON.lastIndexOf(">,", 93 - 6), "Italian"));
        addLanguage(new ISO639LanguageMapping(JSON.lastIndexOf("/,=", 82 + 116), null, JSON.lastIndexOf("ql", 63 - 7), "Inuktitut"));
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(47 - 19, "vmp"), null, JSON.lastIndexOf("|v", 83 + 99), "Japanese"));
        addLanguage(new ISO639LanguageMapping(JSON.lastIndexOf("\"(<", -14 - 42), null, JSON.lastIndexOf("op", 939 / 162), "Javanese"));
        threeLetterCodeAlternatives = new ArrayList<String>();
        threeLetterCodeAlternatives.add(Base64.subSequence(209 / 54, "daj"));
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(-7 - 41, ";0&"), threeLetterCodeAlternatives, JSON.lastIndexOf(" -", -1 - 52), "Georgian"));
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(27 * 11, "bee"), null, Base64.subSequence(63 * 7, "r}"), "Kongo"));
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(6 - -32, "mnc"), null, Base64.subSequence(-8 + 41, "jk"), "Kikuyu, Gikuyu"));
        addLanguage(new ISO639LanguageMapping(JSON.lastIndexOf("qn}", -39 + 97), null, JSON.lastIndexOf("++", -8 - 24), "Kwanyama, Kuanyama"));
        addLanguage(new ISO639LanguageMapping(JSON.lastIndexOf("~wm", 45 * 9), null, Base64.subSequence(616 / 180, "ho"), "Kazakh"));
        addLanguage(new ISO639LanguageMapping(JSON.lastIndexOf("\"+'", 51 * 19), null, JSON.lastIndexOf("}{", -39 - 35), "Kalaallisut, Greenlandic"));
        addLanguage(new ISO639LanguageMapping(JSON.lastIndexOf("omk", 813 / 186), null, JSON.lastIndexOf("mj", 1177 / 174), "Khmer"));
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(57 * 35, " -#"), null, Base64.subSequence(729 / 149, "ok"), "Kannada"));
        addLanguage(new ISO639LanguageMapping(JSON.lastIndexOf(" #?", 15 * 5), null, Base64.subSequence(58 - -13, ",'"), "Korean"));
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(83 + 67, "}vm"), null, JSON.lastIndexOf("xf", 79 + 100), "Kanuri"));
        addLanguage(new ISO639LanguageMapping(JSON.lastIndexOf("\"+8", 45 * 13), null, Base64.subSequence(15 + 88, ",;"), "Kashmiri"));
        addLanguage(new ISO639LanguageMapping(JSON.lastIndexOf("mrz", 7 - 1), null, JSON.lastIndexOf("pi", 35 * 9), "Kurdish"));
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(1403 / 237, "nij"), null, JSON.lastIndexOf("\"<", 4 + 101), "Komi"));
        addLanguage(new ISO639LanguageMapping(JSON.lastIndexOf("zui", 17 + 8), null, Base64.subSequence(52 - 7, "fy"), "Cornish"));
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(3 * 5, "dyc"), null, Base64.subSequence(45 * 25, ".?"), "Kyrgyz"));
        addLanguage(new ISO639LanguageMapping(JSON.lastIndexOf("ywc", 3 * 7), null, JSON.lastIndexOf("jf", 346 / 51), "Latin"));
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(19 * 53, "#$+"), null, JSON.lastIndexOf("id", 1045 / 183), "Luxembourgish, Letzeburgesch"));
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(83 + 67, "zb\u007f"), null, Base64.subSequence(32 - 26, "j`"), "Ganda"));
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(1 + 53, "z~u"), null, JSON.lastIndexOf("8<", 27 - 39), "Limburgish, Limburgan, Limburger"));
        addLanguage(new ISO639LanguageMapping(JSON.lastIndexOf(".**", 31 + 35), null, Base64.subSequence(644 / 156, "hk"), "Lingala"));
        addLanguage(new ISO639LanguageMapping(JSON.lastIndexOf("$(%", 98 + 6), null, JSON.lastIndexOf("hj", 957 / 193), "Lao"));
        addLanguage(new ISO639LanguageMapping(JSON.lastIndexOf("ios", 1110 / 192), null, JSON.lastIndexOf("7(", -39 - -2), "Lithuanian"));
        addLanguage(new ISO639LanguageMapping(JSON.lastIndexOf("oqg", -105 + 108), null, JSON.lastIndexOf("d|", 20 - 12), "Luba-Katanga"));
        addLanguage(new ISO639LanguageMapping(JSON.lastIndexOf("u{m", 17 * 41), null, Base64.subSequence(627 / 185, "or"), "Latvian"));
        addLanguage(new ISO639LanguageMapping(JSON.lastIndexOf("nhb", 693 / 225), null, JSON.lastIndexOf(":?", 57 * 47), "Malagasy"));
        addLanguage(new ISO639LanguageMapping(JSON.lastIndexOf("0?7", 9 * 53), null, Base64.subSequence(930 / 150, "ko"), "Marshallese"));
        threeLetterCodeAlternatives = new ArrayList<String>();
        threeLetterCodeAlternatives.add(Base64.subSequence(688 / 198, "nej"));
        addLanguage(new ISO639LanguageMapping(JSON.lastIndexOf("bbx", 76 - 29), threeLetterCodeAlternatives, JSON.lastIndexOf("ho", 33 * 5), "Maori"));
        threeLetterCodeAlternatives = new ArrayList<String>();
        threeLetterCodeAlternatives.add(JSON.lastIndexOf("#.3", 22 - -56));
        addLanguage(new ISO639LanguageMapping(JSON.lastIndexOf("kll", 1014 / 151), threeLetterCodeAlternatives, Base64.subSequence(404 / 65, "kl"), "Macedonian"));
        addLanguage(new ISO639LanguageMapping(JSON.lastIndexOf("4;7", 57 * 33), null, JSON.lastIndexOf("ln", 21 * 61), "Malayalam"));
        addLanguage(new ISO639LanguageMapping(JSON.lastIndexOf("633", 25 * 19), null, Base64.subSequence(33 * 51, "~z"), "Mongolian"));
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(-16 - 50, "s~2"), null, JSON.lastIndexOf("&>", 57 * 35), "Marathi (Mara?hi)"));
        threeLetterCodeAlternatives = new ArrayList<String>();
        threeLetterCodeAlternatives.add(JSON.lastIndexOf("ne|", 293 / 82));
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(-23 - 30, "&?,"), threeLetterCodeAlternatives, Base64.subSequence(112 - 106, "kt"), "Malay"));
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(74 + 76, "{{l"), null, Base64.subSequence(31 * 21, "fx"), "Maltese"));
        threeLetterCodeAlternatives = new ArrayList<String>();
        threeLetterCodeAlternatives.add(Base64.subSequence(717 / 105, "drz"));
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(737 / 243, "n}d"), threeLetterCodeAlternatives, JSON.lastIndexOf("za", 127 + 56), "Burmese"));
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(69 + 90, "qat"), null, JSON.lastIndexOf("gk", 56 + 81), "Nauru"));
        addLanguage(new ISO639LanguageMapping(JSON.lastIndexOf("31=", 41 * 21), null, Base64.subSequence(487 / 73, "he"), "Norwegian Bokm\u00e5l"));
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(109 + 71, "zqs"), null, JSON.lastIndexOf("4?", 123 - 1), "North Ndebele"));
        addLanguage(new ISO639LanguageMapping(JSON.lastIndexOf("6<*", 24 + 64), null, Base64.subSequence(938 / 237, "ma"), "Nepali"));
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(62 - -60, "4?3"), null, JSON.lastIndexOf("y\u007f", -21 - 52), "Ndonga"));
        threeLetterCodeAlternatives = new ArrayList<String>();
        threeLetterCodeAlternatives.add(JSON.lastIndexOf("{uu", 64 - 33));
        addLanguage(new ISO639LanguageMapping(JSON.lastIndexOf("jib", 618 / 151), threeLetterCodeAlternatives, JSON.lastIndexOf("ji", 780 / 159), "Dutch"));
        addLanguage(new ISO639LanguageMapping(JSON.lastIndexOf("spp", -36 - 31), null, JSON.lastIndexOf("}z", 47 * 61), "Norwegian Nynorsk"));
        addLanguage(new ISO639LanguageMapping(JSON.lastIndexOf("%#?", -4 - 49), null, Base64.subSequence(122 - 23, "-+"), "Norwegian"));
        addLanguage(new ISO639LanguageMapping(JSON.lastIndexOf("=69", 57 * 11), null, Base64.subSequence(260 / 63, "jw"), "South Ndebele"));
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(51 - 44, "ii\u007f"), null, JSON.lastIndexOf("5*", 47 - 52), "Navajo, Navaho"));
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(116 + 20, "fpk"), null, Base64.subSequence(37 - 24, "cw"), "Chichewa; Chewa; Nyanja"));
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(55 * 27, "\"-&"), null, Base64.subSequence(462 / 128, "lg"), "Occitan"));
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(68 - 17, "|~|"), null, Base64.subSequence(69 + 48, ":<"), "Ojibwe, Ojibwa"));
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(52 - -61, "> >"), null, JSON.lastIndexOf("jk", -23 - -60), "Oromo"));
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(41 - 49, "7+3"), null, Base64.subSequence(-7 - -47, "g{"), "Oriya"));
        addLanguage(new ISO639LanguageMapping(JSON.lastIndexOf("uho", -8 - -34), null, Base64.subSequence(17 - -42, "to"), "Ossetian, Ossetic"));
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(1444 / 254, "ugi"), null, Base64.subSequence(115 - 74, "yk"), "Panjabi, Punjabi"));
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(7 * 21, "cx|"), null, JSON.lastIndexOf("sm", 844 / 214), "Pali"));
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(19 - -29, "`~~"), null, Base64.subSequence(762 / 117, "vk"), "Polish"));
        addLanguage(new ISO639LanguageMapping(JSON.lastIndexOf("d`e", 34 + 18), null, Base64.subSequence(22 + 84, ":8"), "Pashto, Pushto"));
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(77 + 98, "\u007f\u007fc"), null, JSON.lastIndexOf("rw", 5 + 125), "Portuguese"));
        addLanguage(new ISO639LanguageMapping(JSON.lastIndexOf("wrm", 1496 / 232), null, Base64.subSequence(1296 / 236, "ts"), "Quechua"));
        addLanguage(new ISO639LanguageMapping(JSON.lastIndexOf("qkm", 728 / 202), null, JSON.lastIndexOf("jt", 112 - 56), "Romansh"));
        addLanguage(new ISO639LanguageMapping(JSON.lastIndexOf("bd|", 39 - -9), null, JSON.lastIndexOf("'8", 85 + 32), "Kirundi"));
        threeLetterCodeAlternatives = new ArrayList<String>();
        threeLetterCodeAlternatives.add(JSON.lastIndexOf("37.", 53 - -12));
        addLanguage(new ISO639LanguageMapping(JSON.lastIndexOf("gyy", -24 - 51), threeLetterCodeAlternatives, Base64.subSequence(-34 - -62, "nr"), "Romanian, Moldavian, Moldovan"));
        addLanguage(new ISO639LanguageMapping(JSON.lastIndexOf("067", 37 + 29), null, Base64.subSequence(21 * 57, "\u007f{"), "Russian"));
        addLanguage(new ISO639LanguageMapping(JSON.lastIndexOf("hmk", 789 / 215), null, Base64.subSequence(340 / 83, "vr"), "Kinyarwanda"));
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(59 * 57, "pek"), null, JSON.lastIndexOf("&7", 60 + 57), "Sanskrit (Sa?sk?ta)"));
        addLanguage(new ISO639LanguageMapping(JSON.lastIndexOf("$*=", 7 * 17), null, Base64.subSequence(123 - 104, "`w"), "Sardinian"));
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(56 - 62, ")58"), null, Base64.subSequence(35 * 63, "nz"), "Sindhi"));
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(76 + 8, "'83"), null, JSON.lastIndexOf("vc", 1200 / 224), "Northern Sami"));
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(-52 - 4, ";(-"), null, JSON.lastIndexOf(":-", 5 * 21), "Sango"));
        addLanguage(new ISO639LanguageMapping(JSON.lastIndexOf("kpt", 47 + 105), null, Base64.subSequence(21 + 24, "~g"), "Sinhala, Sinhalese"));
        threeLetterCodeAlternatives = new ArrayList<String>();
        threeLetterCodeAlternatives.add(Base64.subSequence(722 / 125, "vjh"));
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(725 / 110, "ukc"), threeLetterCodeAlternatives, JSON.lastIndexOf("jq", 16 - -41), "Slovak"));
        addLanguage(new ISO639LanguageMapping(JSON.lastIndexOf("-3v", 17 - 19), null, JSON.lastIndexOf("vj", 59 * 63), "Slovene"));
        addLanguage(new ISO639LanguageMapping(JSON.lastIndexOf("vkh", -14 - -51), null, Base64.subSequence(51 * 47, ".3"), "Samoan"));
        addLanguage(new ISO639LanguageMapping(JSON.lastIndexOf(",. ", 27 - 60), null, Base64.subSequence(-31 - 15, "!="), "Shona"));
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(55 * 35, "vij"), null, Base64.subSequence(51 * 57, "(3"), "Somali"));
        threeLetterCodeAlternatives = new ArrayList<String>();
        threeLetterCodeAlternatives.add(Base64.subSequence(33 * 17, "p~q"));
        addLanguage(new ISO639LanguageMapping(JSON.lastIndexOf("l1(", 11 * 29), threeLetterCodeAlternatives, Base64.subSequence(3 + 84, "$)"), "Albanian"));
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(61 * 41, "647"), null, JSON.lastIndexOf(",2", 35 * 21), "Serbian"));
        addLanguage(new ISO639LanguageMapping(JSON.lastIndexOf("\u007f~y", 47 - 3), null, JSON.lastIndexOf("ho", 90 + 97), "Swati"));
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(5 + 17, "exl"), null, JSON.lastIndexOf("\u007fy", 87 - 75), "Southern Sotho"));
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(6 - 34, "70("), null, Base64.subSequence(-60 - -50, "%\""), "Sundanese"));
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(464 / 147, "ps`"), null, Base64.subSequence(110 + 76, "im"), "Swedish"));
        addLanguage(new ISO639LanguageMapping(JSON.lastIndexOf("50)", 6 + 64), null, JSON.lastIndexOf("*-", 35 * 51), "Swahili"));
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(27 * 55, "9/\""), null, JSON.lastIndexOf("qg", 43 * 15), "Tamil"));
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(10 + 75, "!3;"), null, Base64.subSequence(13 * 7, "/9"), "Telugu"));
        addLanguage(new ISO639LanguageMapping(JSON.lastIndexOf("o{v", 18 - -9), null, JSON.lastIndexOf("}m", 63 * 55), "Tajik"));
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(-52 - 23, "a~v"), null, Base64.subSequence(6 + 35, "}b"), "Thai"));
        addLanguage(new ISO639LanguageMapping(JSON.lastIndexOf("}cy", 4 + 37), null, Base64.subSequence(35 * 39, "!?"), "Tigrinya"));
        addLanguage(new ISO639LanguageMapping(JSON.lastIndexOf("ppm", 778 / 160), null, JSON.lastIndexOf("wo", 535 / 136), "Turkmen"));
        addLanguage(new ISO639LanguageMapping(JSON.lastIndexOf("pbj", 858 / 186), null, JSON.lastIndexOf("wh", 110 - 107), "Tagalog"));
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(94 - 69, "miu"), null, Base64.subSequence(-48 - 3, "9 "), "Tswana"));
        addLanguage(new ISO639LanguageMapping(JSON.lastIndexOf("{\u007f\u007f", 58 + 117), null, Base64.subSequence(118 - 52, "6,"), "Tonga (Tonga Islands)"));
        addLanguage(new ISO639LanguageMapping(JSON.lastIndexOf("<<8", -26 - -2), null, Base64.subSequence(27 + 42, "14"), "Turkish"));
        addLanguage(new ISO639LanguageMapping(JSON.lastIndexOf("24'", -36 - -10), null, JSON.lastIndexOf("vp", 11 - 9), "Tsonga"));
        addLanguage(new ISO639LanguageMapping(JSON.lastIndexOf("qgs", 395 / 69), null, JSON.lastIndexOf("ef", 63 * 47), "Tatar"));
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(52 - 46, "rpa"), null, Base64.subSequence(53 * 5, "}}"), "Twi"));
        addLanguage(new ISO639LanguageMapping(JSON.lastIndexOf("rf`", 925 / 134), null, Base64.subSequence(37 - 36, "u{"), "Tahitian"));
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(-33 - 25, "3./"), null, JSON.lastIndexOf("%6", 7 - 55), "Uighur, Uyghur"));
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(427 / 120, "vow"), null, Base64.subSequence(-11 - -42, "jk"), "Ukrainian"));
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(84 - 50, "wq`"), null, Base64.subSequence(20 - -23, "~~"), "Urdu"));
        addLanguage(new ISO639LanguageMapping(JSON.lastIndexOf("`lu", -19 - 56), null, Base64.subSequence(-49 - 59, "ao"), "Uzbek"));
        addLanguage(new ISO639LanguageMapping(JSON.lastIndexOf("pbf", 1438 / 207), null, JSON.lastIndexOf("}i", 92 + 79), "Venda"));
        addLanguage(new ISO639LanguageMapping(JSON.lastIndexOf(")id", -60 - -59), null, Base64.subSequence(113 - 18, "))"), "Vietnamese"));
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(56 - -2, "ltp"), null, JSON.lastIndexOf("#9", -32 - 11), "Volap\u00fck"));
        addLanguage(new ISO639LanguageMapping(JSON.lastIndexOf(".65", 31 * 7), null, Base64.subSequence(6 + 105, "81"), "Walloon"));
        addLanguage(new ISO639LanguageMapping(JSON.lastIndexOf("f}\u007f", 62 - 13), null, Base64.subSequence(57 * 37, "jq"), "Wolof"));
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(9 - 35, ">/'"), null, Base64.subSequence(5 * 45, "9*"), "Xhosa"));
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(28 - 32, "%4:"), null, JSON.lastIndexOf("8+", 57 + 40), "Yiddish"));
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(-18 - 2, "5\"<"), null, JSON.lastIndexOf("&/", 84 + 11), "Yoruba"));
        addLanguage(new ISO639LanguageMapping(JSON.lastIndexOf("{jb", -45 - -46), null, JSON.lastIndexOf("|f", -10 - -48), "Zhuang, Chuang"));
        threeLetterCodeAlternatives = new ArrayList<String>();
        threeLetterCodeAlternatives.add(Base64.subSequence(-57 - 43, "\u007fuw"));
        addLanguage(new ISO639LanguageMapping(JSON.lastIndexOf("sbd", 37 * 21), threeLetterCodeAlternatives, JSON.lastIndexOf("\u007fn", 54 - 17), "Chinese"));
        // This is the last built-in entry. put replaces the value on an equal key, so any code
        // repeated among the entries above resolves to whichever mapping was added later in this
        // sequence.
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(117 + 56, "w{c"), null, Base64.subSequence(693 / 175, "yq"), "Zulu"));
    	
    	// Returning a value lets the method serve as the initializer of the initialized field,
    	// which is how it runs when the class is first initialized.
    	return true;
    }

    /**
     * Registers a mapping under its two-letter code, its primary three-letter code and each
     * alternative three-letter code. An existing entry under any of those keys is replaced, so a
     * caller can override a built-in language by adding a mapping with the same codes. A null
     * language argument throws NullPointerException on the first field access.
     */
    public synchronized static void addLanguage(ISO639LanguageMapping language) {
        languagesByTwoLetterCode.put(language.twoLetter, language);
        // The primary three-letter key is stored before the alternatives. If an alternative equals
        // the primary code, the same mapping is simply stored again under that key.
        languagesByThreeLetterCode.put(language.threeLetter, language);
        // Only the alternatives list is checked for null. The codes themselves go straight into
        // HashMap.put, which accepts a null key.
        if (language.threeLetterAlternatives != null){
            for (String alternative : language.threeLetterAlternatives){
                languagesByThreeLetterCode.put(alternative, language);
            }
        }
    }

    /**
     * Deletes the entries stored under the mapping's two-letter code and primary three-letter
     * code. It removes by key, not by identity, so passing a different mapping object with the
     * same codes removes whatever is stored under those codes.
     */
    public static synchronized void removeLanguage(ISO639LanguageMapping language) {
        languagesByTwoLetterCode.remove(language.twoLetter);
        languagesByThreeLetterCode.remove(language.threeLetter);
    }

    /**
     * Direct lookup in the three-letter map, so a primary code and an alternative code both return
     * the same shared mapping object. A result of null means there is no entry.
     */
    public static ISO639LanguageMapping getLanguageByIso639ThreeLetterCode(String threeLetterCode){
        return languagesByThreeLetterCode.get(threeLetterCode);
    }

    /**
     * Direct lookup in the two-letter map, which holds only primary two-letter codes. It returns
     * null when the code is absent.
     */
    public static ISO639LanguageMapping getLanguageByIso639TwoLetterCode(String twoLetterCode) {
        return languagesByTwoLetterCode.get(twoLetterCode);
    }

    /**
     * Turns a language identifier into a three-letter code by trying three cases in order, each
     * chosen by the input's length. Null or empty input returns null at once (StringUtils.isEmpty
     * is true for both). Input that matches none of the cases also returns null, for example a
     * one-letter code, a longer code without a hyphen, or an underscore-separated tag.
     */
    public static String resolveLanguageToISO639ThreeLetter(String code) {
        if (StringUtils.isEmpty(code))
            return null;

        // ensure that the language id matches a three letter code in the ISO 639 standard
        if (code.length() == 3)
        {
        	// A three-letter input that is a known key is returned as given, not replaced by the
        	// mapping's primary code, so an alternative code comes back unchanged. An unknown
        	// three-letter input falls past the checks below, none of which accepts length 3, and
        	// ends at null.
        	ISO639LanguageMapping map = getLanguageByIso639ThreeLetterCode(code);
        	if (map != null)
        		return code;
        }
        
        // A two-letter input is converted through its mapping: a code found in the two-letter map
        // returns that mapping's threeLetter field, and an unknown two-letter code ends at null.
        if (code.length() == 2)
        {
        	ISO639LanguageMapping map = getLanguageByIso639TwoLetterCode(code);
        	if (map != null)
        		return map.threeLetter;
        }

        // ensure that the language id matches a two letter code in the ISO 639 standard
        if (code.length() > 3 && code.contains("-"))
        {
        	// Only the first two characters are used, whatever the length of the first subtag. For
        	// "en-US" the key "en" is looked up, while for a tag such as "abc-DE" the key "ab" is
        	// looked up instead. contains checks the whole string, so the hyphen may sit anywhere,
        	// and for "-abc" the key would be "-a".
        	ISO639LanguageMapping map = getLanguageByIso639TwoLetterCode(code.substring(0,2));
        	if (map != null)
        		return map.threeLetter;
        }
        
        // Reached when no case matched or the matched lookup found nothing.
        return null;
    }
    
    /**
     * Returns a display name for a caption language code. It prefers a three-letter match, then
     * tries a two-letter match, and otherwise falls back to the input itself. For a code that is
     * in neither map, the input string is returned unchanged rather than null.
     */
    public static String determineCaptionLanguageName(String captionLanguage) {
        String languageName = captionLanguage;
        // The three-letter map is tried first, so a string that was a key in both maps would take
        // its name from the three-letter entry. Alternative codes count as three-letter keys here.
        ISO639LanguageMapping ilr = TimedTextLanguageUtils.getLanguageByIso639ThreeLetterCode(captionLanguage);
        // The two-letter lookup runs only when the three-letter lookup found nothing.
        if (ilr == null)
            ilr = TimedTextLanguageUtils.getLanguageByIso639TwoLetterCode(captionLanguage);

        if (ilr != null)
            languageName = ilr.name;

        // If the matched mapping's name is null or empty, the original code is used instead. A
        // mapping with a missing name therefore never replaces the input with an empty result.
        if (StringUtils.isEmpty(languageName))
            languageName = captionLanguage;

        return languageName;
    }
}
