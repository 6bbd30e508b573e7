/*
 * Static helpers for the parents app: a reused toast, dp/px conversion, routing a server ReCode to
 * ReLoginListener callbacks, re-login from stored credentials, the cached logged-in Parent and its
 * database copies, APK download and install, date strings, text filters and a child-picker dialog.
 * judgeCode calls login on ReCode 500, and login passes a parsed Parent to setParent, which fills
 * the static cache before writing the database. getParent serves that cache, reloading it from the
 * database by the stored parentId and sending the user to login when nothing is found. The toast
 * and the picker's selection live in static fields shared by every caller.
 */
package com.welmevex.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welmevex.app.ParentsApp;
import com.welmevex.interfaces.OnBabySel;
import com.welmevex.interfaces.ReLoginListener;
import com.welmevex.parents.LoginActivity_;
import com.welmevex.parents.R;
import com.welmevex.vo.ImFriend;
import com.welmevex.vo.ImGroup;
import com.welmevex.vo.Parent;
import com.welmevex.vo.Student;
import com.bigkoo.alertview.AlertView;
import com.bigkoo.alertview.OnItemClickListener;
import com.google.gson.Gson;
import com.squareup.okhttp.Request;
import com.zhy.autolayout.utils.AutoUtils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.FileCallBack;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONObject;
import org.xutils.DbManager;
import org.xutils.DbUtils;

