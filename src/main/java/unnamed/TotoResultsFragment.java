/*
 * Shows Toto draw results. buildTemplate adds an optional notice panel, the 4D header and panel, a
 * zodiac panel with no header, then header-plus-panel pairs for 5D, 6D and jackpot, and keeps each
 * view in a field. updateViews fills them from results keyed "toto", "toto4dzod", "toto5d",
 * "toto6d" and "totojp". It keeps each previous result so that hasWon is true only for a repeat of
 * the same draw date that is still open. The stored 4D and zodiac dates decide whether the zodiac
 * panel shows. createResultData turns the same results, except the zodiac one, into plain text.
 */
package unnamed;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.quabefen.live4dresults.R;
import com.quabefen.live4dresults.ui.DigitsTextView;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TotoResultsFragment extends ResultView {

	private View totoHeader;
	private View generic3d4dPanel;

	private View toto5dHeader;
	private View toto5dPanel;
	private View toto6dHeader;
	private View toto6dPanel;
	private View zodPanel;

	private View totoJpHeader;
	private View totoJpPanel;

	/**
	 * The previous result for each game, compared by draw date to compute hasWon on the next
	 * update.
	 */
	private DrawResult lastToto;
	private DrawResult lastToto5d;
	private DrawResult lastToto6d;
	private DrawResult lastTotoJp;
	private DrawResult lastToto4dZod;

	/**
	 * Draw dates of the last zodiac and 4D results that were bound; the zodiac panel shows only
	 * while the two match.
	 */
	private String lastZodId;
	private String lastTotoId;

	/**
	 * Red text on a white background.
	 */
	public TotoResultsFragment() {
		ColorScheme cs = new ColorScheme();
		cs.textColor = 0xffff0000;
		cs.backgroundColor = Color.WHITE;
		setColorScheme(cs);
	}

	/**
	 * Sections go in the order 4D, 5D, 6D, jackpot, and each of the first three is followed by a
	 * newline. Missing keys are skipped, so the body is empty when none exist.
	 */
	@Override
	public LotteryResultFragment.ResultText createResultData() {
		LotteryResultFragment.ResultText data = new LotteryResultFragment.ResultText();
		data.body = "";
		DrawResult toto = resultsByKey.get("toto");
		if(toto != null){
			data.body = data.body+ formatMainResult(toto);
			data.body = data.body+"\n";
		}

		DrawResult toto5d = resultsByKey.get("toto5d");
		if(toto5d != null){
			data.body = data.body+formatNumbersList(toto5d);
			data.body = data.body+"\n";
		}

		DrawResult toto6d = resultsByKey.get("toto6d");
		if(toto6d != null){
			data.body = data.body+formatFirstNumber(toto6d);
			data.body = data.body+"\n";
		}

		DrawResult totojp = resultsByKey.get("totojp");
		if(totojp != null){
			data.body = data.body+formatGrandResults(totojp);
		}

		return data;
	}

	// true when at least one entry starts with a digit
	private static boolean isNumeric(List<String> grand)
	{
		// An empty list gives false, and empty entries are skipped: ["", "-", "7"] gives true,
		// while ["-", ""] gives false.
		Iterator<String> iterator = grand.iterator();
		while(iterator.hasNext())
		{
			String token = iterator.next();
			if(token.length() > 0)
			{
				char ch = token.charAt(0);
				if(ch >= '0' && ch <= '9')
					return true;
			}
		}

		return false;

	}

	@Override
	protected void buildTemplate() {

		ViewGroup contentLayout = getContentLayout();
		View promotionPanel = buildNoticeView("myst", "my");
		if(promotionPanel != null)
			contentLayout.addView(promotionPanel);

		MagnumGame game = MagnumGame.TOTO_4D;
		String name = getString(game.nameResId);

		// 4D
		totoHeader = createResultHeader(R.drawable.logo_toto4d, name, game.id);
		generic3d4dPanel = inflateResultLayout(R.layout.generic3d4d);
		hideViewById(generic3d4dPanel, R.id.table3DLabel);
		hideViewById(generic3d4dPanel, R.id.table3DResult); // hide table 3D

		contentLayout.addView(totoHeader);
		contentLayout.addView(generic3d4dPanel);

		// zodiac
		zodPanel = inflateResultLayout(R.layout.toto4dzod);
		contentLayout.addView(zodPanel);



		// 5D
		game = MagnumGame.TOTO_5D;
		name = getString(game.nameResId);
		toto5dHeader = createResultHeader(R.drawable.logo_toto5d, name, game.id);
		toto5dPanel = inflateResultLayout(R.layout.toto5d);
        contentLayout.addView(toto5dHeader);
        contentLayout.addView(toto5dPanel);



		// 6D
		game = MagnumGame.TOTO_6D;
		name = getString(game.nameResId);
		toto6dHeader = createResultHeader(R.drawable.logo_toto6d, name, game.id);
		toto6dPanel = inflateResultLayout(R.layout.toto6d);
        contentLayout.addView(toto6dHeader);
        contentLayout.addView(toto6dPanel);


		// jumbo prize
		game = MagnumGame.TOTO_JACKPOT;
		name = getString(game.nameResId);
		// 0 is passed instead of a drawable id, unlike every other header here.
		totoJpHeader = createResultHeader(0, name, game.id);
		totoJpPanel = inflateResultLayout(R.layout.totojp);
        contentLayout.addView(totoJpHeader);
        contentLayout.addView(totoJpPanel);



	}

	@Override
	protected void updateViews(FetchReason reason, Map<String, DrawResult> resultsByKey) {
		// Nothing is bound until buildTemplate has created all four main panels.
		if(generic3d4dPanel == null || toto5dPanel == null || toto6dPanel == null || totoJpPanel == null){
			return;
		}

		DrawResult toto = resultsByKey.get("toto");
		if(toto != null){
			boolean hasWon = lastToto !=null && lastToto.getDate().equals(toto.getDate()) && toto.isOpen();

			lastToto = toto;
			bindHeader(totoHeader, toto.getType(), toto);
			MagnumGame game = MagnumGame.TOTO_4D;
			bind4D(game, toto, generic3d4dPanel, hasWon);
			// Remembered for the zodiac visibility check below.
			lastTotoId = toto.getDate();
		}
		DrawResult toto4DZod = resultsByKey.get("toto4dzod");
		if(toto4DZod != null){
			boolean hasWon = lastToto4dZod !=null && lastToto4dZod.getDate().equals(toto4DZod.getDate()) && toto4DZod.isOpen();
			lastToto4dZod = toto4DZod;

			// A null or "0" zodiac code leaves the panel text, the image and lastZodId from the
			// earlier draw unchanged.
			String zodiac = toto4DZod.numberAt("zod", 0);
			if (zodiac != null && !"0".equals(zodiac)) {
				lastZodId = toto4DZod.getDate();
				bindSingleNumber(MagnumGame.TOTO_4D_ZODIAC, "z", -1, zodPanel, R.id.lblZod, zodLabel(zodiac), hasWon);
				ImageView imgZod = zodPanel.findViewById(R.id.imgZod);
				imgZod.setImageResource(zodImageRes(zodiac));
			}
		}
		// This runs on every update from the stored dates, even when neither result arrived this
		// time, and it ignores case. A zodiac result from a different draw than the current 4D
		// result hides the panel.
		zodPanel.setVisibility(lastTotoId != null && lastTotoId.equalsIgnoreCase(lastZodId) ? View.VISIBLE : View.GONE);

		DrawResult toto5d = resultsByKey.get("toto5d");
		if(toto5d != null){

			boolean hasWon = lastToto5d !=null && lastToto5d.getDate().equals(toto5d.getDate()) && toto5d.isOpen();
			lastToto5d = toto5d;
			bindHeader(toto5dHeader, toto5d.getType(), toto5d);

			MagnumGame game5D = MagnumGame.TOTO_5D;
			DigitsTextView dText = toto5dPanel.findViewById(R.id.toto5d_1);
			dText.setLetterSpacing(2.0f);
			// The first three 5D numbers are bound through applyNumberText with their positions 0,
			// 1 and 2.
			applyNumberText(game5D, "5", 0, dText, toto5d.numberAt("numbers", 0), hasWon);

			dText = toto5dPanel.findViewById(R.id.toto5d_2);
			dText.setLetterSpacing(2.0f);
			applyNumberText(game5D, "5", 1, dText, toto5d.numberAt("numbers", 1), hasWon);

			dText = toto5dPanel.findViewById(R.id.toto5d_3);
			dText.setLetterSpacing(2.0f);
			applyNumberText(game5D, "5", 2, dText, toto5d.numberAt("numbers", 2), hasWon);

			dText = toto5dPanel.findViewById(R.id.toto5d_4);
			dText.setLetterSpacing(2.0f);
			// Rows 4–6 come from the first number only, with one, two and three leading
			// underscores. The start argument to padToWidth equals the underscore count, and the
			// width argument stays 5.
			setTextAndShow(dText, '_' + padToWidth(toto5d.numberAt("numbers", 0), 1, 5));

			dText = toto5dPanel.findViewById(R.id.toto5d_5);
			dText.setLetterSpacing(2.0f);
			setTextAndShow(dText, "__" + padToWidth(toto5d.numberAt("numbers", 0), 2, 5));

			dText = toto5dPanel.findViewById(R.id.toto5d_6);
			dText.setLetterSpacing(2.0f);
			setTextAndShow(dText, "___" + padToWidth(toto5d.numberAt("numbers", 0), 3, 5));
		}

		DrawResult toto6d = resultsByKey.get("toto6d");
		if(toto6d != null){
			boolean hasWon = lastToto6d !=null && lastToto6d.getDate().equals(toto6d.getDate()) && toto6d.isOpen();
			lastToto6d = toto6d;
			bindHeader(toto6dHeader, toto6d.getType(), toto6d);
			String numbers = toto6d.numberAt("numbers", 0);

			MagnumGame game6D = MagnumGame.TOTO_6D;
			DigitsTextView dText = toto6dPanel.findViewById(R.id.toto6d_1);
			dText.setLetterSpacing(2.0f);
			// Only the first 6D number is used; every later row is an a or b variant of it.
			applyNumberText(game6D, "6", 0, dText, numbers, hasWon);

			dText = toto6dPanel.findViewById(R.id.toto6d_2a);
			dText.setLetterSpacing(2.0f);
			// The argument ranges pair up. The a rows pass (0,5), (0,4), (0,3), (0,2) followed by
			// one to four underscores, and the b rows pass (1,6) to (4,6) after one to four
			// underscores. Each range plus its underscores spans six positions, for example
			// (0,4)+"__" and "__"+(2,6).
			setTextAndShow(dText, padToWidth(numbers, 0, 5) + '_');

			dText = toto6dPanel.findViewById(R.id.toto6d_2b);
			dText.setLetterSpacing(2.0f);
			setTextAndShow(dText, '_' + padToWidth(numbers, 1, 6));

			dText = toto6dPanel.findViewById(R.id.toto6d_3a);
			dText.setLetterSpacing(2.0f);
			setTextAndShow(dText, padToWidth(numbers, 0, 4) + "__");

			dText = toto6dPanel.findViewById(R.id.toto6d_3b);
			dText.setLetterSpacing(2.0f);
			setTextAndShow(dText, "__" + padToWidth(numbers, 2, 6));

			dText = toto6dPanel.findViewById(R.id.toto6d_4a);
			dText.setLetterSpacing(2.0f);
			setTextAndShow(dText, padToWidth(numbers, 0, 3) + "___");

			dText = toto6dPanel.findViewById(R.id.toto6d_4b);
			dText.setLetterSpacing(2.0f);
			setTextAndShow(dText, "___" + padToWidth(numbers, 3, 6));

			dText = toto6dPanel.findViewById(R.id.toto6d_5a);
			dText.setLetterSpacing(2.0f);
			setTextAndShow(dText, padToWidth(numbers, 0, 2) + "____");

			dText = toto6dPanel.findViewById(R.id.toto6d_5b);
			dText.setLetterSpacing(2.0f);
			setTextAndShow(dText, "____" + padToWidth(numbers, 4, 6));
		}

		DrawResult totojp = resultsByKey.get("totojp");
		if(totojp != null){
			boolean hasWon = lastTotoJp !=null && lastTotoJp.getDate().equals(totojp.getDate()) && totojp.isOpen();
			lastTotoJp = totojp;
			bindHeader(totoJpHeader, totojp.getType(), totojp);
			MagnumGame game = MagnumGame.TOTO_JACKPOT;

			// Each jackpot row tries its named key, then the fallback code, and that fallback code
			// is also the key given to bindNumbers. A null list hides the whole row.
			List<String> numbers = totojp.getNumbersOrFallback("grand", "j663");
			if(numbers == null){
				totoJpPanel.findViewById(R.id.rowGrand).setVisibility(View.GONE);
			}else{
				totoJpPanel.findViewById(R.id.rowGrand).setVisibility(View.VISIBLE);
				NumericStrings.sortNumericRange(numbers, 6, 0, 5);

				bindNumbers(game, "j663", totoJpPanel,
						new int[]{R.id.grand_0_0, R.id.grand_0_1, R.id.grand_0_2, R.id.grand_0_3, R.id.grand_0_4, R.id.grand_0_5}, numbers, hasWon);
			}

			numbers = totojp.getNumbersOrFallback("supreme", "j658");
			if(numbers == null){
				totoJpPanel.findViewById(R.id.rowSupreme).setVisibility(View.GONE);
			}else{
				totoJpPanel.findViewById(R.id.rowSupreme).setVisibility(View.VISIBLE);
				NumericStrings.sortNumericRange(numbers, 6, 0, 5);

				bindNumbers(game, "j658", totoJpPanel,
						new int[]{R.id.supreme_0_0, R.id.supreme_0_1, R.id.supreme_0_2, R.id.supreme_0_3, R.id.supreme_0_4, R.id.supreme_0_5}, numbers, hasWon);
			}

			numbers = totojp.getNumbersOrFallback("power", "j655");
			if(numbers == null){
				totoJpPanel.findViewById(R.id.rowPower).setVisibility(View.GONE);
			}else{
				totoJpPanel.findViewById(R.id.rowPower).setVisibility(View.VISIBLE);
				NumericStrings.sortNumericRange(numbers, 6, 0, 5);

				bindNumbers(game, "j655", totoJpPanel,
						new int[]{R.id.power_0_0, R.id.power_0_1, R.id.power_0_2, R.id.power_0_3, R.id.power_0_4, R.id.power_0_5}, numbers, hasWon);
			}

			numbers = totojp.getNumbersOrFallback("mega", "j652");
			// Mega also needs isNumeric to hold, so a list with no entry starting with a digit
			// hides the row. Mega binds eight positions, while star below binds seven.
			if(numbers == null || !isNumeric(numbers)){
				totoJpPanel.findViewById(R.id.rowMega).setVisibility(View.GONE);
			}else{
				totoJpPanel.findViewById(R.id.rowMega).setVisibility(View.VISIBLE);
				NumericStrings.sortNumericRange(numbers, 6, 0, 5);
				NumericStrings.sortNumericRange(numbers, 7, 0, 5);

				bindNumbers(game, "j652", totoJpPanel,
						new int[]{R.id.mega_0_0, R.id.mega_0_1, R.id.mega_0_2, R.id.mega_0_3, R.id.mega_0_4, R.id.mega_0_5, R.id.mega_0_6, R.id.mega_0_7}, numbers, hasWon);
			}

			numbers = totojp.getNumbersOrFallback("star", "j650");
			if(numbers == null){
				totoJpPanel.findViewById(R.id.rowStar).setVisibility(View.GONE);
			}else{
				totoJpPanel.findViewById(R.id.rowStar).setVisibility(View.VISIBLE);
				NumericStrings.sortNumericRange(numbers, 7, 0, 5);

				bindNumbers(game, "j650", totoJpPanel,
						new int[]{R.id.star_0_0, R.id.star_0_1, R.id.star_0_2, R.id.star_0_3, R.id.star_0_4, R.id.star_0_5, R.id.star_0_6}, numbers, hasWon);
			}
		}



	}

	/**
	 * Maps codes "1" to "12" to string resources. null gives "-", and any other code, such as
	 * "13", is returned as it is.
	 */
	private String zodLabel(String zodiac) {
		if (zodiac == null) {
			return "-";
		}
		switch (zodiac) {
			case "1":
				return getString(R.string.pmp_zod1);
			case "2":
				return getString(R.string.pmp_zod2);
			case "3":
				return getString(R.string.pmp_zod3);
			case "4":
				return getString(R.string.pmp_zod4);
			case "5":
				return getString(R.string.pmp_zod5);
			case "6":
				return getString(R.string.pmp_zod6);
			case "7":
				return getString(R.string.pmp_zod7);
			case "8":
				return getString(R.string.pmp_zod8);
			case "9":
				return getString(R.string.pmp_zod9);
			case "10":
				return getString(R.string.pmp_zod10);
			case "11":
				return getString(R.string.pmp_zod11);
			case "12":
				return getString(R.string.pmp_zod12);
		}
		return zodiac;
	}

	/**
	 * Uses the same codes as zodLabel, mapped to drawables from zod_rat for "1" to zod_pig for
	 * "12". null or unknown codes give zod_none.
	 */
	private int zodImageRes(String zodiac) {
		if (zodiac == null) {
			return R.drawable.zod_none;
		}
		switch (zodiac) {
			case "1":
				return R.drawable.zod_rat;
			case "2":
				return R.drawable.zod_ox;
			case "3":
				return R.drawable.zod_tiger;
			case "4":
				return R.drawable.zod_rabbit;
			case "5":
				return R.drawable.zod_dragon;
			case "6":
				return R.drawable.zod_snake;
			case "7":
				return R.drawable.zod_horse;
			case "8":
				return R.drawable.zod_goat;
			case "9":
				return R.drawable.zod_monkey;
			case "10":
				return R.drawable.zod_rooster;
			case "11":
				return R.drawable.zod_dog;
			case "12":
				return R.drawable.zod_pig;
		}
		return R.drawable.zod_none;
	}

}
