/*
 * Holds the server endpoint URLs for the app, each built by appending a relative path to BASE_URL,
 * along with preference key strings, two interval values and a few public mutable static fields
 * used as app-wide shared state (DEBUG, APP_ID, currentTab, inputContent, loginImFast, gradeList).
 * All URL strings are concatenated once, during class initialization, so they keep whatever base
 * was in effect at that moment. The static fields are plain public fields with no synchronization.
 * gradeList starts as null until something assigns it. temPath is computed from the external
 * storage directory at class load.
 */
package com.welmevex.utils;

import android.os.Environment;

import com.welmevex.vo.ClassName;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

//常量类
public class Constants {

	/**
	 * Read once from the system property "welmevex.base.url", with the default used when the
	 * property is absent, and declared before every URL that concatenates it. Each path below has
	 * no leading slash, so the trailing slash here supplies the only separator. An override
	 * without a trailing slash would join host and path with no separator. Setting the property
	 * after this class has loaded changes none of the constants.
	 */
	public static final String BASE_URL = System.getProperty("welmevex.base.url", "https://api.school-app.example/");

	//登录入口
	public static final String LOGIN_URL = BASE_URL+"api/Parent/Login";

	//用户注册
	public static final String REGISTER_URL = BASE_URL + "api/Parent/Register";

	//学生注册
	public static final String STU_REGISTER_URL = BASE_URL + "api/Student/Register";

	//家长更新个人资料
	public static final String UPDATE_ME_URL = BASE_URL + "api/Parent/UpdateForApp";

	//修改家长密码
	public static final String MODIFY_PASSWORD_URL = BASE_URL + "api/Parent/UpdatePwd";

	//学生更新个人资料
	public static final String UPDATE_STU_URL = BASE_URL + "api/Student/Update";

	//忘记密码
	public static final String FORGET_PWD_URL = BASE_URL + "api/Parent/ReSetPwd";
	
	//获取系统通知信息
	public static final String SYS_NOFI_URL= BASE_URL + "api/UserMsg/GetAll";
	
	//情商课列表
	public static final String EDU_URL = BASE_URL + "api/StuEduDatum/GetStuEduDatum";
	
	//最新菜谱
	public static final String DISH_URL = BASE_URL + "api/Cookbook/GetlastWeek";
	
	//三周菜谱
	public static final String COOK_BOOK_URL = BASE_URL + "api/Cookbook/Get3Week";
	
	//学校通知
	public static final String SCH_NOTI_URL = BASE_URL + "api/SchNotice/GetTOP5";
	
	//电视直播
	public static final String GET_LIVE_URL = BASE_URL + "api/Vedio/GetClassConfig";
	
	//新广告
	public static final String AD_URL = BASE_URL + "api/AD/GetAD";
	
	//检查更新 
	public static final String UPDATE_URL = BASE_URL+"api/Config/GetAZUpdate";
	
	//检查是否绑定
	public static final String BIND_URL = BASE_URL+"api/Student/Binding";
	
	//获取学校的班级
	public static final String GET_SCHOOL_URL = BASE_URL+"api/Class/GetAllBySchool";
	
	//获取班级
	public static final String DETECT_URL = BASE_URL+"api/Class/GetAllClass";
	
	//删除关系
	public static final String DelRelation_URL = BASE_URL+"api/Parent/DelRelation";
	
	//更换设备
	public static final String CHANGE_URL = BASE_URL+"api/Device/Change";

	//获取所有学生
	public static final String ALL_STU_URL = BASE_URL+"api/Parent/GetAllStu";

	//删除个人相册
	public static final String DEL_PHOTO_URL = BASE_URL + "api/UserImg/DelStuImg";

	//获取学生相册
	public static final String GET_PHOTO_URL = BASE_URL + "api/UserImg/GetAllStuImg";

	//设备挂失
	public static final String LOSE_URL = BASE_URL+"api/Device/Lose";
	
	//跟踪上次位置
	public static final String GET_GPS_URL = BASE_URL+"api/GPS/GetGPS";
	
	//添加安全区域
	public static final String UPLOAD_AREA_URL = BASE_URL + "api/GPS/AddSafeArea";
	
	//获取安全区域
	public static final String SAFE_AREA_URL = BASE_URL + "api/GPS/GetSafeArea";
	
