/*
 * Defines the game groups the app offers, each a fixed GameType constant that pairs a short id
 * with its title, icon and button resource ids, the result topics it covers and the ResultView
 * subclass that draws it. getGameTypes returns all nine constants in display order, which depends
 * only on whether the device country code is "sg".
 */
package com.quabefen.live4dresults.result;

import com.quabefen.live4dresults.R;
import com.quabefen.live4dresults.Initializer;
import com.quabefen.live4dresults.resultview.CashSweepResultView;
import com.quabefen.live4dresults.resultview.DamacaiResultView;
import com.quabefen.live4dresults.resultview.GdlottoResultView;
import com.quabefen.live4dresults.resultview.MagnumResultView;
import com.quabefen.live4dresults.resultview.PerdanaResultView;
import com.quabefen.live4dresults.resultview.ResultView;
import com.quabefen.live4dresults.resultview.SabahResultView;
import com.quabefen.live4dresults.resultview.SandakanResultView;
import com.quabefen.live4dresults.resultview.SingaporeResultView;
import com.quabefen.live4dresults.resultview.TotoResultView;

import unnamed.AppUtils;

import java.util.ArrayList;

public class GameType {

	public int titleId;
	public int iconId;
	public int buttonId;
	/**
	 * Each entry is the topic string of a ResultType in this package, so one game groups several
	 * result types; MAGNUM, for example, covers the 4D, Jackpot Gold, Powerball and Life topics.
	 */
	public String[] topics;
	public String id;
	/**
	 * A class rather than an instance, so a view can be created when needed; every constant names
	 * a subclass of ResultView.
	 */
	public Class<? extends ResultView> resultViewClass;
	/**
	 * Among the constants here only PERDANA sets this to false.
	 */
	public boolean visibleByDefault;

	/**
	 * The constants are shared single instances with public, non-final fields, so assigning a
	 * field on one changes it for every user of that constant.
	 */
	public static final GameType MAGNUM = new GameType("mymg",
			R.string.game_magnum, R.drawable.ic_magnum, R.id.bMagnum,
			new String[] { "magnum", "magnum4djpg", "magnum4dpb", "magnumlife" },
			MagnumResultView.class, true);
	public static final GameType DAMACAI = new GameType("mydm",
			R.string.game_damacai, R.drawable.ic_damacai, R.id.bDamacai,
			new String[] { "pmp", "pmp6d", "pmp3p3d" }, DamacaiResultView.class, true);
	public static final GameType TOTO = new GameType("myst",
			R.string.game_toto, R.drawable.ic_toto, R.id.bToto, new String[] { "toto", "toto4dzod", "toto5d", "toto6d", "totojp" }, TotoResultView.class, true);
	public static final GameType SABAH = new GameType("mysb",
			R.string.game_sabah, R.drawable.ic_sabah, R.id.bSabah,
			new String[] { "sab3d", "sab", "sablotto", "sablotto6", "sablotto5" }, SabahResultView.class, true);
	public static final GameType SARAWAK = new GameType("mysr",
			R.string.game_cashsweep, R.drawable.ic_cashsweep, R.id.bSarawak,
			new String[] { "cashsweep" }, CashSweepResultView.class, true);
	public static final GameType SANDAKAN = new GameType("mysn",
			R.string.game_stc, R.drawable.ic_stc, R.id.bSandakan,
			new String[] { "san" }, SandakanResultView.class, true);
	public static final GameType SINGAPORE = new GameType("sgsp",
			R.string.game_singapore, R.drawable.ic_singapore, R.id.bSingapore,
			new String[] { "sin4d", "sintoto" }, SingaporeResultView.class, true);

	public static final GameType GDLOTTO = new GameType("khgd",
			R.string.game_gdlotto, R.drawable.ic_gdlotto, R.id.bGdLotto,
			new String[] { "gd4d", "gd6d", "gd7d" }, GdlottoResultView.class, true);
	
	public static final GameType PERDANA = new GameType("khpd",
			R.string.game_perdana, R.drawable.ic_perdana, R.id.bPerdana,
			new String[] { "khpd4" }, PerdanaResultView.class, false);
	
	/**
	 * The topics array is stored without copying, so later changes to the caller's array show
	 * through the constant.
	 */
	public GameType(String id, int titleId, int iconId, int buttonId,
			String[] topics, Class<? extends ResultView> resultViewclass, boolean visibleByDefault) {
		this.id = id;
		this.titleId = titleId;
		this.iconId = iconId;
		this.buttonId = buttonId;
		this.topics = topics;
		this.resultViewClass = resultViewclass;
		this.visibleByDefault = visibleByDefault;
	}

	/**
	 * Builds a new list on every call, so a caller may reorder or trim it without affecting other
	 * callers.
	 */
	public static ArrayList<GameType> getGameTypes() {	
		ArrayList<GameType> list = new ArrayList<GameType>();		
		// Only the code "sg" puts SINGAPORE first. Any other code, including null, keeps the same
		// eight games in the same order and moves SINGAPORE to the end, so "my" gives MAGNUM,
		// DAMACAI, TOTO, SABAH, SARAWAK, SANDAKAN, GDLOTTO, PERDANA, SINGAPORE.
		if ("sg".equals(AppUtils.getCountryCode(Initializer.getApplicationContext()))) {
			list.add(SINGAPORE);
			list.add(MAGNUM);
			list.add(DAMACAI);
			list.add(TOTO);
			list.add(SABAH);
			list.add(SARAWAK);
			list.add(SANDAKAN);
			list.add(GDLOTTO);
			list.add(PERDANA);	
		} else {
			list.add(MAGNUM);
			list.add(DAMACAI);
			list.add(TOTO);
			list.add(SABAH);
			list.add(SARAWAK);
			list.add(SANDAKAN);
			list.add(GDLOTTO);
			list.add(PERDANA);
			list.add(SINGAPORE);
		}		
		return list;
	}
}
