/*
 * Lets a parent pick up to nine photos and upload them for one child. init registers with EventBus
 * and opens the multi-select gallery. onPhotoSelected appends each delivered path list to mItems
 * and refreshes the grid; continueSel reopens the gallery for the remaining quota. upload picks
 * the target student, directly when there is one or through a chooser dialog otherwise.
 * compressPic then writes resized copies on a background thread, and uploadPhoto posts them as a
 * multipart form on the UI thread. The result callbacks delete the temp copies and report the
 * outcome; success returns the chosen index.
 */
package com.welmevex.parents;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.finalteam.galleryfinal.FunctionConfig;
import cn.finalteam.galleryfinal.GalleryFinal;

import com.welmevex.app.ParentsApp;
import com.welmevex.fragments.AlertFragment;
import com.welmevex.fragments.AlertFragment_;
import com.welmevex.interfaces.PhotoCallback;
import com.welmevex.utils.BitmapUtils;
import com.welmevex.utils.CommonUtils;
import com.welmevex.utils.Constants;
import com.welmevex.utils.LogUtils;
import com.welmevex.vo.Parent;
import com.welmevex.vo.Student;
import com.bigkoo.alertview.AlertView;
import com.bigkoo.alertview.OnItemClickListener;
import com.bumptech.glide.Glide;
import com.squareup.okhttp.Request;
import com.zhy.autolayout.utils.AutoUtils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.builder.PostFormBuilder;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.api.BackgroundExecutor;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;
import org.xutils.DbUtils;

@EActivity(R.layout.activity_upload_photo)
public class UploadPhotoActivity extends BaseActivity {

	/**
	 * Created in init. It is shown before compression starts and dismissed on upload response,
	 * network error or either result callback.
	 */
	AlertFragment af;
	@App
	ParentsApp app;
	@ViewById(R.id.grid)
	GridView gridView;
	@ViewById(R.id.btn_con)
	Button btnCon;
	/**
	 * Built on the first non-empty selection, so it stays null until photos arrive.
	 */
	GridAdapter adapter;

	AlertView alertView;
	/**
	 * Index into the parent's children list of the student who receives the upload. upload resets
	 * it to 0, and the chooser list changes it.
	 */
	int pos;

	/**
	 * Cap on selected photos. Both the gallery quota and the continue button's visibility come
	 * from it.
	 */
	private final int MAX_UPLOAD = 9;
	/**
	 * Original paths of the selected photos, in selection order; the grid reads them directly.
	 */
	List<String> mItems = new ArrayList<>();
	/**
	 * Paths of the compressed copies in the temp directory. Each compressPic run rebuilds the
	 * list, and uploadPhoto reads it.
	 */
	List<String> tempPath = new ArrayList<>();
	File tempDir = new File(Constants.temPath);

	@AfterViews
	void init(){
		af = AlertFragment_.builder().build();
		EventBus.getDefault().register(this);

		initUpload();
	}

	@Subscriber
	void onPhotoSelected(ArrayList<String> path){
		LogUtils.e("UploadPhoto receive");
		// An empty result closes the screen only when nothing was picked before, so cancelling a
		// later pick keeps the earlier photos.
		if(path.size() == 0 && mItems.size() == 0){	//取消选择且之前没有选择过图片的情况下才会finish()
			finish();
		}else{
			mItems.addAll(path);
			// With 9 or more photos the continue button is hidden, since no quota is left.
			if(mItems.size()>=MAX_UPLOAD){
				hideBtn();
			}else{
				showBtn();
			}
			if(adapter == null){
				adapter = new GridAdapter();
				gridView.setAdapter(adapter);
			}else{
				adapter.notifyDataSetChanged();
			}
		}
	}

	private void initUpload(){
		FunctionConfig functionConfig = new FunctionConfig.Builder()
				.setMutiSelectMaxSize(MAX_UPLOAD)
				.setEnableCamera(true).build();
		// Request code 1000. The first pick allows up to MAX_UPLOAD photos with the camera
		// enabled.
		GalleryFinal.openGalleryMuti(1000, functionConfig, new PhotoCallback());
	}