	//获取历史轨迹
	public static final String HISTORY_URL = BASE_URL + "api/GPS/GetGPSInfoList";
	
	//启用设备
	public static final String ENABLE_URL = BASE_URL + "api/Device/Enable";
	
	//获取设备位置
	public static final String CIRCLE_URL = BASE_URL + "api/GPS/OpenWL";
	
	/**
	 * Built the same way as the others, under the Parent controller path; it is a separate
	 * endpoint from EXAMINE_URL and DOEXAMINE_URL further down.
	 */
	public static final String REQUEST_URL = BASE_URL+"api/Parent/GetApplyList";
	
	//获取支豆
	public static final String GET_ZHI_DOU_URL = BASE_URL + "api/ZhiDou/GetZhiDou";
	
	//发红花
	public static final String GET_RED_FLOWER_URL = BASE_URL + "api/ZhiDou/GetHongHua";
	
	//获取家长审批
	public static final String EXAMINE_URL = BASE_URL + "api/Parent/GetApproval";
	
	//处理家长审批
	public static final String DOEXAMINE_URL = BASE_URL + "api/Parent/DoApproval";
	
	//新增请假
	public static final String VACATION_URL = BASE_URL + "api/Vacation/AddOne";

	//获取vip
	public static final String GET_VIP_URL = BASE_URL + "api/VipPrice/GetBySchoolId";
	
	//获取vip天数
		public static final String GET_VIP_DAY_URL = BASE_URL + "api/Student/GetVipDay";
	
	//请假查询
	public static final String VACATION_LIST_URL = BASE_URL + "api/Vacation/GetAll";
	
	//删除请假
	public static final String DELETE_VACATION_URL = BASE_URL + "api/Vacation/DeleteOne";
	
	//删除好友
	public static final String DEL_FRIEND_URL = BASE_URL + "api/RongIM/DeleteFriend";
	
	//获取好友
	public static final String FRIEND_URL = BASE_URL + "api/RongIM/GetFriendList";
	
	//查询好友
	public static final String QUERY_URL = BASE_URL + "api/RongIM/QueryFriend";
	
	//好友请求
	public static final String ADD_FRIEND_URL = BASE_URL + "api/RongIM/AddFriend";
	
	//好友请求审核
	public static final String HANDLE_REQ_URL = BASE_URL + "api/RongIM/HandleFriendApply";
	
	//获取所有好友请求
	public static final String FRIEND_REQ_URL = BASE_URL + "api/RongIM/GetAllHandleApply";
	
	//获取我申请的
	public static final String FRIEND_ME_URL = BASE_URL + "api/RongIM/GetAllApply";
	
	//班级通讯录
	public static final String CLASS_MEM_URL = BASE_URL + "api/RongIM/GetClassMailList";
	
	//获取好友详情
	public static final String GET_FRIEND_INFO_URL = BASE_URL + "api/RongIM/GetFriendById";

	//获取IM通讯详情
	public static final String GET_IM_INFO_URL = BASE_URL + "api/RongIM/GetFriendPic";
	
	//获取IM TOKEN值
	public static final String GET_IM_TOKEN_URL = BASE_URL + "api/Parent/GetIMToken";

	//安全模式
	public static final String SHUT_HAND_URL = BASE_URL + "api/Student/Shutdown";
	
	//添加反馈
	public static final String FEEDBACK_URL = BASE_URL + "api/Feedback/AddOne";

	//获取支付宝统一下单订单串
	public static final String GET_ORDER_URL = BASE_URL + "api/Pay/GetSign";

	//获取微信统一下单订单串
	public static final String GET_WX_ORDER = BASE_URL + "api/Pay/WxOrder";

	//读取支付历史
	public static final String PAY_HISTORY_URL = BASE_URL + "api/Pay/GetAllByUid";
	
	//添加朋友圈
		public static final String SHARE_URL = BASE_URL +"API/FriendShare/Add";
		//添加半公开的朋友圈不带图片
	public static final String SHARE_URL_ = BASE_URL +"api/FriendShare/AddTxt";
	
	//取得亲子圈
	public static final String GET_QIN_ZI_URL = BASE_URL +"api/FriendShare/GetClassShare";

	//取得未绑定班级的朋友圈
	public static final String GET_FRIEND_SHARE_URL = BASE_URL +"api/FriendShare/GetFriendShare";
	
