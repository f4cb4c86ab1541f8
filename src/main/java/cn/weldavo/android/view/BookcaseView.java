/*
 * Builds the bookshelf screen: a frame hosts one of three bookcase views chosen by the stored
 * styleMode, a settings panel changes sort order and style, and a search box swaps in a filtered
 * list. showBookcaseView is the shared current view, and style changes replace it. The refresh
 * handler registered with the application reads it when a message arrives, so refreshes reach
 * whichever view is current then. The settings panel is wired on its first open and afterwards
 * only shown and hidden. hideBookshelfSetting can request a refresh once its closing animation
 * ends.
 */
package cn.weldavo.android.view;

import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import cn.weldavo.android.reader.HomeScreenActivity;
import cn.weldavo.android.reader.MbookReaderApplication;
import cn.weldavo.android.reader.R;

public class BookcaseView {

	public View mBookCaseView;
	MbookReaderApplication mApp;
	HomeScreenActivity mActivity;
	View lotBookshelfSetting;
	LayoutInflater mInflater;

	/**
	 * The view picked by the style setting; it is replaced on a style change and put back into the
	 * frame when the search text is cleared.
	 */
	BookcaseViewBase showBookcaseView;
	public FrameLayout bookCaseFrameLayout;

	public MenuItem selectedItem;

	EditText keyEditTextView;

	/**
	 * True while the frame shows showBookcaseView, false while it shows search results.
	 */
	public boolean bookcaseShow = true;