	@Click(R.id.btn_upload)
	void upload(){
		if(mItems.size() == 0){
			CommonUtils.showToast(app, getResources().getString(R.string.no_sel_pic));
		}else{
			Parent parent = CommonUtils.getParent(app);
			final List<Student> students = parent.getChildren(DbUtils.getDb(app));
			// No children means there is no StuId to send, so the screen reports an error and
			// closes.
			if(students == null || students.size() ==0){
				CommonUtils.showToast(app, getResources().getString(R.string.sys_err));
				finish();
				return;
			}
			pos = 0;
			// A single student needs no choice and keeps index 0. With several, the chooser dialog
			// sets pos before compression starts.
			if(students.size() == 1){
				af.show(getSupportFragmentManager(), "");
				compressPic();
			}else{
				final List<Boolean> res = new ArrayList<>(students.size());
				for(int i=0; i<students.size(); i++){
					if(i==app.getStuPos()){
						res.add(true);
					}else{
						res.add(false);
					}
				}
				final LayoutInflater inflater = (LayoutInflater) app.getSystemService(LAYOUT_INFLATER_SERVICE);
				View layout = inflater.inflate(R.layout.pop_lv, null);
				ListView lv = (ListView) layout.findViewById(R.id.lv);
				final BaseAdapter adapter = new BaseAdapter() {
					@Override
					public int getCount() {
						return students.size();
					}

					@Override
					public Object getItem(int i) {
						return students.get(i);
					}

					@Override
					public long getItemId(int i) {
						return i;
					}

					@Override
					public View getView(int i, View view, ViewGroup viewGroup) {
						if(view == null){
							view = inflater.inflate(R.layout.pop_lv_item, viewGroup, false);
						}
						TextView name = (TextView) view.findViewById(R.id.tv);
						name.setText(students.get(i).getTrueName());
						final ImageView cb = (ImageView) view.findViewById(R.id.cb);
						// The checked icon follows pos, which starts at 0, so the first student is
						// preselected.
						if(i == pos){
							cb.setImageResource(R.drawable.cb_sel);
						}else{
							cb.setImageResource(R.drawable.cb);
						}
						return view;
					}
				};
				lv.setAdapter(adapter);
				lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
						// Tapping a row moves pos and redraws the list so only that row shows the
						// checked icon.
						pos = i;
						adapter.notifyDataSetChanged();
					}
				});

				alertView = new AlertView(getResources().getString(R.string.sel_baby), null, null, new String[]{getResources().getString(R.string.cancel)}, new String[]{getResources().getString(R.string.confirm)},
						this, AlertView.Style.Alert, new OnItemClickListener() {
					@Override
					public void onItemClick(Object o, int position) {
						// Position 1 is taken as the confirm button. Cancel starts nothing.
						if(position == 1){
							af.show(getSupportFragmentManager(), "");
							compressPic();
						}
					}
				}).setCancelable(true);

