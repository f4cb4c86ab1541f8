/*
 * Logs into a fee account selected by a source flag. showLoginDialog first tries the stored
 * account silently when auto sign-in is on; otherwise it shows a form that checks the input before
 * calling Login. Login runs an AsyncTask that shows a progress dialog and attempts the remote
 * login in the background. On success it stores the account locally and on the server, notifies
 * the callback and closes. On failure it notifies the callback and shows the form again unless the
 * user backed out of the progress dialog.
 */
package cn.weldavo.android.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.weldavo.android.db.MbookAppDAO;
import cn.weldavo.android.doc.cmread.CmreadChapterExtractor;
import cn.weldavo.android.net.NetService;
import cn.weldavo.android.pojo.SPFeeAccount;
import cn.weldavo.android.reader.MbookReaderApplication;
import cn.weldavo.android.reader.R;
import cn.weldavo.android.utils.ViewUtil;
import cn.weldavo.android.view.dialog.AbsDialog;

public class FeeLoginPopupWindow extends AbsDialog
{
    private int mSourceFlag;

    private LoginPopupWindow.LoginResult mLoginResult;

    private boolean mIsUserCanceled;
    private EditText txtFeeLoginMobile;
    private EditText txtFeeLoginPasswd;
    private TextView spTypeTip;
    private ProgressDialog mSignDialog;
    private MbookReaderApplication mApp;
    private MbookAppDAO mAppDao;
    private NetService mNetService;

    public FeeLoginPopupWindow(Context context,
		MbookReaderApplication app,
		int sourceFlag,
		LoginPopupWindow.LoginResult loginResult)
    {
		super(context);
		
		mApp = app;
		mSourceFlag = sourceFlag;
		mLoginResult = loginResult;
		mAppDao=MbookAppDAO.get();
		mNetService=NetService.get();
    }
    
    public void showLoginDialog()
    {
	    	if(mApp.getMemberSetting().isAutoSignIn){
	    		SPFeeAccount feeAccount=mAppDao.getSpFeeAccount(mSourceFlag);
	    		if(feeAccount!=null){
	    			Login(feeAccount.getMobileNo(),feeAccount.getFeePassword());
	    			return;
	    		}
	    	}
	    	show();
    }

    private void initLoginDialog()
    {
	    	// The form is inflated only once. Later show() calls reuse the same views and do not
	    	// refill the saved mobile number and password.
	    	if(this.mContentView==null){
	    		mContentView =this.getLayoutInflater().inflate(R.layout.sp_fee_account_login,null,true);
		    	
			    initContentView(1f, 1f);
		
			    spTypeTip = (TextView) mContentView.findViewById(R.id.tipSPTypeOnLoginView);
			    // Only flags 1 and 3 change the tip text; any other flag keeps the layout's
			    // default text.
			    if(mSourceFlag==1){
			    	spTypeTip.setText("请输入中国移动手机阅读账号密码进行订购");
			    }else if(mSourceFlag==3){
			    	spTypeTip.setText("请输入中国联通手机阅读账号密码进行订购");	
			    }
		
			    txtFeeLoginMobile = (EditText) mContentView.findViewById(R.id.etxFeeLoginMobile);
			    txtFeeLoginPasswd = (EditText) mContentView.findViewById(R.id.etxFeeLoginPasswd);
			    // 自动填充手机号码和密码
			    SPFeeAccount feeAccount=mAppDao.getSpFeeAccount(mSourceFlag);
			    if(feeAccount!=null){
			    	txtFeeLoginMobile.setText(feeAccount.getMobileNo());
			    	txtFeeLoginPasswd.setText(feeAccount.getFeePassword());
			    }
		
			    mContentView.findViewById(R.id.btnSubmitFeeAccountLogin).setOnClickListener(
			        new View.OnClickListener()
			        {
		
			            @Override
			            public void onClick(View v)
			            {
			                final String mobile = txtFeeLoginMobile.getText().toString().trim();
			                // The trimmed mobile number must be exactly 11 characters, so 10 or 12
			                // characters are rejected with a toast and the field gets focus.
			                if (mobile.length() != 11)
			                {
			                	mApp.showToastMsg("请输入有效的移动手机号码");
			                	txtFeeLoginMobile.requestFocus();
				            } else {
				            	final String feePwd = txtFeeLoginPasswd.getText().toString();
				                // The password is not trimmed, so spaces count toward the
				                // inclusive 4 to 8 range.
				                if (feePwd.length() < 4 || feePwd.length() > 8)
				                {
				                	mApp.showToastMsg("请输入4-8位数字或字母的登录密码");
				                	txtFeeLoginPasswd.requestFocus();
				                } else {
				                	ViewUtil.hideKeyboard(v);
					                Login(mobile,feePwd);
				                }
				             }
			            }
			        });
		
			    mContentView.findViewById(R.id.btnForgotPassword)
			        .setOnClickListener(new View.OnClickListener()
			        {
		
			            @Override
			            public void onClick(View v)
			            {
			            	// This dialog is cancelled before the password-setting dialog opens,
			            	// and that dialog receives the same flag and callback.
			            	cancel();
			            	new FeePasswordSettingPopupWindow(getContext(),
				                mApp,
				                mSourceFlag,
				                mLoginResult).show();
			            }
			        });
		
			    mContentView.findViewById(R.id.btnFeeAccountLoginCancel)
			        .setOnClickListener(new View.OnClickListener()
			        {
		
			            @Override
			            public void onClick(View v)
			            {
			            	cancel();
			            }
			        });
	    	}
    }

