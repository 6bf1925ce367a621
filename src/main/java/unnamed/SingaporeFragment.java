package unnamed;

import android.view.View;
import android.view.ViewGroup;

import com.quabefen.live4dresults.R;

import java.util.List;
import java.util.Map;

/**
 * Shows Singapore results in two sections, a 4D table and a Toto number row, each under its own
 * header. buildTemplate creates the views once. updateViews then binds the "sin4d" and "sintoto"
 * draws into them, and createResultData formats the same two keys as text. The previous draw of
 * each game is kept so that a refresh of the same open draw can be told apart from a new one.
 */
public class SingaporeFragment extends ResultView
{
	private View totoIcon;
	private View totoLayout;
	private View fourDIcon;
	private View fourDLayout;
	private DrawResult last4dResult;
	private DrawResult lastTotoResult;

	public SingaporeFragment()
	{
		ColorScheme colors = new ColorScheme();
		colors.textColor = 0xff006498;
		colors.backgroundColor = 0xffffffff;
		setColorScheme(colors);
	}

	@Override
	protected void buildTemplate()
	{
		ViewGroup rootLayout = getContentLayout();

		// The notice view is optional; nothing is added when buildNoticeView returns null.
		View noticeView = buildNoticeView("sgsp", "sg");
		if (noticeView != null) {
			rootLayout.addView(noticeView);
		}

		MagnumGame game = MagnumGame.SINGAPORE_4D;
		fourDIcon = createResultHeader(R.drawable.ic_singapore, getString(game.nameResId), game.id);
		fourDLayout = inflateResultLayout(R.layout.generic3d4d);
		// The shared 3D/4D layout is reused, with its 3D table hidden because only 4D is shown
		// here.
		hideViewById(fourDLayout, R.id.table3DLabel);
		hideViewById(fourDLayout, R.id.table3DResult);
		rootLayout.addView(fourDIcon);
		rootLayout.addView(fourDLayout);

		game = MagnumGame.SINGAPORE_TOTO;
		totoIcon = createResultHeader(R.drawable.ic_singapore, getString(game.nameResId), game.id);
		totoLayout = inflateResultLayout(R.layout.genericlotto);
		rootLayout.addView(totoIcon);
		rootLayout.addView(totoLayout);
	}

	@Override
	public ResultText createResultData()
	{
		ResultText result = new ResultText();
		// Starts empty so that missing draws simply leave their part out rather than adding
		// "null".
		result.body = "";

		DrawResult resData = resultsByKey.get("sin4d");
		if (resData != null)
		{
			result.body += formatMainResult(resData);
			result.body += "\n";
		}

		resData = resultsByKey.get("sintoto");
		if (resData != null) {
			result.body += formatNumbersLine(resData);
		}

		return result;
	}

	@Override
	protected void updateViews(FetchReason fetchReason, Map<String, DrawResult> drawResults)
	{
		// Returns before buildTemplate has created the layouts, so early updates are dropped
		// rather than failing.
		if (fourDLayout == null || totoLayout == null) {
			return;
		}

		DrawResult game;

		game = drawResults.get("sin4d");
		if (game != null)
		{
			// True only when a previous result has the same date and the new one is still open;
			// this flag is passed to every bind call.
			boolean sameDraw = last4dResult != null &&
				last4dResult.getDate().equals(game.getDate()) && game.isOpen();
			last4dResult = game;
			bindHeader(fourDIcon, game.getType(), game);

			MagnumGame record = MagnumGame.SINGAPORE_4D;
			// Three slots for the main 4D numbers; the bind call fills from the "main" category in
			// order.
			bindRowNumbers(record, "m", fourDLayout, new int[]{R.id.main4d_0, R.id.main4d_1, R.id.main4d_2},
				game.getNumbers("main"), "m", sameDraw);

			bindRowNumbers(record, "s", fourDLayout, new int[]{
				R.id.special0, R.id.special1, R.id.special2, R.id.special3, R.id.special4, R.id.special5,
				R.id.special6, R.id.special7, R.id.special8, R.id.special9, R.id.special10, R.id.special11, R.id.special12}, ResultView.filterSeparators(game, game.getNumbers("special")), "s", sameDraw);

			bindRowNumbers(record, "c", fourDLayout, new int[]{R.id.consolation0, R.id.consolation1, R.id.consolation2, R.id.consolation3, R.id.consolation4, R.id.consolation5, R.id.consolation6, R.id.consolation7, R.id.consolation8, R.id.consolation9, R.id.consolation10, R.id.consolation11}, game.getNumbers("consolation"), "c", sameDraw);
		}

		game = drawResults.get("sintoto");
		if (game != null)
		{
			boolean sameDraw = lastTotoResult != null &&
				lastTotoResult.getDate().equals(game.getDate()) && game.isOpen();
			lastTotoResult = game;
			bindHeader(totoIcon, game.getType(), game);

			List<String> numbers = game.getNumbers("numbers");
			// The separator goes in at index 6; sortNumericRange then receives the list with
			// arguments 7, 0 and 5 before it is bound into the eight lotto slots.
			numbers = insertSeparator(numbers, 6);
			NumericStrings.sortNumericRange(numbers, 7, 0, 5);
			bindNumbers(MagnumGame.SINGAPORE_TOTO, "n", totoLayout, new int[]{R.id.lotto0,
				R.id.lotto1, R.id.lotto2, R.id.lotto3, R.id.lotto4, R.id.lotto5, R.id.lotto6, R.id.lotto7},
				numbers, sameDraw);
		}
	}
}
