/*
 * Builds a LayoutInflater that creates the plain TextView and a fixed set of custom views
 * (NumberTextView, DigitsTextView, GridButton, FlowLayout, FlaggedButton) by direct constructor
 * calls instead of the inflater's default name lookup. createInflater clones the system inflater
 * and attaches one shared, stateless Factory2 to the clone. Any tag the factory does not recognise
 * is left to the inflater's normal creation path.
 */
package unnamed;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.LayoutInflaterCompat;

import com.quabefen.live4dresults.ui.DigitsTextView;
import com.quabefen.live4dresults.ui.FlaggedButton;
import com.quabefen.live4dresults.ui.GridButton;
import com.quabefen.live4dresults.ui.NumberTextView;

import org.apmem.tools.layouts.FlowLayout;

public class CustomViewInflater
{
	/**
	 * Shared by every inflater createInflater returns; it holds no state, so sharing is harmless.
	 */
	private static LayoutInflater.Factory2 viewFactory = new LayoutInflater.Factory2() {
		@Override
		public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
			// The parent is ignored; both Factory2 entry points resolve tags the same way.
			return onCreateView(name, context, attrs);
		}

		@Override
		public View onCreateView(String name, Context context, AttributeSet attrs)
		{
			// Only the bare tag "TextView" matches here, while custom views must be written in
			// layouts with their fully qualified class name to match the getName() checks below.
			if (name.equals("TextView")) {
				return new TextView(context, attrs);
			}
			else if (name.equals(NumberTextView.class.getName())) {
				return new NumberTextView(context, attrs);
			}
			else if (name.equals(DigitsTextView.class.getName())) {
				return new DigitsTextView(context, attrs);
			}
			else if (name.equals(GridButton.class.getName())) {
				return new GridButton(context, attrs);
			}
			else if (name.equals(FlowLayout.class.getName())) {
				return new FlowLayout(context, attrs);
			}
			else if (name.equals(FlaggedButton.class.getName())) {
				return new FlaggedButton(context, attrs);
			}
			else {
				// Returning null tells LayoutInflater to build the view itself, so unlisted tags
				// still inflate.
				return null;
			}
		}
	};

	public static LayoutInflater createInflater(Context context)
	{
		LayoutInflater service = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The clone carries the factory, so the system-wide inflater returned by getSystemService
		// is left without it.
		LayoutInflater inflater = service.cloneInContext(service.getContext());

		LayoutInflaterCompat.setFactory2(inflater, viewFactory);
		return inflater;
	}
}