    @Override
    public void show()
    {
        initLoginDialog();
        
        super.show();
    }
    private void showProcessDialog(){
    	if(mSignDialog==null){
	    	// With its last argument false, this dialog cannot be cancelled by the system; the key
	    	// listener below handles the back key itself.
	    	mSignDialog = ProgressDialog.show(getContext(),null,"正在登录...",false,false);
	    	mSignDialog.setOnKeyListener(new DialogInterface.OnKeyListener(){
	
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					boolean flag=false;
					// Back only records the cancel and closes the progress dialog. The background
					// login keeps running, and onPostExecute reads the flag.
					if(keyCode==KeyEvent.KEYCODE_BACK){
						mIsUserCanceled = true;
						dialog.cancel();
						flag=true;
					}
					return flag;
				}
	    		
	    	});
    	}else mSignDialog.show();
    }
    public void Login(final String mMobileNo,final String mPassWd) {
		AsyncTask<Void, Void, Integer> ayncTask = new AsyncTask<Void, Void, Integer>() {
	
	
			@Override
			protected void onPreExecute() {
				// The cancel flag is reset for each attempt, so an earlier back press does not
				// affect this one.
				mIsUserCanceled = false;
				showProcessDialog();
			}
	
			@Override
			protected Integer doInBackground(Void... params) {
				// The result starts as success (1). For any flag other than 1 no network call is
				// made, so the result stays 1.
				int result=1;
				try{
					if(mSourceFlag==1){
						CmreadChapterExtractor.get().obtainMerchantSessionID();
						// Login is skipped when cmwap is in use, which leaves the result at 1
						// after the session id is fetched. Any exception sets the result to 2.
						if(!mNetService.isUseCmwap() && !CmreadChapterExtractor.get().login(mMobileNo, mPassWd)){
							result=2;
						}
					}
				}catch(Exception e){
					e.printStackTrace();
					result=2;
				}
				return result;
			}
	
			@Override
			protected void onPostExecute(Integer result) {
				if(mSignDialog!=null)mSignDialog.dismiss();
				switch (result) {
				case 1:
					// The toast is skipped while the form has never been inflated, as on a first
					// silent auto sign-in.
					if( mContentView!=null)mApp.showToastMsg("登录成功");
					// The callback fires before the account is saved, because saving runs in a
					// separate task.
					if(mLoginResult!=null)mLoginResult.callbackForResult(true, mIsUserCanceled);
					// 网络返回成功后再保存账户
					new AsyncTask<Void, Void, Void>()
				    {
					
					    @Override
					    protected Void doInBackground(Void... params)
					    {
					        // Runs off the UI thread. The local save happens first and the server
					        // upload second.
					        mAppDao.saveSPFeeAccount(new SPFeeAccount(mMobileNo,
					            mPassWd,
					            mSourceFlag));
					        
					        mNetService.saveFeeMobileToServer(
					    		mApp.getUserNo(),
			                    mMobileNo,
			                    mSourceFlag);
					        
					        return null;
					    }
					}.execute(null, null, null);
					FeeLoginPopupWindow.this.cancel();
					break;
				case 2:
					if( mContentView!=null)mApp.showToastMsg("登录失败，请检查手机号及密码是否正确！");
					if(mLoginResult!=null)mLoginResult.callbackForResult(false, mIsUserCanceled);
					// Reopens the form so the user can correct the input. On the silent auto
					// sign-in path, this is where the form first appears after the stored account
					// fails.
					if(!mIsUserCanceled)show();
					break;
				}
			}
		};
		ayncTask.execute(null, null, null);
	}
}
