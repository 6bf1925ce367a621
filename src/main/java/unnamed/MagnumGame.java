/*
 * Catalogue of lottery games as fixed static instances, each with display strings and icons, a
 * page name, a unique index and a single-bit mask. The private constructor registers each instance
 * in two static maps, keyed by provider plus variant and by provider alone; findByKey reads the
 * first. listGames builds an ordered list that depends on Settings and dev mode, and findById
 * searches that list. isSpecialId checks ids against a fixed set of strings.
 */
package unnamed;

import com.quabefen.live4dresults.R;
import com.quabefen.live4dresults.Settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class MagnumGame
{
	public int nameResId;
	public String displayName;
	/**
	 * Values run 1 to 32, one per game. Masks do not follow index order (MAGNUM_LIFE has index 17
	 * but mask 2^31), so neither can be derived from the other.
	 */
	public int index;
	public int disabledIconResId;
	public int iconResId;
	/**
	 * Each game owns a distinct power of two from 2^0 to 2^31, so masks can be ORed into one long
	 * without overlap.
	 */
	public long bitMask;
	public String pageName;
	public boolean enabled;
	
	/**
	 * Set from the constructor's self argument; findById compares against it.
	 */
	public String id;
	public String provider;
	public String variant;
	
	/**
	 * These maps must stay declared above the game constants. Static fields initialize in textual
	 * order and the constructor writes into them, so moving them below would leave them null
	 * during construction.
	 */
	private static Map<String, MagnumGame> byProviderVariant = new HashMap<String, MagnumGame>();
	/**
	 * Games per provider in declaration order: "mymg" holds MAGNUM_4D, then the Jackpot Gold,
	 * Powerball and Life games.
	 */
	private static Map<String, List<MagnumGame>> byProvider = new HashMap<String, List<MagnumGame>>();
	
	/**
	 * Holds both short and long forms of the same ids, such as "m" and "main" or "z" and "zod".
	 */
	private static final HashSet<String> specialIds = new HashSet<String>(
			Arrays.asList(
					"m",
					"main",
					"s",
					"special",
					"c",
					"consolation",
					"m3",
					"3m",
					"main3d",
					"n",
					"numbers",
					"z",
					"zod",
					"b",
					"bonus",
					"j650",
					"j655",
					"j658"));
	
	// Malaysia Magnum 4D
	public static final MagnumGame MAGNUM_4D = new MagnumGame(new String[] { "@allmy" },
			"mymg", "4", "magnum", R.string.game_magnum_4d, "Magnum 4D", 1L, 1,
			R.drawable.ic_not_magnum4d, R.drawable.ic_magnum4d, "generic4d.html", true);

	// Malaysia Toto 4D
	public static final MagnumGame TOTO_4D = new MagnumGame(new String[] { "@allmy" },
			"myst", "4", "toto", R.string.game_toto_4d, "Toto 4D", 2L, 2,
			R.drawable.ic_not_toto4d, R.drawable.logo_toto4d, "generic4d.html", true);

	// Malaysia Toto 5D
	public static final MagnumGame TOTO_5D = new MagnumGame(new String[] { "@allmy" },
			"myst", "5", "toto5d", R.string.game_toto_5d, "Toto 5D", 4L, 3,
			R.drawable.ic_not_toto5d, R.drawable.logo_toto5d, "toto5d.html", false);

	// Malaysia Toto 6D
	public static final MagnumGame TOTO_6D = new MagnumGame(new String[] { "@allmy" },
			"myst", "6", "toto6d", R.string.game_toto_6d, "Toto 6D", 8L, 4,
			R.drawable.ic_not_toto6d, R.drawable.logo_toto6d, "toto6d.html", false);

	// Malaysia Toto Jackpot
	public static final MagnumGame TOTO_JACKPOT = new MagnumGame(new String[] { "@allmy" },
			"myst", "l", "totojp", R.string.game_toto_jp, "Toto Jackpot", 16L, 5,
			R.drawable.ic_not_totojp, R.drawable.ic_toto, "totojp.html", true);

	// Malaysia Damacai 1+3D
	public static final MagnumGame DAMACAI_1P3D = new MagnumGame(new String[] { "@allmy" },
			"mydm", "4", "pmp", R.string.game_damacai_4d, "Damacai 1+3D", 32L, 6,
			R.drawable.ic_not_pmp, R.drawable.logo_damacai4d, "generic3d4d.html", true);

	// Malaysia Damacai 6D
	public static final MagnumGame DAMACAI_6D = new MagnumGame(new String[] { "@allmy" },
			"mydm", "6", "pmp6d", R.string.game_damacai_6d, "Damacai 6D", 64L, 7,
			R.drawable.ic_not_pmp6d, R.drawable.logo_damacai6d, "pmp6d.html", true);

	// Singapore 4D
	public static final MagnumGame SINGAPORE_4D = new MagnumGame(new String[] { "@allsg" },
			"sgs4", "4", "sin4d", R.string.game_sin_4d, "Singapore 4D", 128L, 8,
			R.drawable.ic_not_singapore, R.drawable.ic_singapore, "generic4d.html", true);
	// Singapore Toto
	public static final MagnumGame SINGAPORE_TOTO = new MagnumGame(new String[] { "@allsg" },
			"sgst", "l", "sintoto", R.string.game_sin_toto, "Singapore Toto", 256L, 9,
			R.drawable.ic_not_singapore, R.drawable.ic_singapore, "sinlotto.html", true);

	// Malaysia Sabah 3D
	public static final MagnumGame SABAH_3D = new MagnumGame(new String[] { "@allmy" },
			"mysb", "3", "sab3d", R.string.game_sab_3d, "Sabah 3D", 512L, 10,
			R.drawable.ic_not_sabah88, R.drawable.logo_sab3d, "generic3d.html", false);
	
	// Malaysia Sabah 4D
	public static final MagnumGame SABAH_4D = new MagnumGame(new String[] { "@allmy" },
			"mysb", "4", "sab", R.string.game_sab_4d, "Sabah 4D", 1024L, 11,
			R.drawable.ic_not_sabah88, R.drawable.logo_sab4d, "generic4d.html", true);

	// Malaysia Sabah Lotto
	public static final MagnumGame SABAH_LOTTO = new MagnumGame(new String[] { "@allmy" },
			"mysb", "l", "sablotto", R.string.game_sab_lotto, "Sabah Lotto", 2048L, 12,
			R.drawable.ic_not_sabah88, R.drawable.logo_sablotto, "sablotto.html", false);

	// Malaysia Sarawak Cash Sweep
	public static final MagnumGame SARAWAK_CASH_SWEEP = new MagnumGame(new String[] { "@allmy" },
			"mysr", "4", "cashsweep", R.string.game_cashsweep_4d, "Sarawak Cash Sweep", 4096L, 13,
			R.drawable.ic_not_cashsweep, R.drawable.ic_cashsweep, "generic3d4d.html", true);
	
	// Malaysia STC

	public static final MagnumGame STC_4D = new MagnumGame(new String[] { "@allmy" },
			"mysn", "4", "san", R.string.game_stc_4d, "STC 4D", 8192L, 14,
			R.drawable.ic_not_stc, R.drawable.ic_stc, "generic4d.html", true);

	/**
	 * Shares provider "mymg" with MAGNUM_4D; variant "jg" keeps its lookup key distinct.
	 */
	public static final MagnumGame MAGNUM_4D_JACKPOT_GOLD = new MagnumGame(new String[] { "@allmy" },
			"mymg", "jg", "magnum4djpg", R.string.game_magnum_4djpg, "Magnum 4D Jackpot Gold", 16384L, 15,
			R.drawable.ic_not_magnumjpg, R.drawable.ic_magnumjpg, "magnum4djpg.html", false);

	/**
	 * Reuses MAGNUM_4D's icons but has its own variant, strings, page, mask and index.
	 */
	public static final MagnumGame MAGNUM_4D_POWERBALL = new MagnumGame(new String[] { "@allmy" },
			"mymg", "p", "magnum4dpb", R.string.game_magnum_4dpb, "Magnum 4D Powerball", 32768L, 16,
			R.drawable.ic_not_magnum4d, R.drawable.ic_magnum4d, "magnum4dpb.html", true);

	/**
	 * Its mask 2^31 is above int range and is the only one that needs a long.
	 */
	public static final MagnumGame MAGNUM_LIFE = new MagnumGame(new String[] { "@allmy" },
			"mymg", "l", "magnumlife", R.string.game_magnum_life, "Magnum Life", 2147483648L, 17,
			R.drawable.ic_not_magnumlife, R.drawable.ic_magnumlife, "magnumlife.html", true);
	// Damacai 3+3D Bonus
	public static final MagnumGame DAMACAI_3P3D = new MagnumGame(new String[] { "@allmy" },
			"mydm", "3p", "pmp3p3d", R.string.game_damacai_3p3d, "Damacai 3+3D Bonus", 65536L, 18,
			R.drawable.ic_not_pmp3p3d, R.drawable.ic_damaci3p3d, "generic3d4d.html", true);
	// Grand Dragon Lotto
	public static final MagnumGame GRAND_DRAGON_4D = new MagnumGame(new String[] { "@allmy" },
			"khgd", "4", "gd4d", R.string.game_gdlotto_4d, "Grand Dragon 4D", 131072L, 19,
			R.drawable.ic_not_gdlotto, R.drawable.ic_gdlotto, "generic4d.html", true);

	// Malaysia Toto 4D Zodiac
	public static final MagnumGame TOTO_4D_ZODIAC = new MagnumGame(new String[] { "@allmy" },
			"myst", "z", "toto4dzod", R.string.game_toto_4dzod, "Toto 4D Zodiac", 262144L, 20,
			R.drawable.ic_not_toto4d, R.drawable.logo_toto4d, "generic4d.html", false);
	// Perdana 4D
	public static final MagnumGame PERDANA_4D = new MagnumGame(new String[] { "@allmy" },
			"khpd", "4", "khpd4", R.string.game_perdana_4d, "Perdana 4D 7:30pm", 524288L, 21,
			R.drawable.ic_not_khpd4, R.drawable.ic_perdana, "generic4d.html", true);

	// Grand Dragon Lotto 6D
	public static final MagnumGame GRAND_DRAGON_6D = new MagnumGame(new String[] { "@allmy" },
			"khgd", "6", "gd6d", R.string.game_gdlotto_6d, "Grand Dragon 6D", 1048576L, 22,
			R.drawable.ic_not_gdlotto, R.drawable.ic_gdlotto, "generic6d.html", true);

	// Grand Dragon Lotto 6+1D
	public static final MagnumGame GRAND_DRAGON_7D = new MagnumGame(new String[] { "@allmy" },
			"khg7", "7", "gd7d", R.string.game_gdlotto_7d, "Grand Dragon 6+1D", 2097152L, 23,
			R.drawable.ic_not_gdlotto, R.drawable.ic_gdlotto, "generic7d.html", true);


	// Malaysia Sabah Lotto 6
	public static final MagnumGame SABAH_LOTTO_6 = new MagnumGame(new String[] { "@allmy" },
			"mysb", "l6", "sablotto6", R.string.game_sab_lotto6, "Sabah Lotto 6", 4194304L, 24,
			R.drawable.ic_not_sabah88, R.drawable.logo_sablotto, "sablotto6.html", false);

	// Malaysia Sabah Lotto 5
	public static final MagnumGame SABAH_LOTTO_5 = new MagnumGame(new String[] { "@allmy" },
			"mysb", "l5", "sablotto5", R.string.game_sab_lotto5, "Sabah Lotto 5", 8388608L, 25,
			R.drawable.ic_not_sabah88, R.drawable.logo_sablotto, "sablotto5.html", false);

	// 9Lotto 4D
	public static final MagnumGame NINE_LOTTO_4D = new MagnumGame(new String[] { "@allmy" },
			"khnl", "4", "nl4d", R.string.game_ninelotto_4d, "9 Lotto 4D", 16777216L, 26,
			R.drawable.ic_not_ninelotto, R.drawable.ic_ninelotto, "generic4d.html", true);

	// 9Lotto 6D
	public static final MagnumGame NINE_LOTTO_6D = new MagnumGame(new String[] { "@allmy" },
			"khnl", "6", "nl6d", R.string.game_ninelotto_6d, "9 Lotto 6D", 33554432L, 27,
			R.drawable.ic_not_ninelotto, R.drawable.ic_ninelotto, "generic6d.html", true);

	// 9Lotto 6+1D
	public static final MagnumGame NINE_LOTTO_7D = new MagnumGame(new String[] { "@allmy" },
			"khnl", "7", "nl7d", R.string.game_ninelotto_7d, "9 Lotto 6+1D", 67108864L, 28,
			R.drawable.ic_not_ninelotto, R.drawable.ic_ninelotto, "generic7d.html", true);

	// FOR TESTING PURPOSES ONLY
	public static final MagnumGame FAKE_4D = new MagnumGame(new String[] { "@alltest" },
			"xxxx", "4", "fake4d", R.string.game_fake4d, "Fake 4D", 134217728L, 29,
			R.drawable.ic_launcher, R.drawable.ic_launcher, "generic4d.html", true);

	// FOR TESTING PURPOSES ONLY
	public static final MagnumGame FAKE_4D_1500 = new MagnumGame(new String[] { "@alltest" },
			"xxxx", "4-1500", "fake4d-1500", R.string.game_fake4d_1500, "Fake 4D 3pm", 268435456L, 30,
			R.drawable.ic_launcher, R.drawable.ic_launcher, "generic4d.html", true);

	// Perdana 4D 3:30pm
	public static final MagnumGame PERDANA_4D_1500 = new MagnumGame(new String[] { "@allmy" },
			"khpd", "4.1500", "khpd4.1500", R.string.game_perdana_4d_1500, "Perdana 4D 3:30pm", 536870912L, 31,
			R.drawable.ic_not_khpd4, R.drawable.ic_perdana, "generic4d.html", true);
	// 9Lotto Super Jackpot Pool
	public static final MagnumGame NINE_LOTTO_SUPER_JACKPOT = new MagnumGame(new String[] { "@allmy" },
			"khnl", "s", "nlsj", R.string.game_ninelotto_sj, "9 Lotto SuperJackpotPool", 1073741824L, 32,
			R.drawable.ic_not_ninelotto, R.drawable.ic_ninelotto, "genericsj.html", false);

	/**
	 * Private, so the constants above are the only instances. Building one registers it in both
	 * maps as a side effect.
	 */
	private MagnumGame(String[] aviserSet, String provider, String variant, String self, int nameResId, String debugName,
			long bitMask, int index, int disabledIconResId, int iconResId, String pageName, boolean enabled)
	{
		this.nameResId = nameResId;
		// displayName comes from the debugName argument, while nameResId is a string resource id.
		this.displayName = debugName;
		this.id = self;
		this.index = index;
		this.disabledIconResId = disabledIconResId;
		this.iconResId = iconResId;
		this.pageName = pageName;
		this.bitMask = bitMask;
		this.enabled = enabled;
		this.provider = provider;
		this.variant = variant;
		
		// The key is provider + "-" + variant, e.g. "mymg-4" for MAGNUM_4D. A repeated key would
		// silently replace the earlier game, and variants may contain '-', as in "xxxx-4-1500".
		byProviderVariant.put(provider + "-" + variant, this);
		
		// Creates the list on first use, so games sharing a provider, such as the five "mysb"
		// Sabah games, share one list.
		List<MagnumGame> pgl = byProvider.get(provider);
		if (pgl == null)
		{
			pgl = new ArrayList<MagnumGame>();
			byProvider.put(provider, pgl);
		}
		pgl.add(this);
	}
	
	/**
	 * Linear search of listGames(true), so it inherits that list's filters. The two test games are
	 * found only in dev mode; every other game, TOTO_4D_ZODIAC included, is always found. A null
	 * or unknown id returns null.
	 */
	public static MagnumGame findById(String id)
	{
		if (id == null)
		{
			return null;
		}
		for (MagnumGame g : listGames(true))
		{
			if (id.equals(g.id))
			{
				return g;
			}
		}
		return null;
	}
	
	/**
	 * Builds a fresh list on each call, in display order, without consulting the enabled flag.
	 */
	public static ArrayList<MagnumGame> listGames(boolean isPlayStore)
	{
		ArrayList<MagnumGame> games = new ArrayList<MagnumGame>();
		
		Settings s = Settings.getInstance();
		// A null Settings counts as not Singapore. The flag only moves the two Singapore games to
		// the front instead of after DAMACAI_3P3D, so both appear either way.
		boolean sgui = (s != null) && s.isSingapore();
		if (sgui)
		{
			games.add(SINGAPORE_4D);
			games.add(SINGAPORE_TOTO);
		}
		
		games.add(MagnumGame.MAGNUM_4D);
		games.add(MagnumGame.MAGNUM_4D_JACKPOT_GOLD);
		games.add(MagnumGame.MAGNUM_LIFE);
		games.add(MagnumGame.TOTO_4D);
		// isPlayStore decides only whether TOTO_4D_ZODIAC is listed.
		if (isPlayStore)
		{
			games.add(MagnumGame.TOTO_4D_ZODIAC);
		}
		games.add(MagnumGame.TOTO_5D);
		games.add(MagnumGame.TOTO_6D);
		games.add(MagnumGame.TOTO_JACKPOT);
		games.add(MagnumGame.DAMACAI_1P3D);
		games.add(MagnumGame.DAMACAI_3P3D);
		if (!sgui)
		{
			games.add(SINGAPORE_4D);
			games.add(SINGAPORE_TOTO);
		}
		games.add(MagnumGame.SABAH_3D);
		games.add(MagnumGame.SABAH_4D);
		games.add(MagnumGame.SABAH_LOTTO);
		games.add(MagnumGame.SABAH_LOTTO_6);
		games.add(MagnumGame.SABAH_LOTTO_5);
		games.add(MagnumGame.SARAWAK_CASH_SWEEP);
		games.add(MagnumGame.STC_4D);
		games.add(MagnumGame.GRAND_DRAGON_4D);
		games.add(MagnumGame.GRAND_DRAGON_6D);
		games.add(MagnumGame.GRAND_DRAGON_7D);
		games.add(MagnumGame.NINE_LOTTO_4D);
		games.add(MagnumGame.NINE_LOTTO_6D);
		games.add(MagnumGame.NINE_LOTTO_7D);
		games.add(MagnumGame.NINE_LOTTO_SUPER_JACKPOT);
		games.add(MagnumGame.PERDANA_4D);
		games.add(MagnumGame.PERDANA_4D_1500);
		// Test games are appended last and only in dev mode.
		if (Settings.safeIsDevMode())
		{
			games.add(MagnumGame.FAKE_4D_1500);
			games.add(MagnumGame.FAKE_4D);
		}
		
		return games;
	}
	
	/**
	 * Direct map lookup in the constructor's key format: ("mydm", "3p") gives DAMACAI_3P3D, and
	 * unknown pairs give null.
	 */
	public static MagnumGame findByKey(String provider, String variant)
	{
		return byProviderVariant.get(provider + "-" + variant);
	}

	/**
	 * Exact, case-sensitive membership, so "M" is not special and null gives false.
	 */
	public static boolean isSpecialId(String id)
	{
		return specialIds.contains(id);
	}
}
