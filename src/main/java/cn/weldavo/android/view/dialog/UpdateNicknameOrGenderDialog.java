/*
 * Shows a small dialog that edits either a nickname or a gender, chosen by a constructor flag, and
 * reports the chosen value through an UpdateResult callback. The constructor builds the views and
 * calls show itself, so callers only need to create the dialog. Confirm always closes the dialog,
 * but it calls the callback only when there is a real change: a non-empty nickname, or a gender
 * that differs from the one first checked.
 */
package cn.weldavo.android.view.dialog;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.weldavo.android.reader.R;

public class UpdateNicknameOrGenderDialog extends AbsDialog {
	private TextView txtUpdateTitle;
	private EditText etxNewNickname;
	private RadioButton genderRadioButtonMan;
	private RadioButton genderRadioButtonWomen;
	private LinearLayout linearLayoutUpdateNickname;
	private LinearLayout linearLayoutUpdateGender;

	private UpdateResult updateResult;

	public UpdateNicknameOrGenderDialog(Context context, boolean isUpdateNickname,
			boolean isCheckedRadioButtonMan, UpdateResult updateResult) {
		super(context);
		this.updateResult = updateResult;
		initUpdateDialog(isUpdateNickname, isCheckedRadioButtonMan);
		show();
	}

	/**
	 * The mContentView null check means the views and listeners are built only once for this
	 * instance.
	 */
	private void initUpdateDialog(final boolean isUpdateNickname, final boolean isCheckedRadioButtonMan) {
		if (mContentView == null) {
			mContentView = getLayoutInflater().inflate(R.layout.update_nickname_or_gender, null, true);
			initContentView(0.95f, LayoutParams.WRAP_CONTENT);

			txtUpdateTitle = (TextView) mContentView.findViewById(R.id.txtUpdateTitle);
			linearLayoutUpdateNickname = (LinearLayout) mContentView.findViewById(R.id.linearLayoutUpdateNickname);
			linearLayoutUpdateGender = (LinearLayout) mContentView.findViewById(R.id.linearLayoutUpdateGender);
			etxNewNickname = (EditText) mContentView.findViewById(R.id.etxNewNickname);
			genderRadioButtonMan = (RadioButton) mContentView.findViewById(R.id.genderRadioButtonMan);
			genderRadioButtonWomen = (RadioButton) mContentView.findViewById(R.id.genderRadioButtonWomen);

			if (isCheckedRadioButtonMan) {
				genderRadioButtonMan.setChecked(true);
				genderRadioButtonWomen.setChecked(false);
			} else {
				genderRadioButtonMan.setChecked(false);
				genderRadioButtonWomen.setChecked(true);
			}
			// Each radio button unchecks the other when clicked, so exactly one stays checked.
			genderRadioButtonMan.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					genderRadioButtonWomen.setChecked(false);

				}
			});

			genderRadioButtonWomen.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					genderRadioButtonMan.setChecked(false);
				}
			});

			mContentView.findViewById(R.id.btnUpdateNicknameOrGenderConfirm).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Example: opened in gender mode with man checked, the user taps women, so
					// man.isChecked() is false, which differs from true, and the callback gets
					// "2". If the user taps man again instead, nothing is reported.
					if (isUpdateNickname && etxNewNickname.getText().toString().length() > 0) {
						updateResult.callbackForResult(etxNewNickname.getText().toString());
					} else if (!isUpdateNickname && genderRadioButtonMan.isChecked() != isCheckedRadioButtonMan) {
						if (genderRadioButtonMan.isChecked()) {
							updateResult.callbackForResult("3");
						} else if (genderRadioButtonWomen.isChecked()) {
							updateResult.callbackForResult("2");
						}
					}
					cancel();
				}
			});

			mContentView.findViewById(R.id.btnUpdateNicknameOrGenderCancel).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							cancel();
						}
					});

			// Nickname mode keeps the layout as inflated, and only gender mode swaps the visible
			// section and the title.
			if (!isUpdateNickname) {
				linearLayoutUpdateNickname.setVisibility(View.GONE);
				linearLayoutUpdateGender.setVisibility(View.VISIBLE);
				txtUpdateTitle.setText("设置性别");
			}
		}
	}

	/**
	 * Called at most once per confirm, and never when the input is empty or unchanged.
	 */
	public interface UpdateResult {
		void callbackForResult(String result);
	}
}