				alertView.addExtView(layout);
				alertView.show();
			}
		}
	}

	/**
	 * Runs off the UI thread under the id "compress", so onDestroy can cancel it.
	 */
	@Background(id = "compress")
	void compressPic(){
		if(mItems.size() == 0){
			CommonUtils.showToast(app, getResources().getString(R.string.sel_pic));
		}else {
			File file;
			int size = mItems.size();
			tempPath.clear();
			for (int i = 0; i < size; i++) {
				String path = mItems.get(i);
				// The name keeps its leading slash: /sdcard/DCIM/a.jpg becomes temPath + /a.jpg.
				// Two picks with the same file name therefore map to the same temp path.
				String res = Constants.temPath + path.substring(path.lastIndexOf("/"));

				BitmapUtils.genNewPic(path, res);

				file = new File(res);
				// Only copies that genNewPic actually wrote are uploaded. A missing output is left
				// out without notice.
				if (file.exists()) {
					tempPath.add(res);
				}
			}
			// uploadPhoto is marked UiThread, so this call hands the work back to the main thread.
			uploadPhoto();
		}
	}

	@Override
	protected void onDestroy() {
		BackgroundExecutor.cancelAll("compress", true);
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	@UiThread
	void uploadPhoto(){
		int size = tempPath.size();
		// If no copy was produced, a retry message is shown and nothing is sent.
		if(size == 0){
			CommonUtils.showToast(app, getResources().getString(R.string.retry));
		}else{
			Parent parent = CommonUtils.getParent(app);
			Map<String, String> params = new HashMap<String, String>();
			params.put("UserID", String.valueOf(parent.getID()));
			params.put("Token", parent.getToken());
			// StuId is the ID of the child at pos in a freshly read children list.
			params.put("StuId", "" + parent.getChildren(DbUtils.getDb(app)).get(pos).getID());
			PostFormBuilder builder = OkHttpUtils.post();
			builder.params(params)
					.addParams("LType", CommonUtils.getLType())
					.url(Constants.UPLOAD_URL)
					.tag(TAG);
			for(int i=0; i<size; i++){
				String path = tempPath.get(i);
				// Parts are named UploadedImage0, UploadedImage1 and so on. Each carries the temp
				// file's name, including its leading slash.
				builder.addFile("UploadedImage"+i, path.substring(path.lastIndexOf("/")), new File(tempPath.get(i)));
			}
			builder.build()
					.connTimeOut(120000l)
					.readTimeOut(120000l)
					.writeTimeOut(120000l)
					.execute(new StringCallback() {

						@Override
						public void onError(Request request, Exception e) {
							af.dismissAllowingStateLoss();
							LogUtils.e("上传照片失败:" + e.getMessage());
							// Temp copies are deleted on network error as well as on success and
							// failure.
							CommonUtils.delTemp(tempDir);
							CommonUtils.showNoNet(app);
						}

						@Override
						public void onResponse(String response) {
							af.dismissAllowingStateLoss();
							LogUtils.e("上传照片suc:" + response);
							CommonUtils.judgeCode(app, UploadPhotoActivity.this, response);
						}
					});
		}
	}

	@Click({R.id.iv_left, R.id.txt_left})
	void back(){
		finish();
	}

	@Override
	public void onSuccess() {
		// Re-sends the existing compressed copies without compressing them again.
		uploadPhoto();
	}

	void hideBtn(){
		btnCon.setVisibility(View.GONE);
	}

	void showBtn(){
		btnCon.setVisibility(View.VISIBLE);
	}

	@Click(R.id.btn_con)
	void continueSel(){
		FunctionConfig functionConfig = new FunctionConfig.Builder()
				.setMutiSelectMaxSize(MAX_UPLOAD-mItems.size())
				.setEnableCamera(true).build();
		GalleryFinal.openGalleryMuti(1000, functionConfig, new PhotoCallback());
	}

	@Override
	public void onReqSuccess() {
		af.dismissAllowingStateLoss();
		CommonUtils.showToast(app, getResources().getString(R.string.upload_suc));
		CommonUtils.delTemp(tempDir);
		Intent intent = new Intent();
		// pos is returned so the caller learns which child received the photos.
		intent.putExtra("pos", pos);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void onReqFailure() {
		af.dismissAllowingStateLoss();
		CommonUtils.delTemp(tempDir);
		CommonUtils.showToast(app, getResources().getString(R.string.upload_fail));
	}

	/**
	 * Shows the selected photos as a grid in which each cell can remove its own photo.
	 */
	public class GridAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public Object getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				convertView = LayoutInflater.from(app).inflate(R.layout.upload_photo_item, parent, false);
				AutoUtils.auto(convertView);
			}
			ImageView image = (ImageView) convertView.findViewById(R.id.iv_avatar);
			// Listeners are attached on every bind, so a recycled view removes the item at its
			// current position. Tapping either the delete icon or the image removes it.
			convertView.findViewById(R.id.img_delete).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					mItems.remove(position);
					// A removal always leaves fewer than MAX_UPLOAD items, so the continue button
					// is shown again.
					showBtn();
					notifyDataSetChanged();
				}
			});
			image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					mItems.remove(position);
					showBtn();
					notifyDataSetChanged();
				}
			});
			Glide.with(UploadPhotoActivity.this)
					.load(mItems.get(position))
					.skipMemoryCache(true)
					.into(image);
			return convertView;
		}
	}
}