	//个人资讯
	public static final String GET_SELF_SHARE_URL = BASE_URL +"api/FriendShare/Get";
	
	/**
	 * Adds a like to a share; DEL_PRAISE_URL undoes it. Some constants in this group and below use
	 * an upper-case "API/" prefix where most use "api/". The strings are used exactly as written,
	 * with no case normalization here.
	 */
	public static final String ADD_PRAISE_URL  = BASE_URL + "api/FriendShare/AddPraise";
	//取消朋友圈点赞
	public static final String DEL_PRAISE_URL  = BASE_URL + "api/FriendShare/DelPraise";
	//评论朋友圈
	public static final String ADD_COMMENT_URL  = BASE_URL + "api/FriendShare/AddComment";
	
  //删除评论
  	public static final String DEL_COMMENT_URL  = BASE_URL + "api/FriendShare/DelComment";
  //删除朋友圈
  	public static final String DEL_FRIEND_SHARE_URL  = BASE_URL + "api/FriendShare/DelOne";

  	//上传学生相册
  	public static final String UPLOAD_URL  = BASE_URL + "API/UserImg/AddStuImg";
  	
  	//上传家长头像
  	public static final String UPDATE_PIC_URL  = BASE_URL + "API/Parent/AddParentPic";
  	//学生头像
  	public static final String UPDATE_STU_PIC_URL  = BASE_URL + "API/Parent/AddStuPic";
  
  //获取学生信息
  	public static final String GET_BABY_INFO_URL  = BASE_URL + "api/DeviceCmd/GetSHLastestInfo";
  	
  	//获取学生签到(按月)
  	public static final String GET_SIGN_URL  = BASE_URL + "api/Signin/GetAllByMonth";
  //获取学生签到(按天)
  	public static final String GET_SIGN_INFO_URL  = BASE_URL + "api/Signin/GetAllByDay";

  //SOS求救
  	public static final String CHECK_SOS_URL  = BASE_URL + "api/GPS/GetSOS";
  	/**
  	 * Closing an SOS goes through the DeviceCmd controller, while CHECK_SOS_URL above reads SOS
  	 * state through the GPS controller.
  	 */
  	public static final String CLOSE_SOS_URL  = BASE_URL + "api/DeviceCmd/CloseSOS";
  	/**
  	 * Also a DeviceCmd path, like CLOSE_SOS_URL and GET_BABY_INFO_URL.
  	 */
  	public static final String REQ_GPS_URL  = BASE_URL + "api/DeviceCmd/GPS3Min";
  	//获取所有课程
  	public static final String GET_COURSE_URL  = BASE_URL + "api/CourseList/GetAll";
  	
  	//获取点播课程
  	public static final String GET_MEDIA_URL = BASE_URL + "api/Video/GetAll";

  	
	// 默认不开启Debug模式
	public static boolean DEBUG = false;

	// 缓存文件夹路径
	public static final String temPath = Environment.getExternalStorageDirectory() + "/welmevexTmp";

	// 保存用户名、密码、自动登录、是否记住密码、splash类型
	public static final String USERNAME = "username";
	/**
	 * These strings are storage keys rather than values. Renaming one means anything already saved
	 * under the old string will no longer be found.
	 */
	public static final String PASSWORD = "password";
	public static final String IS_AUTO_LOGIN = "isautologin";
	public static final String IS_REM_PWD = "isrempwd";
	/**
	 * Stored alongside the other key names; like them, it must stay identical wherever it is
	 * written and read.
	 */
	public static final String SHARED_CONFIG = "sharedconfig";
	public static final String SPLASH_TYPE = "splashtype";
	
	// 闹钟间隔时间,家长端
		public static final int PARENT_INTERVAL = 30000;
		//学生端
		public static final int STUDENT_INTERVAL = 15000;
		
	// 退出应用
	public static final String EXIT_APP_ACTION = "exit_parent_app";
	
	//获取微信ID
	public static String APP_ID = "WECHAT_APP_ID";

	//	整体页面跳转用的
	public static int currentTab = 0;

	// 输入内容
	public static Map<Long, String> inputContent = new HashMap<Long,String>();



	// 快速登录IM,默认false
	public static boolean loginImFast = false;
	// 年级列表
	public static List<ClassName.Grade> gradeList;



}