public class CommonUtils {
	/**
	 * 显示Toast
	 */
	public static void showToast(final Context context,final String text) {
		// Toast views must be touched on the main thread, so a call from any other thread posts
		// the same work to the context's main looper.
		if(Looper.myLooper() != context.getMainLooper()){
			new Handler(context.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					// The first call inflates the toast layout and keeps both the Toast and its
					// TextView in static fields; later calls only swap the text, so the Toast
					// stays bound to the context of that first call.
					if (t == null) {
						View v = LayoutInflater.from(context).inflate(
								R.layout.toast, null);
						message = (TextView) v.findViewById(R.id.message);
						message.setText(text);
						t = new Toast(context);
						t.setDuration(Toast.LENGTH_SHORT);
						t.setView(v);
					} else {
						message.setText(text);
					}
					t.setGravity(Gravity.CENTER, 0, 0);
					t.show();
				}
			});
		}else{
			if (t == null) {
				View v = LayoutInflater.from(context).inflate(
						R.layout.toast, null);
				message = (TextView) v.findViewById(R.id.message);
				message.setText(text);
				t = new Toast(context);
				t.setDuration(Toast.LENGTH_SHORT);
				t.setView(v);
			} else {
				message.setText(text);
			}
			t.setGravity(Gravity.CENTER, 0, 0);
			t.show();
		}
	}

	/**
	 * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
	 */
	public static int dp2Px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds to nearest, e.g. 10.3dp at density 2.0 gives 20.6
		// + 0.5 = 21.1, so 21px.
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * 根据手机的分辨率从 px(像素) 的单位 转成为 dp
	 */
	public static int px2Dp(Context context, float pxValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Same rounding in the other direction, e.g. 21px at density 2.0 gives 10.5 + 0.5 = 11.0,
		// so 11dp.
		return (int) (pxValue / scale + 0.5f);
	}

	/**
	 * 判断服务器返回code
	 */
	public static void judgeCode(final ParentsApp context, final ReLoginListener listener, String result){
		try {
			JSONObject jsonObject = new JSONObject(result);
			// ReCode is read as a string and parsed, so a missing key or a non-numeric value
			// throws into the catch below and ends as a server-error toast plus onReqFailure.
			int reCode = Integer.parseInt(jsonObject.getString("ReCode"));
			switch (reCode){
				case 200://请求成功
					// Note the two callback families: request outcomes go to
					// onReqSuccess/onReqFailure, while 501 and the login path of 500 use
					// onSuccess/onFailure. The listener is not null-checked here.
					listener.onReqSuccess();
					break;
				case 210:
					listener.onReqFailure();
					break;
				case 300:
					listener.onReqFailure();
					break;
				case 401://用户错误
					showToast(context, context.getResources().getString(R.string.user_err));
					listener.onReqFailure();
					break;
				case 500://需要重新登陆
					// No callback fires here; the re-login result reaches the listener through
					// login's onSuccess or onFailure.
					login(context, listener);
					break;
				case 100://服务器异常
					showToast(context, context.getResources().getString(R.string.server_error));
					listener.onReqFailure();
					break;
				case 501://已经登陆(不需要登陆)
					showToast(context, context.getResources().getString(R.string.has_login));
					listener.onFailure();
					break;
				case 406:
					String res = jsonObject.getString("Msg");
					if (res != null) {
						CommonUtils.showToast(context, res);
					}
					listener.onReqFailure();
					break;
				default:
					listener.onReqFailure();
					break;
			}
		} catch (Exception e) {
			LogUtils.e("判断服务器返回code fail:" + e.getMessage());
			showToast(context, context.getResources().getString(R.string.server_error));
			listener.onReqFailure();
		}
	}

	public static void showNoNet(Context context){
		showToast(context, context.getString(R.string.no_net));
	}
	
	/**
	 * 登陆请求
	 */
	public static void login(final ParentsApp context,final ReLoginListener listener){
		// Credentials come from the private "sharedconfig" preferences; both default to null when
		// nothing has been stored.
		SharedPreferences sp = context.getSharedPreferences("sharedconfig", Activity.MODE_PRIVATE);
		String username = sp.getString("username", null);
		String passwordMd5 = sp.getString("password", null);
		OkHttpUtils
		.post()
		.url(Constants.LOGIN_URL)
		.addParams("UserName", username)
		.addParams("PassWord", passwordMd5)
		.build()
		.execute(new StringCallback() {
			@Override
			public void onError(Request request, Exception e) {
				showToast(context, context.getResources().getString(R.string.server_error));
				if (listener != null) {
					listener.onFailure();
				}
			}

			@Override
			public void onResponse(String res) {
				LogUtils.e(res);
				// The reply is checked by substring rather than parsed: a body holding both
				// "ReCode" and "501" shows the login-error toast, any other ReCode body just
				// fails, and only a body with no ReCode is treated as a Parent JSON object.
				if (res.contains("ReCode")&&res.contains("501")) {
					showToast(context, context.getString(R.string.login_err));
					if (listener != null) {
						listener.onFailure();
					}
				}else if(res.contains("ReCode")){
					if (listener != null) {
						listener.onFailure();
					}
				}else{
					Gson gson = new Gson();
					Parent parent = gson.fromJson(res, Parent.class);
					// setParent stores the parent both in the static cache and in the database
					// before the listener hears of success.
					setParent(parent, context);
					if (listener != null) {
						listener.onSuccess();
					}
				}
			}
		});
	}
	/**
	 * 删除文件夹下的所有文件
	 */
	public static void deleteFiles(File file) {
		// Only direct children are removed; a subdirectory that still holds entries stays, since
		// File.delete removes only empty directories.
		File[] files = file.listFiles();
		if (files == null || files.length == 0) {
			return;
		}
		for (int i = 0; i < files.length; i++) {
			files[i].delete();
		}
	}
	/**
	 * Shared by showToast: the text view inside the single reused toast.
	 */
	public static TextView message;
	private static Toast t;
	/**
	 * 自适应屏幕
	 */
	public static void autoLayout(View v) {
		AutoUtils.auto(v);
		if (v instanceof ViewGroup) {
			int count = ((ViewGroup) v).getChildCount();
			for (int i = 0; i < count; i++) {
				autoLayout(((ViewGroup) v).getChildAt(i));
			}
		}
	}
	
	/**
	 * Deletes depth-first: children first, then the directory itself, which by then is empty. A
	 * path that is neither a file nor a directory is left untouched.
	 */
	public static void delTemp(File t){
		if(t.isFile()){
			t.delete();
			return;
		}
		if(t.isDirectory()){
			File[] files = t.listFiles();
			if (files == null || files.length == 0) {//空文件夹
				t.delete();
				return;
			}
			for(int i=0;i<files.length;i++){
				delTemp(files[i]);
			}
			//删除完里面所有内容
			t.delete();
		}
	}
	/**
	 * The logged-in parent, shared process-wide; set by setParent and lazily reloaded by
	 * getParent.
	 */
	public static Parent parent;
	/**
	 * 获取当前登陆使用的parent
	 */
	public static Parent getParent(ParentsApp context){
		// On a cache miss the parent is looked up by the "parentId" preference (0 when unset); any
		// database error is swallowed and leaves parent null.
		if (parent == null) {
			try {
				DbManager dbUtils = DbUtils.getDb(context);
				SharedPreferences sharedPreferences = context.getSharedPreferences("sharedconfig", Activity.MODE_PRIVATE);
				final int id = sharedPreferences.getInt("parentId", 0);
				parent = dbUtils.findById(Parent.class, id);
			} catch (Exception e) {
				
			}
		}
		// With no parent, other screens are told to close via the "exit_parent_app" broadcast and
		// login is started, but null is still returned, so callers must handle it.
		if(parent == null){
			context.sendBroadcast(new Intent("exit_parent_app"));
			System.gc();
			LoginActivity_.intent(context).flags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK).start();
		}
		return parent;
	}
	/**
	 * 同步存取相关信息
	 * @param p
	 */
	public synchronized static void setParent(Parent p, ParentsApp context){
		// The cache is set first so the getParent call further down returns p at once instead of
		// reading the database.
		parent = p;
		DbManager defaultDao = DbUtils.getDb(context);
		DbManager baseDao = DbUtils.getDb(context);
		// Runs outside the try, so the IM self-entry is attempted even if the writes below fail.
		saveMeIM(context, baseDao, parent);
		try {
			// Both tables are cleared before saving, so the database holds only the current parent
			// and its students. With a null p these deletes still run, and a later step then
			// throws into the catch.
			defaultDao.delete(Parent.class);
			defaultDao.delete(Student.class);
			defaultDao.save(p);
			defaultDao.save(p.getStudents());
			SharedPreferences sharedPreferences = context.getSharedPreferences("sharedconfig", Activity.MODE_PRIVATE);
			sharedPreferences.edit().putInt("parentId", p.getID()).apply();
			List<Student> students = CommonUtils.getParent(context).getStudents();
			if (students != null) {
				int len = students.size();
				for (int i = 0; i < len; i++) {
					Student s = students.get(i);
					// A class ID of 0 is skipped; every other student yields an IM group whose key
					// is "C_" plus the class ID.
					if (s.getClassID() != 0) {
						ImGroup imGroup = new ImGroup(null, s.getClassName(), "C_" + s.getClassID());
						defaultDao.saveOrUpdate(imGroup);
					}
				}
			}
		} catch (Exception e) {
			LogUtils.e("save fail:" + e.getMessage());
		}
	}
	/**
	 * 获取版本号
	 */
	public static int getVer(Context context) {
		// Stays 0 if the package manager cannot find this app's own package.
		int curVer = 0;
		PackageManager manager = context.getPackageManager();
		try {
			PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
			curVer = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return curVer;
	}
	
	public static ProgressDialog getDialog(final Activity context, String url, String tag){
		final ProgressDialog dialog = new ProgressDialog(context);// 进度条，在下载的时候实时更新进度，提高用户友好度
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setIcon(R.mipmap.ic_launcher);// 设置提示的title的图标，默认是没有的，如果没有设置title的话只设置Icon是不会显示图标的
		dialog.setTitle(context.getString(R.string.updating));
		// Progress runs 0 to 100 to match the scaling in inProgress; the dialog cannot be
		// dismissed by the user.
		dialog.setMax(100);
		dialog.setMessage(context.getString(R.string.up_pro));
		OkHttpUtils
				.get()
				.url(url)
				.tag(tag)
				.build()
				.execute(new FileCallBack(Constants.temPath, "t.apk") {// 下载结束后在这个路径创建一个名为“t.apk”的文件

					@Override
					public void inProgress(float progress) {
						// The library reports a fraction from 0 to 1, e.g. 0.437 becomes 43.7 and
						// is truncated to 43.
						float a = 100 * progress;
						dialog.setProgress((int) a);
					}

					@Override
					public void onError(Request request, Exception e) {
						if (dialog.isShowing()) {
							dialog.dismiss();
						}
					}

					@Override
					public void onResponse(File file) {
						// On success the dialog is closed and the downloaded file is handed
						// straight to install.
						dialog.dismiss();
						install(context, file);
					}
				});
		// Shown only after the request is enqueued; the dialog is returned so the caller can
		// dismiss it.
		dialog.show();
		return dialog;
	}
	public static void install(Activity context, File f){
		String dirPath = f.getAbsolutePath();
		Intent i = new Intent();
		i.setAction(Intent.ACTION_VIEW);
		i.setDataAndType(Uri.parse("file://" + dirPath),
				"application/vnd.android.package-archive");
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
	}
	
	public static void startActivity(Activity context, String uid){
	}
	/**
	 * 判断当前是否是英文环境
	 */
	public static boolean isEng(){
		Locale locale = Locale.getDefault();  
        // The default locale's language name, shown in that locale, is lowercased and searched for
        // "en".
        String language = locale.getDisplayLanguage().toLowerCase(Locale.ENGLISH);
        return language.contains("en");
	}
	/**
	 * 如果是英文返回1
	 */
	public static String getLType(){
		// The string form of isEng, "1" or "0".
		if(isEng()){
			return "1";
		}else{
			return "0";
		}
	}
	/**
	 * 根据当前日期格式“yyyy-MM-dd”,计算出当前的星期
	 */
	public static String getWeek(Context context, String time){
		String xingqi="";
		try{
 	        Calendar calendar = Calendar.getInstance();
 	        String[] data = time.split("-");
 	        // Input must be "yyyy-MM-dd"; Calendar months count from 0, hence the -1. Too few
 	        // parts or non-numeric parts throw, and the unknown-day string is returned instead.
 	        calendar.set(Integer.parseInt(data[0]), Integer.parseInt(data[1]) - 1, Integer.parseInt(data[2]));  
            int week = calendar.get(Calendar.DAY_OF_WEEK);
            switch (week) {
			case Calendar.SUNDAY:
				xingqi = context.getString(R.string.sunday);
				break;
			case Calendar.MONDAY:
				xingqi = context.getString(R.string.monday);
				break;
			case Calendar.TUESDAY:
				xingqi = context.getString(R.string.tuesday);
				break;
			case Calendar.WEDNESDAY:
				xingqi = context.getString(R.string.wednesday);
				break;
			case Calendar.THURSDAY:
				xingqi = context.getString(R.string.thursday);
				break;
			case Calendar.FRIDAY:
				xingqi = context.getString(R.string.friday);
				break;
			case Calendar.SATURDAY:
				xingqi = context.getString(R.string.saturday);
				break;
			}
            return xingqi;
         }catch(Exception e){
        	 LogUtils.e(e.getMessage()+"        ");
        	 xingqi = context.getString(R.string.unkonw);
        	 return xingqi;
         }
	}
	
	public static int getByteLen(String str){
		// Counts UTF-16 chars of str, so a null str throws.
		return str.length();
	}
	
	/**
	* 过滤特殊字符
	* @throws PatternSyntaxException 
	*/ 
	public static String stringFilter(String str) throws PatternSyntaxException { 
		// Keeps only ASCII letters, digits and CJK ideographs from U+4E00 to U+9FA5; everything
		// else, spaces included, is removed, and trim runs on the result.
		String regEx="[^a-zA-Z0-9\u4E00-\u9FA5]"; 
		Pattern p = Pattern.compile(regEx); 
		Matcher m = p.matcher(str); 
		return m.replaceAll("").trim(); 
		} 

	/**  
	* 验证姓名的中文字符  
	* 
	* @return 字符是否匹配
	*/  
	public static boolean checkNameChese(String name) {  
	    // The + means the whole name must be one or more ASCII letters or CJK ideographs, so an
	    // empty name does not match.
	    String regex = "^[a-zA-Z\u4E00-\u9FA5]+$";
	    Pattern pattern = Pattern.compile(regex);  
	    Matcher match = pattern.matcher(name);  
	    return match.matches();  
	} 
	
	/**  
	* 验证姓名的中文字符  及大小写
	* 
	* @return 字符是否匹配
	*/  
	public static boolean strIsEnglish(String name) {  
	    // Uses the same pattern as checkNameChese: only ASCII letters and CJK ideographs, at least
	    // one character.
	    String regex = "^[a-zA-Z\u4E00-\u9FA5]+$";
	    Pattern pattern = Pattern.compile(regex);  
	    Matcher match = pattern.matcher(name);  
	    return match.matches();  
	} 
	
	/**
	 * Stores the logged-in parent as an IM friend with friend ID -1 and IM ID "P_" plus the parent
	 * ID; any save error is ignored.
	 */
	private static void saveMeIM(Context context, DbManager dbUtils, Parent parent){
		if (parent == null) {
			return;
		}
		ImFriend me = new ImFriend();
		me.setFriendID(-1);
		try {
			me.setImid("P_" + parent.getID());
			me.setPicSrc(parent.getImgSrc());
			me.setFriendName(parent.getFullName());
			dbUtils.saveOrUpdate(me);
		} catch (Exception e) {
		}
	}
	
	/**
	 * 获取下周一
	 */
	public static String getNextMonday(int week){
		Calendar cal = Calendar.getInstance();
		int dayWeek = cal.get(Calendar.DAY_OF_WEEK);// 获得当前日期是一个星期的第几天
		// DAY_OF_WEEK 1 is Sunday; stepping back a day treats Sunday as the end of the preceding
		// Monday-based week.
		if (1 == dayWeek) {
			cal.add(Calendar.DAY_OF_MONTH, -1);
		}
		cal.add(Calendar.DATE, week * 7);// 周数
		// After moving week * 7 days (0 for this week, negative for past weeks), the date is set
		// to Monday (value 2) within the calendar week it lands in.
		cal.set(Calendar.DAY_OF_WEEK, 2); // 这里我设置为周日是作为一周的开始,改成2就是周一
		String monday = new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime());
		return monday;
	}
	
	/**
	 * 显示当前周的周一 yyyy-MM-dd 格式
	 */public static String getCurrentMonday() {
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		Calendar c = Calendar.getInstance();
		// This maps Monday through Saturday to 1 through 6 and Sunday to 7, so subtracting
		// day_of_week - 1 days always lands on Monday, e.g. Wednesday: 4 - 1 = 3, so step back 2
		// days.
		int day_of_week = c.get(Calendar.DAY_OF_WEEK) - 1;
		if (day_of_week == 0)
			day_of_week = 7;
		c.add(Calendar.DATE, -day_of_week + 1);
		String str = df.format(c.getTime());
		String[] s = str.split("-");
		if (s[2].length() < 2) {
			str = s[0] + "-" + s[1] + "-0" + s[2];
		}
		return str;
	}
	/**
	 * 获得指定日期的前几天或后几天  返回日期格式：yyyy-MM-dd 
	 */
	public static String getNextDay(String date, int plus){ 
		Calendar calendar = Calendar.getInstance();
	     String[] data = date.split("-");
	      calendar.set(Integer.parseInt(data[0]), Integer.parseInt(data[1]) - 1, Integer.parseInt(data[2]));  
	     // The offset applied is plus + 1, not plus: with plus 1, day 30 of a 31-day month moves
	     // two days to the 1st of the next month.
	     calendar.add(Calendar.DATE,plus+1);//正数往后推,负数往前移动 
	     int month = calendar.get(Calendar.MONTH) + 1;
	     String strmon = "";
	     // Month and day are zero-padded by hand to keep the "yyyy-MM-dd" form.
	     if (month <= 9) {
	    	 strmon = "0" + month;
		}else {
			strmon = String.valueOf(month);
		}
	     int day = calendar.get(Calendar.DAY_OF_MONTH);
	     if (day <= 9) {
	    	 date = calendar.get(Calendar.YEAR) + "-" + strmon + "-" + "0"
	     			+ calendar.get(Calendar.DAY_OF_MONTH);
		}else {
			date = calendar.get(Calendar.YEAR) + "-" + strmon + "-"
		     			+ calendar.get(Calendar.DAY_OF_MONTH);
		}
	    return date; 
	}
	/**
	 * The row currently ticked in the picker opened by showSelBaby; rows compare against it in
	 * getView and it is reset on each open.
	 */
	static int middleValue = 0;
	/**
	 * 选择宝宝
	 */
	public static void showSelBaby(final Activity activity,final List<Student> students, final OnBabySel onBabySel, final int currSel){
		// currSel seeds the tick. Rows only change middleValue, so nothing is reported until the
		// dialog's button is pressed.
		middleValue = currSel;
		final List<Boolean> res = new ArrayList<>(students.size());
		for (int i = 0; i < students.size(); i++) {
			if (i == currSel) {
				res.add(i, true);
			}else {
				res.add(i, false);
			}
		}
		Context context = activity.getApplicationContext();
		final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.pop_lv, null);
		ListView lv = (ListView) layout.findViewById(R.id.lv);
		final BaseAdapter adapter = new BaseAdapter() {
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if(convertView == null){
					convertView = inflater.inflate(R.layout.pop_lv_item, parent, false);
				}
				TextView name = (TextView) convertView.findViewById(R.id.tv);
				name.setText(students.get(position).getTrueName());
				ImageView cb = (ImageView) convertView.findViewById(R.id.cb);
				// Only the row equal to middleValue gets the selected checkbox drawable; the
				// others get the plain one.
				if (position == middleValue) {
					cb.setImageResource(R.drawable.cb_sel);
				}else {
					cb.setImageResource(R.drawable.cb);
				}
				return convertView;
			}
			
			@Override
			public long getItemId(int position) {
				return position;
			}
			
			@Override
			public Object getItem(int position) {
				return students.get(position);
			}
			
			@Override
			public int getCount() {
				return students.size();
			}
		};
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				middleValue = position;
				// Redraws the list so the tick moves to the tapped row.
				adapter.notifyDataSetChanged();
			}
		});
		AlertView alertView = new AlertView(context.getString(R.string.sel_baby), null, null,
				new String[]{context.getString(R.string.cancel)}, new String[]{context.getString(R.string.confirm)},
				activity, AlertView.Style.Alert, new OnItemClickListener() {

			@Override
			public void onItemClick(Object o, int position) {
				LogUtils.e(""+position);
				// babySel fires only for button position 1, and only when the chosen index differs
				// from currSel, so confirming an unchanged choice does nothing.
				if (position == 1&&middleValue!=currSel) {
					onBabySel.babySel(middleValue);
				}
			}
		}).setCancelable(true);
		// The list layout is embedded inside the alert, between its title and its buttons.
		alertView.addExtView(layout);
		alertView.show();
	}
}
