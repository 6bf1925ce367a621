/*
 * Describes each supported lottery as a static instance: its primary code, region, the feed codes
 * that belong to it, resource ids for its name, icon and button, the result keys it shows and the
 * fragment class that renders them. register copies an instance into static lookup tables.
 * findByCode, nameForCode, nameForNumber and getAll see only types that have been registered,
 * since constructing an instance does not add it.
 */
package unnamed;

import com.quabefen.live4dresults.R;

import java.util.ArrayList;
import java.util.HashMap;

public class LotteryType
{
	/**
	 * The keys array lists the draw result keys the screen reads, for example SingaporeFragment
	 * looks up "sin4d" and "sintoto".
	 */
	public static final LotteryType magnum = new LotteryType("mymg", Region.Malaysia_West, new String[]{"mymg"}, R.string.game_magnum, R.drawable.ic_magnum, R.id.bMagnum, new String[]{"magnum", "magnum4djpg", "magnum4dpb", "magnumlife"}, MagnumResultsFragment.class, true);
	public static final LotteryType damacai = new LotteryType("mydm", Region.Malaysia_West, new String[]{"mydm"}, R.string.game_damacai, R.drawable.ic_damacai, R.id.bDamacai, new String[]{"pmp", "pmp6d", "pmp3p3d"}, PmpResultFragment.class, true);
	public static final LotteryType toto = new LotteryType("myst", Region.Malaysia_West, new String[]{"myst"}, R.string.game_toto, R.drawable.ic_toto, R.id.bToto, new String[]{"toto", "toto4dzod", "toto5d", "toto6d", "totojp"}, TotoResultsFragment.class, true);

	public static final LotteryType sabah = new LotteryType("mysb", Region.Malaysia_East, new String[]{"mysb"}, R.string.game_sabah, R.drawable.ic_sabah, R.id.bSabah, new String[]{"sab3d", "sab", "sablotto", "sablotto6", "sablotto5"}, LottoResultsFragment.class, true);
	public static final LotteryType sarawak = new LotteryType("mysr", Region.Malaysia_East, new String[]{"mysr"}, R.string.game_cashsweep, R.drawable.ic_cashsweep, R.id.bSarawak, new String[]{"cashsweep"}, CashSweepResultFragment.class, true);
	public static final LotteryType sandakan = new LotteryType("mysn", Region.Malaysia_East, new String[]{"mysn"}, R.string.game_stc, R.drawable.ic_stc, R.id.bSandakan, new String[]{"san"}, SanResultsFragment.class, true);

	/**
	 * Two feed codes share one type here, so findByCode("sgst") and findByCode("sgs4") both yield
	 * singapore once registered.
	 */
	public static final LotteryType singapore = new LotteryType("sgsp", Region.Singapore, new String[]{"sgs4", "sgst"}, R.string.game_singapore, R.drawable.ic_singapore, R.id.bSingapore, new String[]{"sin4d", "sintoto"}, SingaporeFragment.class, true);

	public static final LotteryType gdLotto = new LotteryType("khgd", Region.Cambodia, new String[]{"khgd", "khg7"}, R.string.game_gdlotto, R.drawable.ic_gdlotto, R.id.bGdLotto, new String[]{"gd4d", "gd6d", "gd7d"}, GdLottoGame.class, true);
	public static final LotteryType perdana = new LotteryType("khpd", Region.Cambodia, new String[]{"khpd"}, R.string.game_perdana, R.drawable.ic_perdana, R.id.bPerdana, new String[]{"khpd4", "khpd4.1500"}, SessionPage.class, false);
	public static final LotteryType nineLotto = new LotteryType("khnl", Region.Cambodia, new String[]{"khnl"}, R.string.game_ninelotto, R.drawable.ic_ninelotto, R.id.bNineLotto, new String[]{"nl4d", "nl6d", "nl7d", "nlsj"}, NineLottoPage.class, true);

	public static final LotteryType fake = new LotteryType("xxxx", Region.Test, new String[]{"xxxx"}, R.string.game_fake, R.drawable.ic_launcher, R.id.bFake, new String[]{"fake4d-1500", "fake4d"}, Result3d4dFragment.class, false);

	/**
	 * Primary code, and also the value nameForCode and nameForNumber return for any of codes.
	 */
	public String code;
	public Region region;

	/* Codes that map to this lottery type */
	public String[] codes;

	/* Resource ID for name */
	public int nameRes;

	/* Resource ID for icon */
	public int iconRes;

	/* Button ID */
	public int buttonId;

	/* Result keys for this lottery type */
	public String[] keys;

	/* Screen to show fragment */
	public Class<? extends LotteryResultFragment> screenClass;

	/**
	 * Stored as given; the registry keeps disabled types too.
	 */
	public boolean enabled;

	/**
	 * Filled by register in call order; registering the same type twice adds it twice, while the
	 * maps just overwrite.
	 */
	private static ArrayList<LotteryType> allTypes = new ArrayList<>();
	private static HashMap<String,String> codeToName = new HashMap<>();
	private static HashMap<String,LotteryType> codeToType = new HashMap<>();
	private static HashMap<String,String> numberToName = new HashMap<>();

	public LotteryType(String code, Region region, String[] codes, int nameRes, int iconRes, int buttonId, String[] keys, Class<? extends LotteryResultFragment> screenClass, boolean enabled)
	{
		this.code = code;
		this.region = region;
		this.codes = codes;
		this.nameRes = nameRes;
		this.iconRes = iconRes;
		this.buttonId = buttonId;
		this.keys = keys;
		this.screenClass = screenClass;
		this.enabled = enabled;
	}

	/**
	 * Synchronized against concurrent registration only; the lookup methods read the maps without
	 * locking, so registration should finish before lookups start.
	 */
	public synchronized static void register(LotteryType ls)
	{
		allTypes.add(ls);

		for (String code : ls.codes)
		{
			// Example: registering singapore maps "sgs4" and "sgst" each to "sgsp" and to the
			// singapore instance; a later type listing the same code replaces these entries.
			codeToName.put(code, ls.code);
			codeToType.put(code, ls);

			// numberToName receives the same code-to-primary-code pairs as codeToName, rewritten
			// once per outer iteration.
			for (String num : ls.codes) {
				numberToName.put(num, ls.code);
			}
		}
	}

	/* Find lottery type by code. Must be called after register() */
	public static LotteryType findByCode(String theCode)
	{
		if (theCode == null) {
			return null;
		}

		return codeToType.get(theCode);
	}

	public static ArrayList<LotteryType> getAll() {
		// The live registry list is returned, so callers must not modify it.
		return allTypes;
	}

	public static String nameForCode(String theCode)
	{
		// Unlike findByCode there is no null check, but HashMap.get(null) simply returns null
		// here.
		return codeToName.get(theCode);
	}

	public static String nameForNumber(String number)
	{
		if (number == null) {
			return null;
		}
		return numberToName.get(number);
	}
}