	public BookcaseView(HomeScreenActivity ac, MbookReaderApplication _mApp) {

		mApp = _mApp;
		mActivity = ac;

		mInflater = ac.getLayoutInflater();
		mBookCaseView = mInflater.inflate(R.layout.bookcase, null);

		bookCaseFrameLayout = (FrameLayout) mBookCaseView.findViewById(R.id.bookcaseFrame);
		// styleMode is expected to be 1, 2 or 3, matching the gallery, detail and state toggles
		// below; the switch has no default, so showBookcaseView is set only for these values.
		switch (mApp.getBookshelfSetting().styleMode) {
		case 1:
			showBookcaseView = new BookcaseAllView(ac, mInflater);
			break;
		case 2:
			showBookcaseView = new BookcaseListView(ac, mInflater, null);
			break;
		case 3:
			showBookcaseView = new BookcaseTypeView(ac, mInflater);
			break;
		}
		bookCaseFrameLayout.addView(showBookcaseView.getView());

		mBookCaseView.findViewById(R.id.orderBut).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showBookshelfSetting();
			}
		});

		keyEditTextView = (EditText) mBookCaseView.findViewById(R.id.keyEditTextView);
		keyEditTextView.addTextChangedListener(new myTextWatcher());
		// Refresh messages go to whichever bookcase view is current when the message is handled,
		// not to the one built here.
		mApp.setBookShelfRefreshHandler(new Handler() {
			@Override
			public void handleMessage(Message msg) {
				showBookcaseView.updateBookcase();
			}
		});
	}

	public void setBookcaseShow() {
		// Setting empty text fires the watcher, which puts showBookcaseView back into the frame.
		keyEditTextView.setText("");
		bookcaseShow = true;
	}

	private void showBookshelfSetting() {
		// lotBookshelfSetting doubles as the "already wired" marker: it is null only before the
		// first open.
		if (lotBookshelfSetting == null) { // 第一次初始化需添加事件处理程序
			lotBookshelfSetting = mBookCaseView.findViewById(R.id.lotBookshelfSetting);
			LinearLayout lotBookSequenceMode = (LinearLayout) lotBookshelfSetting.findViewById(R.id.lotBookSequenceMode);

			// Each pair maps a stored sequenceMode key, also used as its toggle's tag, to its
			// label.
			final String[][] items = { { "author", "按作者名" }, { "book_name", "按书籍名" },
					{ "create_time", "按添加时间" }, { "last_read_time", "按最近阅读" } };

			View.OnClickListener clickEvents = new View.OnClickListener() {
				@Override
				public void onClick(View sequenceModeView) {
					// The toggles are not clickable, so the row handles the tap, and an already
					// checked mode is ignored. Otherwise only the tapped toggle stays checked
					// among the four found by tag. The key is saved in memory and as
					// "bookshelfSequenceMode", and the panel closes with a refresh so the new
					// order is loaded.
					ToggleButton buttonView = (ToggleButton) sequenceModeView.findViewById(R.id.btnToggle);
					if (!buttonView.isChecked()) {
						for (int i = 0; i < items.length; i++) {
							ToggleButton btn = (ToggleButton) lotBookshelfSetting.findViewWithTag(items[i][0]);
							btn.setChecked(btn == buttonView);
						}
						mApp.getBookshelfSetting().sequenceMode = buttonView.getTag().toString();
						mApp.putStringSetting("bookshelfSequenceMode", mApp.getBookshelfSetting().sequenceMode);
						hideBookshelfSetting(true);
					}
				}
			};

			for (int i = 0; i < items.length; i++) {
				View sequenceModeView = mInflater.inflate(R.layout.choice_settings_item, null);
				TextView nameView = (TextView) sequenceModeView.findViewWithTag("itemName");
				nameView.setText(items[i][1]);
				ToggleButton tgleButton = (ToggleButton) sequenceModeView.findViewById(R.id.btnToggle);
				tgleButton.setChecked(mApp.getBookshelfSetting().sequenceMode.equals(items[i][0]));
				tgleButton.setTag(items[i][0]);
				tgleButton.setClickable(false);
				// Rows are inserted at index 0, so they appear in reverse order of items. The
				// "author" row is added first, ends up last among them, and has its divider
				// hidden.
				if (i == 0) {
					sequenceModeView.findViewWithTag("division").setVisibility(View.GONE);
				}
				sequenceModeView.setOnClickListener(clickEvents);

				lotBookSequenceMode.addView(sequenceModeView, 0);
			}

			final ToggleButton btnGalleryStyleBookshelf = (ToggleButton) mBookCaseView.findViewById(R.id.btnGalleryStyleBookshelf);
			final ToggleButton btnDetailStyleBookshelf = (ToggleButton) mBookCaseView.findViewById(R.id.btnDetailStyleBookshelf);
			final ToggleButton btnStateStyleBookshelf = (ToggleButton) mBookCaseView.findViewById(R.id.btnStateStyleBookshelf);

			final TextView txtGalleryStyleBookshelf = (TextView) mBookCaseView.findViewById(R.id.txtGalleryStyleBookshelf);
			final TextView txtDetailStyleBookshelf = (TextView) mBookCaseView.findViewById(R.id.txtDetailStyleBookshelf);
			final TextView txtStateStyleBookshelf = (TextView) mBookCaseView.findViewById(R.id.txtStateStyleBookshelf);

			// The current style's toggle starts checked with a dark green label.
			switch (mApp.getBookshelfSetting().styleMode) {
			case 1:
				btnGalleryStyleBookshelf.setChecked(true);
				txtGalleryStyleBookshelf.setTextColor(Color.parseColor("#006400"));
				break;
			case 2:
				btnDetailStyleBookshelf.setChecked(true);
				txtDetailStyleBookshelf.setTextColor(Color.parseColor("#006400"));
				break;
			case 3:
				btnStateStyleBookshelf.setChecked(true);
				txtStateStyleBookshelf.setTextColor(Color.parseColor("#006400"));
				break;
			}

			View.OnClickListener clickEvent = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Each style row's click finds its child tagged "btnToggle", and tapping the
					// active style does nothing. Otherwise the three toggles and labels are set
					// radio-style and a fresh view of the chosen style is built. The panel closes
					// without a refresh, the frame content is replaced, and the style number is
					// saved as "bookshelfStyleMode".
					CompoundButton buttonView = (CompoundButton) view.findViewWithTag("btnToggle");
					if (!buttonView.isChecked()) {
						buttonView.setChecked(true);
						if (buttonView == btnGalleryStyleBookshelf) {
							btnDetailStyleBookshelf.setChecked(false);
							btnStateStyleBookshelf.setChecked(false);
							txtGalleryStyleBookshelf.setTextColor(Color.parseColor("#006400"));
							txtDetailStyleBookshelf.setTextColor(Color.parseColor("#515643"));
							txtStateStyleBookshelf.setTextColor(Color.parseColor("#515643"));

							mApp.getBookshelfSetting().styleMode = 1;
							showBookcaseView = new BookcaseAllView(mActivity, mInflater);
						} else if (buttonView == btnDetailStyleBookshelf) {
							btnGalleryStyleBookshelf.setChecked(false);
							btnStateStyleBookshelf.setChecked(false);
							txtDetailStyleBookshelf.setTextColor(Color.parseColor("#006400"));
							txtGalleryStyleBookshelf.setTextColor(Color.parseColor("#515643"));
							txtStateStyleBookshelf.setTextColor(Color.parseColor("#515643"));

							mApp.getBookshelfSetting().styleMode = 2;
							showBookcaseView = new BookcaseListView(mActivity, mInflater, null);
						} else if (buttonView == btnStateStyleBookshelf) {
							btnGalleryStyleBookshelf.setChecked(false);
							btnDetailStyleBookshelf.setChecked(false);
							txtStateStyleBookshelf.setTextColor(Color.parseColor("#006400"));
							txtGalleryStyleBookshelf.setTextColor(Color.parseColor("#515643"));
							txtDetailStyleBookshelf.setTextColor(Color.parseColor("#515643"));

							mApp.getBookshelfSetting().styleMode = 3;
							showBookcaseView = new BookcaseTypeView(mActivity, mInflater);
						}

						hideBookshelfSetting(false);
						bookCaseFrameLayout.removeAllViews();
						bookCaseFrameLayout.addView(showBookcaseView.getView());
						mApp.putIntSetting("bookshelfStyleMode", mApp.getBookshelfSetting().styleMode);
					}
				}
			};

			((ViewGroup) btnGalleryStyleBookshelf.getParent()).setOnClickListener(clickEvent);
			((ViewGroup) btnDetailStyleBookshelf.getParent()).setOnClickListener(clickEvent);
			((ViewGroup) btnStateStyleBookshelf.getParent()).setOnClickListener(clickEvent);

			// Tapping the dimmed background closes the panel without a refresh.
			mBookCaseView.findViewById(R.id.lotDisableScreenBg).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					hideBookshelfSetting(false);
				}
			});
			// Setting even a null listener marks the panel clickable, so taps inside it are
			// consumed instead of reaching the background behind it.
			lotBookshelfSetting.setOnClickListener(null);
		}

		// The panel and its dimming background appear together; the background is hidden again
		// only when the closing animation ends.
		Animation anim = AnimationUtils.loadAnimation(mActivity, R.anim.scale_middle_to_edge_in);
		lotBookshelfSetting.setAnimation(anim);
		lotBookshelfSetting.setVisibility(View.VISIBLE);
		mBookCaseView.findViewById(R.id.lotDisableScreenBg).setVisibility(View.VISIBLE);

	}

	/**
	 * @param needRefresh
	 *            是否需要刷新书架
	 */
	public boolean hideBookshelfSetting(final boolean needRefresh) {
		// Returns true only when the panel was built and showing, so a caller can tell whether
		// this call closed it.
		if (lotBookshelfSetting != null && lotBookshelfSetting.isShown()) {
			Animation anim = AnimationUtils.loadAnimation(mActivity, R.anim.scale_edge_to_middle_out);
			anim.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// The refresh is sent and the background removed only after the closing
					// animation finishes.
					if (needRefresh) {
						mApp.sendBookShelfRefreshMessage();
					}
					mBookCaseView.findViewById(R.id.lotDisableScreenBg).setVisibility(View.GONE);
				}
			});
			lotBookshelfSetting.setAnimation(anim);
			lotBookshelfSetting.setVisibility(View.GONE);
			return true;
		} else {
			return false;
		}
	}

	class myTextWatcher implements TextWatcher {

		@Override
		public void afterTextChanged(Editable arg0) {
		}

		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
		}

		@Override
		public void onTextChanged(CharSequence key, int start, int before, int count) {
			// Runs on every text change and first empties the frame. Empty text puts the current
			// bookcase view back; any other text builds a new list view filtered by the whole
			// text. For example, typing "ab" builds one list for "a" and then another for "ab".
			bookCaseFrameLayout.removeAllViews();
			if (key.toString().length() == 0) {
				bookCaseFrameLayout.addView(showBookcaseView.getView());
				bookcaseShow = true;
			} else {
				bookCaseFrameLayout.addView(new BookcaseListView(mActivity, mInflater, key.toString()).getView());
				bookcaseShow = false;
			}
		}

	}

}
