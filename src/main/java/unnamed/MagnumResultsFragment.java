/*
 * Shows Magnum draw results. buildTemplate adds, in screen order, an optional notice panel and
 * header-plus-panel pairs for 4D, jackpot gold, PowerBall and Life, and keeps each view in a
 * field. updateViews later fills those views from results keyed "magnum", "magnum4djpg" and
 * "magnumlife", and keeps the previous 4D and Life results to decide the hasWon flag.
 * createResultData builds a plain-text summary from the same keys. buildTemplate must run first;
 * until generic3d4dPanel exists, updateViews does nothing.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;

import com.quabefen.live4dresults.R;
import com.quabefen.live4dresults.ui.DigitsTextView;

import java.util.List;
import java.util.Map;

public class MagnumResultsFragment extends ResultView {

	private View magnumHeader;
	private View generic3d4dPanel;
	private View jpgHeader;
	private View jpgPanel;
	private View lifeHeader;
	private View lifePanel;
	private View pbHeader;
	private View pbPanel;

	private DrawResult lastMagnum;
	private DrawResult lastMagnumLife;

	public MagnumResultsFragment() {
		ColorScheme cs = new ColorScheme();
		cs.textColor = 0xfffae934;
		cs.backgroundColor = 0xff000000;
		setColorScheme(cs);
	}

	/**
	 * Sections are appended in the fixed order 4D, jackpot gold, Life. A missing key adds nothing,
	 * so with no results the body stays empty.
	 */
	@Override
	public LotteryResultFragment.ResultText createResultData() {
		LotteryResultFragment.ResultText data = new LotteryResultFragment.ResultText();

		data.body = "";

		DrawResult magnum = resultsByKey.get("magnum");
		if(magnum != null){
			data.body = data.body+ formatMainResult(magnum);
		}

		DrawResult magnum4DJpg = resultsByKey.get("magnum4djpg");
		if(magnum4DJpg != null){
			data.body = data.body+formatNumbersLine(magnum4DJpg);
		}

		DrawResult magnumLife = resultsByKey.get("magnumlife");
		if(magnumLife != null){
			data.body = data.body+buildResultText(magnumLife);
		}

		return data;
	}

	/**
	 * Builds the Life text: display name and draw date, then positions 0–7 of "numbers" as winning
	 * numbers and 8–9 as bonus numbers, comma separated with CRLF line ends. For example, values 1
	 * to 10 give "1,2,3,4,5,6,7,8" and then "9,10" under Bonus Numbers. A null result gives an
	 * empty string.
	 */
	private String buildResultText(DrawResult agent) {
		if (agent == null) {
			return "";
		}
		String format = MagnumGame.findById(agent.getType()).displayName;
		return format + ' ' + LotteryResultFragment.formatDrawDate(agent)+ "\r\n" +
				"Winning Numbers"+ "\r\n" +
				agent.numberAt("numbers", 0) + ','
				+ agent.numberAt("numbers", 1) + ','
				+ agent.numberAt("numbers", 2) + ','
				+ agent.numberAt("numbers", 3) + ','
				+ agent.numberAt("numbers", 4) + ','
				+ agent.numberAt("numbers", 5) + ','
				+ agent.numberAt("numbers", 6) + ','
				+ agent.numberAt("numbers", 7)+ "\r\n"
				+ "\r\n"
				+ "Bonus Numbers"+ "\r\n"
				+ agent.numberAt("numbers", 8) + ','
				+ agent.numberAt("numbers", 9)+ "\r\n";
	}

	/**
	 * Fills the jackpot gold panel from four two-character parts. The first three parts make
	 * six-digit rows, each keeping a contiguous run of digits with underscores in the dropped
	 * positions; the fourth part goes to the golden row. With "12","34","56","78": m4djpg_3 shows
	 * "123456", 4a "12345_", 4b "_23456", 6a "123___", 7c "__34__", and golden "78". A part
	 * shorter than two characters throws StringIndexOutOfBoundsException.
	 */
	private void showJpgDigits(String number2, String number3, String number4, String number5) {

		// each part is expected to hold two digits
		final char digit1 = number2.charAt(0);
		final char digit2 = number2.charAt(1);
		final char digit3 = number3.charAt(0);
		final char digit4 = number3.charAt(1);
		final char digit5 = number4.charAt(0);
		final char digit6 = number4.charAt(1);
		final char digit7 = number5.charAt(0);
		final char digit8 = number5.charAt(1);

		DigitsTextView digitTextView = jpgPanel.findViewById(R.id.m4djpg_3);
		digitTextView.setLetterSpacing(0.5f);
		digitTextView.setText(number2 + number3 + number4);

		digitTextView = jpgPanel.findViewById(R.id.m4djpg_4a);
		digitTextView.setLetterSpacing(0.5f);
		digitTextView.setText(number2 + number3 + digit5 + "_");

		digitTextView = jpgPanel.findViewById(R.id.m4djpg_4b);
		digitTextView.setLetterSpacing(0.5f);
		digitTextView.setText("_" + digit2 + number3 + number4);

		digitTextView = jpgPanel.findViewById(R.id.m4djpg_5a);
		digitTextView.setLetterSpacing(0.5f);
		digitTextView.setText(number2 + number3 + "__");

		digitTextView = jpgPanel.findViewById(R.id.m4djpg_5b);
		digitTextView.setLetterSpacing(0.5f);
		digitTextView.setText("__" + number3 + number4);

		digitTextView = jpgPanel.findViewById(R.id.m4djpg_6a);
		digitTextView.setLetterSpacing(0.5f);
		digitTextView.setText(number2 + digit3 + "___");

		digitTextView = jpgPanel.findViewById(R.id.m4djpg_6b);
		digitTextView.setLetterSpacing(0.5f);
		digitTextView.setText("___" + digit4 + number4);

		digitTextView = jpgPanel.findViewById(R.id.m4djpg_7a);
		digitTextView.setLetterSpacing(0.5f);
		digitTextView.setText(number2 + "____");

		digitTextView = jpgPanel.findViewById(R.id.m4djpg_7b);
		digitTextView.setLetterSpacing(0.5f);
		digitTextView.setText("____" + number4);

		digitTextView = jpgPanel.findViewById(R.id.m4djpg_7c);
		digitTextView.setLetterSpacing(0.5f);
		digitTextView.setText("__" + number3 + "__");

		digitTextView = jpgPanel.findViewById(R.id.m4djpg_golden);
		digitTextView.setLetterSpacing(0.5f);
		digitTextView.setText(number5);
	}

	/**
	 * Views are added in this order, which is their order on screen; the notice panel is added
	 * only when buildNoticeView returns one.
	 */
	@Override
	protected void buildTemplate() {

		ViewGroup contentLayout = getContentLayout();

		View promotionPanel = buildNoticeView("mymg", "my");
		if(promotionPanel != null)
			contentLayout.addView(promotionPanel);

		// 4D
		MagnumGame game4D = MagnumGame.MAGNUM_4D;
		String name = getString(game4D.nameResId);
		magnumHeader = createResultHeader(R.drawable.ic_magnum4d, name, game4D.id);
		generic3d4dPanel = inflateResultLayout(R.layout.generic3d4d);
		hideViewById(generic3d4dPanel, R.id.table3DLabel);
		hideViewById(generic3d4dPanel, R.id.table3DResult); // hide table 3D

        contentLayout.addView(magnumHeader);
        contentLayout.addView(generic3d4dPanel);


		MagnumGame gameJpg = MagnumGame.MAGNUM_4D_JACKPOT_GOLD;
		String jpgName = getString(gameJpg.nameResId);
		jpgHeader = createResultHeader(R.drawable.ic_magnumjpg, jpgName, gameJpg.id);
		jpgPanel = inflateResultLayout(R.layout.magnum4djpg_mgold);
		contentLayout.addView(jpgHeader);
		contentLayout.addView(jpgPanel);


		// Magnum PowerBall 4D
		MagnumGame PowerBall = MagnumGame.MAGNUM_4D_POWERBALL;
		name = getString(PowerBall.nameResId);
		pbHeader = createResultHeader(R.drawable.ic_magnum4d, name, PowerBall.id);
		pbPanel = inflateResultLayout(R.layout.magnum4dpb);
		contentLayout.addView(pbHeader);
		contentLayout.addView(pbPanel);
		// The PowerBall header and panel are in the layout but start as GONE, so they take no
		// space.
		pbHeader.setVisibility(View.GONE);
		pbPanel.setVisibility(View.GONE);



		MagnumGame game = MagnumGame.MAGNUM_LIFE;
		name = getString(game.nameResId);
		lifeHeader = createResultHeader(R.drawable.ic_magnumlife, name, game.id);
		lifePanel = inflateResultLayout(R.layout.magnumlife);
        contentLayout.addView(lifeHeader);
        contentLayout.addView(lifePanel);

	}

	@Override
	protected void updateViews(FetchReason reason, Map<String, DrawResult> resultsByKey) {
		// Only generic3d4dPanel is checked; it is null until buildTemplate has run.
		if(generic3d4dPanel == null){
			return;
		}

		MagnumGame magnumGame = MagnumGame.MAGNUM_4D;
		DrawResult magnum = resultsByKey.get("magnum");
		if(magnum != null) {
			// hasWon is true only when the previous 4D result has the same draw date and the new
			// one is still open. The first update gets false because lastMagnum is still null.
			boolean hasWon = lastMagnum != null
					&& lastMagnum.getDate().equals(magnum.getDate()) && magnum.isOpen();

			lastMagnum = magnum;

			bindHeader(magnumHeader, magnum.getType(), magnum);
			bind4D(magnumGame, magnum, generic3d4dPanel, hasWon);

			// Jackpot gold digits can also come inside the 4D result as one eight-character "jg4"
			// value, split into pairs: "12345678" becomes "12","34","56","78". Any other length
			// leaves the panel unchanged.
			String jgc = magnum.numberAt("jg4", 0);
			if (jgc != null && jgc.length() == 8) {
				bindHeader(jpgHeader, MagnumGame.MAGNUM_4D_JACKPOT_GOLD.id, magnum);
				showJpgDigits(jgc.substring(0, 2), jgc.substring(2, 4), jgc.substring(4, 6), jgc.substring(6, 8));
			}
		}

		// This is bound after the jg4 path, so when both sources exist this result is what the
		// panel finally shows. It uses the numbers at indices 0, 2, 4 and 6.
		DrawResult magnumJgc = resultsByKey.get("magnum4djpg");
		if(magnumJgc != null) {
			bindHeader(jpgHeader, magnumJgc.getType(), magnumJgc);

			showJpgDigits(magnumJgc.numberAt("numbers", 0), magnumJgc.numberAt("numbers", 2),
					magnumJgc.numberAt("numbers", 4),  magnumJgc.numberAt("numbers", 6));

		}

            DrawResult magnumLifeResult = resultsByKey.get("magnumlife");
		if(magnumLifeResult != null){
			boolean hasWon = lastMagnumLife != null
					&& lastMagnumLife.getDate().equals(magnumLifeResult.getDate()) && magnumLifeResult.isOpen();

			lastMagnumLife = magnumLifeResult;

			lifeHeader.setVisibility(View.VISIBLE);
			lifePanel.setVisibility(View.VISIBLE);
			DrawResult result = magnumLifeResult;

			bindHeader(lifeHeader, result.getType(), result);

			// Ten view ids match ten values by position: eight main numbers, then two bonus
			// numbers.
			int[] id = new int[] {R.id.lifeNum1, R.id.lifeNum2, R.id.lifeNum3, R.id.lifeNum4, R.id.lifeNum5, R.id.lifeNum6, R.id.lifeNum7, R.id.lifeNum8, R.id.lifeBonusNum1, R.id.lifeBonusNum2};

			List<String> values = result.getNumbers("numbers");
			// The two calls cover positions 0–7 and 8–9 separately, which keeps the main and bonus
			// groups apart.
			NumericStrings.sortNumericRange(values, 10, 0, 7);
			NumericStrings.sortNumericRange(values, 10, 8, 9);
			bindNumbers(MagnumGame.MAGNUM_LIFE, "n", lifePanel, id, values, hasWon);


		}
	}
}
