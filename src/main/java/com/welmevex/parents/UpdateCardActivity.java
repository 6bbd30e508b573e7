/*
 * Lets a parent replace the bracelet code bound to one child. init fills the current code from the
 * child at index pos in the parent's stored children list. save checks that a new code was typed,
 * shows the progress dialog and posts the new code, student ID and token. The raw reply is kept in
 * res and handed to CommonUtils.judgeCode. On success, the child's cached code and status are
 * updated and saved. On failure, the server's Msg is shown.
 */
package com.welmevex.parents;

import android.text.TextUtils;
import android.widget.EditText;

import com.welmevex.app.ParentsApp;
import com.welmevex.fragments.AlertFragment;
import com.welmevex.fragments.AlertFragment_;
import com.welmevex.utils.CommonUtils;
import com.welmevex.utils.LogUtils;
import com.welmevex.vo.Student;
import com.bigkoo.alertview.AlertView;
import com.bigkoo.alertview.OnItemClickListener;
import com.squareup.okhttp.Request;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;
import org.json.JSONObject;
import org.xutils.DbUtils;
import com.welmevex.utils.Constants;

/**
 * Explain:换绑手环
 */
@EActivity(R.layout.activity_update_card)
public class UpdateCardActivity extends BaseActivity {

	@ViewById(R.id.et_new_bracelet_num)
	EditText etNewBracelet;
	@ViewById(R.id.et_bracelet_num)
	EditText etBracelet;
	@App
	ParentsApp app;
	@Extra
	int pos;	//it stands for position of this student

	/**
	 * Progress dialog. It is shown before the request and dismissed in onError, onReqSuccess and
	 * onReqFailure.
	 */
	private AlertFragment af = AlertFragment_.builder().build();

	/**
	 * Last raw response body. onReqFailure parses its Msg field, so onResponse must have stored it
	 * before that callback runs.
	 */
	String res;

	@AfterViews
	void init(){
		// pos indexes the children list read from the database, so it must be in range or get(pos)
		// throws.
		etBracelet.setText(CommonUtils.getParent(app).getChildren(DbUtils.getDb(app)).get(pos).getDeviceCode());
	}

	@Click({R.id.iv_left, R.id.txt_left})
	void back(){
		finish();
	}

	@Click(R.id.btn_save)
	void save(){
		// An empty new code only shows a toast. Otherwise the dialog is shown first so it covers
		// the network call.
		if(TextUtils.isEmpty(etNewBracelet.getText().toString())){
			CommonUtils.showToast(getApplicationContext(), getString(R.string.input_new_hand));
		}else{
			af.show(getSupportFragmentManager(), "");
			requestData();
		}
	}

	public void requestData() {
		OkHttpUtils
				.post()
				.tag(TAG)
				.url(Constants.CHANGE_URL)
				.addParams("Code", etNewBracelet.getText().toString())
				.addParams("StudentId", String.valueOf(CommonUtils.getParent(app).getChildren(DbUtils.getDb(app)).get(pos).getID()))
				.addParams("Token", CommonUtils.getParent(app).getToken())
				.build()
				.execute(new StringCallback() {

					@Override
					public void onError(Request request, Exception e) {
						af.dismissAllowingStateLoss();
						CommonUtils.showNoNet(app);
					}

					@Override
					public void onResponse(String response) {
						LogUtils.e(response);
						res = response;
						CommonUtils.judgeCode(app, UpdateCardActivity.this, response);
					}
				});
	}

	@Override
	public void onSuccess() {
		// Re-sends using the current text of the new-code field.
		requestData();
	}

	@Override
	public void onReqSuccess() {
		af.dismissAllowingStateLoss();

		// Sets the child's device status to 2 and stores the new code, then passes the parent to
		// setParent to store it.
		CommonUtils.getParent(app).getChildren(DbUtils.getDb(app)).get(pos).setDeviceStatus(2);
		CommonUtils.getParent(app).getChildren(DbUtils.getDb(app)).get(pos).setDeviceCode(etNewBracelet.getText().toString());
		CommonUtils.setParent(CommonUtils.getParent(app), app);

		AlertView av = new AlertView(getString(R.string.tip), getString(R.string.gh), getString(R.string.confirm), null, null, this, AlertView.Style.Alert, new OnItemClickListener() {
			@Override
			public void onItemClick(Object o, int position) {
				// Result code 97 is set only on this confirm path; leaving through back() sets no
				// result.
				setResult(97);
				finish();
			}
		});
		av.show();
	}

	@Override
	public void onReqFailure() {
		af.dismissAllowingStateLoss();
		String msg;
		try{
			msg = new JSONObject(res).getString("Msg");
			// A blank Msg or the literal text "null" falls back to a generic message. If res is
			// not JSON or has no Msg, the exception is caught and no toast appears.
			if(TextUtils.isEmpty(msg) || "null".equals(msg)){
				CommonUtils.showToast(app, app.getString(R.string.in_right));
			}else{
				CommonUtils.showToast(app, msg);
			}
		}catch(Exception e){

		}
	}
}
