/*
 * Catalogues every individual draw type as a ResultType constant holding its topic string, display
 * name and string resource, notification id and icon, logo, HTML template name, a bit value and
 * whether it has live results. The constructor registers each constant in static maps keyed by
 * organisation id, which lets getResultTypeByOrgAndShortId resolve an org and short id pair.
 * getResultTypes builds an ordered list that varies with the device country code and with whether
 * non-subscribable types are wanted. getResultInfo searches that list by topic.
 */
package com.quabefen.live4dresults.result;

import com.quabefen.live4dresults.R;
import com.quabefen.live4dresults.Initializer;

import unnamed.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class ResultType {
	public int nameString;
	public String name;
	public String topic;
	/**
	 * Runs from 1 to 25 in declaration order, one value per constant.
	 */
	public int notId;
	public int notIcon;
	public int logo;
	public String template;
	/**
	 * Each constant sets a single bit so values can be OR-ed into a long mask; the highest bit
	 * used is 1 << 23, well within a long.
	 */
	public long bits;
	public boolean hasLive;
	/**
	 * Several types share an orgId, such as "mymg" for the Magnum games, and shortId tells them
	 * apart within that organisation.
	 */
	public String orgId;
	public String shortId;

	/**
	 * These maps must stay declared before the constants. Static fields initialise in textual
	 * order and the constructor writes into these maps, so moving the maps below the constants
	 * would leave them null during construction.
	 */
	private static Map<String, ResultType> orgShortIdToResultType = new HashMap<String, ResultType>();
	/**
	 * Collects the types of each orgId in declaration order; for example, "myst" gathers TOTO,
	 * TOTO5D, TOTO6D, TOTOJP and TOTO4DZODIAC.
	 */
	private static Map<String, List<ResultType>> orgToResultTypes = new HashMap<String, List<ResultType>>();
	/**
	 * Holds both the short keys and the long names that Result.fromJSONObject maps them to
	 * (m/main, s/special, c/consolation, m3 and 3m/main3d, n/numbers, z/zod), plus b, bonus, j650,
	 * j655 and j658.
	 */
	private static final HashSet<String> NUMBER_FIELDS = new HashSet<String>(Arrays.asList(
			"m", "main", "s", "special", "c", "consolation", "m3", "3m",
			"main3d", "n", "numbers", "z", "zod", "b", "bonus", "j650",
			"j655", "j658"));

	/**
	 * The match is exact and case-sensitive; a null key returns false because HashSet accepts null
	 * lookups.
	 */
	public static boolean isNumberField(String key) {
		return NUMBER_FIELDS.contains(key);
	}
	
	/**
	 * Constructor arguments in order: group country codes, orgId, shortId, topic, name resource,
	 * name, bits, notification id, notification icon, logo, template, hasLive.
	 */
	public static final ResultType MAGNUM = new ResultType(new String[] { "@allmy" }, "mymg", "4",
			"magnum", R.string.game_magnum_4d, "Magnum 4D",
			1 << 0, 1, R.drawable.ic_not_magnum4d, R.drawable.ic_magnum4d, "generic4d.html", true);
	public static final ResultType TOTO = new ResultType(new String[] { "@allmy" }, "myst", "4",
			"toto", R.string.game_toto_4d, "Toto 4D",
			1 << 1, 2, R.drawable.ic_not_toto4d, R.drawable.logo_toto4d, "generic4d.html", true);
	public static final ResultType TOTO5D = new ResultType(new String[] { "@allmy" }, "myst", "5",
			"toto5d", R.string.game_toto_5d, "Toto 5D",
			1 << 2, 3, R.drawable.ic_not_toto5d, R.drawable.logo_toto5d, "toto5d.html", false);
	public static final ResultType TOTO6D = new ResultType(new String[] { "@allmy" }, "myst", "6",
			"toto6d", R.string.game_toto_6d, "Toto 6D",
			1 << 3, 4, R.drawable.ic_not_toto6d, R.drawable.logo_toto6d, "toto6d.html", false);
	public static final ResultType TOTOJP = new ResultType(new String[] { "@allmy" }, "myst", "l",
			"totojp", R.string.game_toto_jp, "Toto Jackpot",
			1 << 4, 5, R.drawable.ic_not_totojp, R.drawable.ic_toto, "totojp.html", true);
	public static final ResultType PMP = new ResultType(new String[] { "@allmy" }, "mydm", "4",
			"pmp", R.string.game_damacai_4d, "Damacai 1+3D",
			1 << 5, 6, R.drawable.ic_not_pmp, R.drawable.logo_damacai4d, "generic3d4d.html", true);
	public static final ResultType PMP6D = new ResultType(new String[] { "@allmy" }, "mydm", "6",
			"pmp6d", R.string.game_damacai_6d, "Damacai 6D",
			1 << 6, 7, R.drawable.ic_not_pmp6d, R.drawable.logo_damacai6d, "pmp6d.html", true);
	public static final ResultType SIN4D = new ResultType(new String[] { "@allsg" }, "sgs4", "4",
			"sin4d", R.string.game_sin_4d, "Singapore 4D",
			1 << 7, 8, R.drawable.ic_not_singapore, R.drawable.ic_singapore, "generic4d.html", true);
	public static final ResultType SINTOTO = new ResultType(new String[] { "@allsg" }, "sgst", "l",
			"sintoto", R.string.game_sin_toto, "Singapore Toto",
			1 << 8, 9, R.drawable.ic_not_singapore, R.drawable.ic_singapore, "sinlotto.html", true);
	public static final ResultType SAB3D = new ResultType(new String[] { "@allmy" }, "mysb", "3",
			"sab3d", R.string.game_sab_3d, "Sabah 3D",
			1 << 9, 10, R.drawable.ic_not_sabah88, R.drawable.logo_sab3d, "generic3d.html", false);
	public static final ResultType SAB = new ResultType(new String[] { "@allmy" }, "mysb", "4",
			"sab", R.string.game_sab_4d, "Sabah 4D",
			1 << 10, 11, R.drawable.ic_not_sabah88, R.drawable.logo_sab4d, "generic4d.html", true);
	public static final ResultType SABLOTTO = new ResultType(new String[] { "@allmy" }, "mysb", "l",
			"sablotto", R.string.game_sab_lotto, "Sabah Lotto",
			1 << 11, 12, R.drawable.ic_not_sabah88, R.drawable.logo_sablotto, "sablotto.html", false);
	public static final ResultType CASHSWEEP = new ResultType(new String[] { "@allmy" }, "mysr", "4",
			"cashsweep", R.string.game_cashsweep_4d, "Sarawak Cash Sweep",
			1 << 12, 13, R.drawable.ic_not_cashsweep, R.drawable.ic_cashsweep,"generic3d4d.html", true);
	public static final ResultType SAN = new ResultType(new String[] { "@allmy" }, "mysn", "4",
			"san", R.string.game_stc_4d, "STC 4D",
			1 << 13, 14, R.drawable.ic_not_stc, R.drawable.ic_stc, "generic4d.html", true);
	public static final ResultType MAGNUM4DJPG = new ResultType(new String[] { "@allmy" }, "mymg", "jg",
			"magnum4djpg", R.string.game_magnum_4djpg, "Magnum 4D Jackpot Gold",
			1 << 14, 15, R.drawable.ic_not_magnumjpg, R.drawable.ic_magnumjpg, "magnum4djpg.html", false);
	public static final ResultType MAGNUM4DPB = new ResultType(new String[] { "@allmy" }, "mymg", "p",
			"magnum4dpb", R.string.game_magnum_4dpb, "Magnum 4D Powerball",
			1 << 15, 16, R.drawable.ic_not_magnum4d, R.drawable.ic_magnum4d, "magnum4dpb.html", true);
	public static final ResultType MAGNUMLIFE = new ResultType(new String[] { "@allmy" }, "mymg", "l",
			"magnumlife", R.string.game_magnum_life, "Magnum Life",
			1 << 15, 17, R.drawable.ic_not_magnumlife, R.drawable.ic_magnumlife, "magnumlife.html", true);
	public static final ResultType PMP3P3D = new ResultType(new String[] { "@allmy" }, "mydm", "3p",
			"pmp3p3d", R.string.game_damacai_3p3d, "Damacai 3+3D Bonus",
			1 << 16, 18, R.drawable.ic_not_pmp3p3d, R.drawable.ic_damaci3p3d, "generic3d4d.html", true);
	public static final ResultType GD4D = new ResultType(new String[] { "@allmy" }, "khgd", "4",
			"gd4d", R.string.game_gdlotto_4d, "Grand Dragon 4D",
			1 << 17, 19, R.drawable.ic_not_gdlotto, R.drawable.ic_gdlotto, "generic4d.html", true);
	public static final ResultType TOTO4DZODIAC = new ResultType(new String[] { "@allmy" }, "myst", "z",
			"toto4dzod", R.string.game_toto_4dzod, "Toto 4D Zodiac",
			1 << 18, 20, R.drawable.ic_not_toto4d, R.drawable.logo_toto4d, "generic4d.html", false);
	public static final ResultType KHPD4 = new ResultType(new String[] { "@allmy" }, "khpd", "4",
			"khpd4", R.string.game_perdana_4d, "Perdana 4D",
			1 << 19, 21, R.drawable.ic_not_khpd4, R.drawable.ic_perdana, "generic4d.html", true);
	public static final ResultType GD6D = new ResultType(new String[] { "@allmy" }, "khgd", "6",
			"gd6d", R.string.game_gdlotto_6d, "Grand Dragon 6D",
			1 << 20, 22, R.drawable.ic_not_gdlotto, R.drawable.ic_gdlotto, "generic6d.html", true);
	public static final ResultType GD7D = new ResultType(new String[] { "@allmy" }, "khg7", "7",
			"gd7d", R.string.game_gdlotto_7d, "Grand Dragon 6+1D",
			1 << 21, 23, R.drawable.ic_not_gdlotto, R.drawable.ic_gdlotto, "generic7d.html", true);
	public static final ResultType SABLOTTO6 = new ResultType(new String[] { "@allmy" }, "mysb", "l6",
			"sablotto6", R.string.game_sab_lotto6, "Sabah Lotto 6",
			1 << 22, 24, R.drawable.ic_not_sabah88, R.drawable.logo_sablotto, "sablotto6.html", false);
	public static final ResultType SABLOTTO5 = new ResultType(new String[] { "@allmy" }, "mysb", "l5",
			"sablotto5", R.string.game_sab_lotto5, "Sabah Lotto 5",
			1 << 23, 25, R.drawable.ic_not_sabah88, R.drawable.logo_sablotto, "sablotto5.html", false);
	
	/**
	 * The constructor is private, so the set of types is fixed to these constants. Each instance
	 * adds itself to both lookup maps, and a later constant with the same org-short key would
	 * replace the earlier entry.
	 */
	private ResultType(String[] groupCountryCodes, String orgId, String shortId, String topic, int nameString, String name, long bits, int notId, int notIcon, int logo, String template, boolean hasLive) {
		this.nameString = nameString;
		this.name = name;
		this.topic = topic;
		this.notId = notId;
		this.notIcon = notIcon;
		this.logo = logo;
		this.template = template;
		this.bits = bits;
		this.hasLive = hasLive;
		this.orgId = orgId;
		this.shortId = shortId;

		orgShortIdToResultType.put(orgId + "-" + shortId, this);
		
		List<ResultType> l = orgToResultTypes.get(orgId);
		if (l == null) {
			l = new ArrayList<ResultType>();
			orgToResultTypes.put(orgId, l);
		}
		l.add(this);
	}
	
	/**
	 * Searches getResultTypes(true), so TOTO4DZODIAC can match and the country-dependent order
	 * does not change which constant is found. An unknown topic returns null, and a null topic
	 * throws NullPointerException because topic.equals is called.
	 */
	public static ResultType getResultInfo(String topic) {
		for (ResultType resultType : getResultTypes(true)) {
			if (topic.equals(resultType.topic)) {
				return resultType;
			}
		}				
		return null;
	}

	/**
	 * Builds a fresh list on each call. With country "sg", SIN4D and SINTOTO lead the list;
	 * otherwise they follow PMP3P3D, so each appears exactly once either way.
	 */
	public static ArrayList<ResultType> getResultTypes(boolean includeNonSubscribable) {
		ArrayList<ResultType> list = new ArrayList<ResultType>();
		String cc = AppUtils.getCountryCode(Initializer.getApplicationContext());
		
		if ("sg".equals(cc)) {
			list.add(SIN4D);
			list.add(SINTOTO);
		}
		
		list.add(MAGNUM);
		list.add(MAGNUM4DJPG);
		list.add(MAGNUMLIFE);
		list.add(TOTO);
		// TOTO4DZODIAC is left out unless includeNonSubscribable is true.
		if (includeNonSubscribable) list.add(TOTO4DZODIAC);
		list.add(TOTO5D);
		list.add(TOTO6D);
		list.add(TOTOJP);
		list.add(PMP);
		list.add(PMP3P3D);
		if (!"sg".equals(cc)) {
			list.add(SIN4D);
			list.add(SINTOTO);
		}

		list.add(SAB3D);
		list.add(SAB);
		list.add(SABLOTTO);
		list.add(SABLOTTO6);
		list.add(SABLOTTO5);
		list.add(CASHSWEEP);
		list.add(SAN);
		list.add(GD4D);
		list.add(GD6D);
		list.add(GD7D);
		list.add(KHPD4);
		return list;				
	}

	/**
	 * The key is org, a hyphen, then shortId: ("myst", "5") looks up "myst-5" and returns TOTO5D,
	 * and an unregistered pair gives null.
	 */
	public static ResultType getResultTypeByOrgAndShortId(String org, String shortId) {
		return orgShortIdToResultType.get(org + "-" + shortId);
	}
}
