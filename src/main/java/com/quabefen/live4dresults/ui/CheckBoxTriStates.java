/*
 * A check box with a third, indeterminate state: state is 1 for checked, 0 for unchecked and -1
 * for indeterminate, and each value picks its own drawable. Clicks go through an internal listener
 * that maps the checked flag to 1 or 0, while a caller's listener is kept separately and called
 * from setState. State survives save and restore through a SavedState parcel. A restoring flag
 * blocks state changes while the superclass restores its checked flag.
 */
package com.quabefen.live4dresults.ui;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;

import com.quabefen.live4dresults.R;

public class CheckBoxTriStates extends AppCompatCheckBox {
	/**
	 * Holds -1, 0 or 1 and starts at -1. Any other value draws as indeterminate.
	 */
	private int state;
	/**
	 * True only during super.onRestoreInstanceState, so the checked change that restore fires
	 * cannot overwrite state.
	 */
	private boolean restoring;

	/**
	 * The listener given by callers. setState notifies it; the widget does not call it directly.
	 */
	private OnCheckedChangeListener userListener;

	/**
	 * Called after the superclass constructor. It starts the box as indeterminate and installs the
	 * internal listener.
	 */
	private void initialize() {
		state = -1;
		updateButtonDrawable();
		setOnCheckedChangeListener(internalListener);
	}

	private void updateButtonDrawable() {
		int drawableToUse;

		// change the drawable based on state
		switch (state) {
			case 1:
				drawableToUse = R.drawable.ic_check_box_24;
				break;

			case 0:
				drawableToUse = R.drawable.ic_check_box_outline_blank_24;
				break;

			default:
			case -1:
				drawableToUse = R.drawable.ic_indeterminate_check_box_24;
				break;
		}

		// set this drawable
		setButtonDrawable(drawableToUse);
	}

	/**
	 * Sends every toggle through setState, so a click from indeterminate lands on 1 or 0.
	 */
	private final OnCheckedChangeListener internalListener = new OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// update now
			setState(isChecked ? 1 : 0);
		}
	};

	public CheckBoxTriStates(Context context, AttributeSet attrs) {
        super(context, attrs);
		initialize();
	}

	public CheckBoxTriStates(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
		initialize();
	}


	/**
	 * Carries the tri-state value along with the superclass state, written and read in the same
	 * order.
	 */
	static class SavedState extends BaseSavedState {
    	int state;

		SavedState(Parcelable superState) {
			super(superState);
		}

		@Override public String toString() {
			return "CheckboxTriState.SavedState{"
					+ Integer.toHexString(System.identityHashCode(this))
					+ " state=" + state + "}";
		}

		@Override public void writeToParcel(Parcel p, int flags) {
			super.writeToParcel(p, flags);
			p.writeInt(state);
		}

		public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
			@Override public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}
			@Override public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};

		private SavedState(Parcel in) {
			super(in);
			state = in.readInt();
		}
	}

	/**
	 * Restores the superclass first while setState is blocked, then applies the saved value.
	 * Because setState returns early when nothing changes, a saved -1 over the initial -1 does
	 * nothing.
	 */
	@Override
	public void onRestoreInstanceState(Parcelable state) {
    	restoring = true;
		CheckBoxTriStates.SavedState ss = (CheckBoxTriStates.SavedState) state;
		super.onRestoreInstanceState(ss.getSuperState());
    	restoring = false;
		setState(ss.state);
		requestLayout();
	}

	@Override public Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		CheckBoxTriStates.SavedState ss = new CheckBoxTriStates.SavedState(superState);
		ss.state = state;
		return ss;
	}

	/**
	 * Stores a caller's listener, but always re-registers the internal one with the superclass so
	 * it cannot be displaced. Passing internalListener itself, as initialize does, leaves
	 * userListener unchanged.
	 */
	@Override
	public void setOnCheckedChangeListener(@Nullable OnCheckedChangeListener listener) {
		if (internalListener != listener) {
			userListener = listener;
		}

		// always hook ourself
		super.setOnCheckedChangeListener(internalListener);
	}

	public int getState() {
		return state;
	}

	/**
	 * Ignores calls during restore or when the value is unchanged. For 0 or 1, setChecked
	 * re-enters through the internal listener with the same value, which returns early. The
	 * caller's listener then gets isChecked(), which for -1 is the previous checked value.
	 */
	public void setState(int state) {
    	// if in restoring state... we skip
		if (restoring) {
			return;
		}

		// same state?
		if (this.state == state) {
			return;
		}

		// update
		this.state = state;
		if (state != -1) {
			setChecked(state == 1);
		}

		// update user listener
		if (userListener != null) {
			userListener.onCheckedChanged(this, isChecked());
		}

		// update drawable
        updateButtonDrawable();
	}

	/**
	 * Like setState but never calls the caller's listener. setChecked still reaches the internal
	 * listener, which finds the state already equal and stops there.
	 */
	public void setStateOnly(int state) {
		// if in restoring state... we skip
		if (restoring) {
			return;
		}

		// same state?
		if (this.state == state) {
			return;
		}

		// update
		this.state = state;
		if (state != -1) {
			setChecked(state == 1);
		}
		// update drawable
		updateButtonDrawable();
	}


}
