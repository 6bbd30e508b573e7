/*
 * Handles JPush broadcasts and system boot and shutdown for the parents app, turning push payloads
 * into EventBus events, unread counters and screen launches. Each push handler parses the JSON
 * string stored under EXTRA_EXTRA and branches on its integer "key". When a notification arrives,
 * the matching pref counter goes up and a BadgeEvent is posted with 1 as its first argument. When
 * a notification is opened, that counter is reset to 0, a BadgeEvent is posted with 0, and the
 * detail screen is started after startMainActivity has made sure the app's main screen is running.
 * The pref and app fields are read by the notification handlers, so they must be assigned before
 * dispatch.
 */
package com.welmevex.receiver;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import cn.jpush.android.api.JPushInterface;

import com.welmevex.app.ParentsApp;
import com.welmevex.event.BadgeEvent;
import com.welmevex.event.ChangeBabyEvent;
import com.welmevex.event.NotiEvent_;
import com.welmevex.parents.ExamineActivity_;
import com.welmevex.parents.HandinfoActivity_;
import com.welmevex.parents.HandleActivity_;
import com.welmevex.parents.LeaveListActivity_;
import com.welmevex.parents.LoginActivity_;
import com.welmevex.parents.MainActivity_;
import com.welmevex.parents.NotifyActivity_;
import com.welmevex.parents.SignActivity_;
import com.welmevex.parents.TrackActivity_;
import com.welmevex.utils.CommonUtils;
import com.welmevex.utils.Constants;
import com.welmevex.utils.LogUtils;
import com.welmevex.vo.HandInfo;
import com.welmevex.vo.HandStatus;
import com.welmevex.vo.Parent;
import com.welmevex.vo.Student;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.Request;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.androidannotations.annotations.App;
import org.androidannotations.annotations.EReceiver;
import org.androidannotations.annotations.ReceiverAction;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.androidannotations.api.support.content.AbstractBroadcastReceiver;
import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;
import org.xutils.DbManager;
import org.xutils.DbUtils;
import org.xutils.ex.DbException;

@EReceiver
public class ParentReceiver extends AbstractBroadcastReceiver {

    /**
     * Per-category unread counters. receiveNoti increments them and openNoti resets them to 0.
     * ParentReceiver_.init_ assigns this field before every dispatch.
     */
    @Pref
    NotiEvent_ pref;

    /**
     * Application instance. It serves as the Context for starting activities and sending the
     * "exit_parent_app" broadcast, and it is passed to CommonUtils and DbUtils.
     */
    @App
    ParentsApp app;

    /**
     * Handles custom JPush messages rather than notifications. Key 13 becomes a HandInfo posted on
     * the default EventBus tag, key 18 becomes a HandStatus posted under the tag "hand_status",
     * and every other key is ignored.
     */
    @ReceiverAction(actions = JPushInterface.ACTION_MESSAGE_RECEIVED)
    void receiveMsg(Intent intent) {
        Bundle bundle = intent.getExtras();
        String extras = bundle.getString(JPushInterface.EXTRA_EXTRA);
        // Any exception is swallowed without logging, including non-JSON extras and missing
        // fields. Every field for a case is read before the post, so a missing field means nothing
        // is posted.
        try {
            JSONObject jsonobj = new JSONObject(extras);
            int value = jsonobj.getInt("key");
            LogUtils.e("收到的value值为：" + value);
            if (value == 13) {
                HandInfo handInfo = new HandInfo();
                handInfo.setWear(jsonobj.getInt("IsWear"));
                // Online is set to 1 unconditionally rather than read from the payload. The other
                // fields come from IsWear, TiWen, Batter and CreateTime.
                handInfo.setOnline(1);
                handInfo.setTemp(jsonobj.getString("TiWen"));
                handInfo.setElect(jsonobj.getInt("Batter"));
                handInfo.setTime(jsonobj.getString("CreateTime"));
                LogUtils.e(handInfo.toString());
                EventBus.getDefault().post(handInfo);
            } else if (value == 18) {
                int stuid = jsonobj.getInt("stuid");
                int isOnline = jsonobj.getInt("IsOnLine");
                HandStatus handStatus = new HandStatus(stuid, isOnline);
                EventBus.getDefault().post(handStatus, "hand_status");
            }
        } catch (Exception e) {
        }
    }

    /**
     * On device shutdown, removes every entry in the "act" preferences file. commit writes
     * synchronously, so the clear has finished before the handler returns.
     */
    @ReceiverAction(actions = Intent.ACTION_SHUTDOWN)
    void receiveShut(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("act", Context.MODE_PRIVATE);
        sharedPreferences.edit().clear().commit();
    }

    /**
     * Handles notifications as they arrive, before the user taps them. Most keys bump a counter
     * and post a BadgeEvent carrying the notification ID. Keys 16 and 15 remember the latest
     * notification per student so an older one can be cancelled. Key 17 either trims the child
     * list or ends the session.
     */
    @ReceiverAction(actions = JPushInterface.ACTION_NOTIFICATION_RECEIVED)
    void receiveNoti(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        String extras = bundle.getString(JPushInterface.EXTRA_EXTRA);
        try {
            JSONObject jsonobj = new JSONObject(extras);
            int value = jsonobj.getInt("key");
            switch (value) {
                case 7://有人申请加好友,更新角标未处理通知数
                    // Read-modify-write of a stored counter; for example, a friendEvent value of 2
                    // becomes 3.
                    pref.friendEvent().put(pref.friendEvent().get() + 1);
                    BadgeEvent badgeEvent7 = new BadgeEvent(1, BadgeEvent.EVENT_FRIEND, bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID));
                    // selPos marks the sub-list: 0 here for incoming requests and 1 in key 8 for
                    // results. openNoti opens HandleActivity with the same value as its pos extra.
                    badgeEvent7.selPos = 0;
                    EventBus.getDefault().post(badgeEvent7);
                    break;
                case 8://申请加好的处理结果
                    pref.applyEvent().put(pref.applyEvent().get() + 1);
                    BadgeEvent badgeEvent8 = new BadgeEvent(1, BadgeEvent.EVENT_FRIEND, bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID));
                    badgeEvent8.selPos = 1;
                    EventBus.getDefault().post(badgeEvent8);
                    break;
                case 2://老师发出请假通知
                    pref.leaveEvent().put(pref.leaveEvent().get() + 1);
                    EventBus.getDefault().post(new BadgeEvent(1, BadgeEvent.EVENT_LEAVE, bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID)));
                    break;
                case 14://学校推送通知
                case 10://通知联系人
                    // Keys 14 and 10 share the notiEvent counter, so opening either one in
                    // openNoti resets it for both.
                    pref.notiEvent().put(pref.notiEvent().get() + 1);
                    EventBus.getDefault().post(new BadgeEvent(1, BadgeEvent.EVENT_NOTI, bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID)));
                    break;
                case 6://签到
                case 12://主动签到
                    pref.signEvent().put(pref.signEvent().get() + 1);
                    BadgeEvent signEvent = new BadgeEvent(1, BadgeEvent.EVENT_LATE, bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID));
                    // For sign-in keys, selPos carries the student ID instead of a tab index.
                    signEvent.selPos = jsonobj.getInt("stuid");
                    EventBus.getDefault().post(signEvent);
                    break;
                case 5://发送足迹
                    // Key 5 posts a badge but keeps no stored counter.
                    BadgeEvent trackEvent = new BadgeEvent(1, BadgeEvent.EVENT_BABY, bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID));
                    trackEvent.selPos = jsonobj.getInt("stuid");
                    EventBus.getDefault().post(trackEvent);
                    break;
                case 3://老师发出考试通知
                    pref.exEvent().put(pref.exEvent().get() + 1);
                    BadgeEvent exEvent = new BadgeEvent(1, BadgeEvent.EVENT_SHENHE, bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID));
                    exEvent.selPos = 0;
                    EventBus.getDefault().post(exEvent);
                    break;
                case 4://老师发出考试通知处理结果
                    pref.myExEvent().put(pref.myExEvent().get() + 1);
                    BadgeEvent myEvent = new BadgeEvent(1, BadgeEvent.EVENT_SHENHE, bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID));
                    myEvent.selPos = 1;
                    EventBus.getDefault().post(myEvent);
                    // After posting the result badge, the child list is reloaded from the server
                    // through requestChild. The reload runs asynchronously, and a null stored
                    // parent makes it a no-op.
                    Parent parent = CommonUtils.getParent(app);
                    requestChild(parent);
                    break;
                case 16://sos报警
                    // The "sosid" file holds a single "studentId_notificationId" string for the
                    // most recent SOS. If a new alert is for the same student, the older
                    // notification is cancelled. For example, with "42_1007" stored, a new alert
                    // for student 42 with ID 1010 cancels 1007 and stores "42_1010". An alert for
                    // student 7 with ID 1011 cancels nothing and stores "7_1011".
                    int stuId = jsonobj.getInt("stuid");
                    int sosid = bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID);
                    SharedPreferences sp = context.getSharedPreferences("sosid", Context.MODE_PRIVATE);
                    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    if (sp.contains("stu_sos_id")) {
                        String ids = sp.getString("stu_sos_id", "");
                        if (!TextUtils.isEmpty(ids)) {
                            String[] strIds = ids.split("_");
                            int stuid = Integer.parseInt(strIds[0]);
                            if (stuId == stuid) {
                                int id = Integer.parseInt(strIds[1]);
                                manager.cancel(id);
                            }
                        }
                    }
                    // The entry is overwritten whether or not a cancel happened, so only the
                    // latest student's alert can be cancelled next time.
                    SharedPreferences.Editor editor = sp.edit();
                    String strids = stuId + "_" + sosid;
                    editor.putString("stu_sos_id", strids);
                    editor.apply();
                    break;
                case 17://删除家长 将家长踢下线
                    // With more than one child, only the named child is removed and the session
                    // continues. With one child, an empty list or no list, the user is logged out.
                    int stuid = jsonobj.getInt("stuid");
                    Parent p = CommonUtils.getParent(app);
                    List<Student> studentList = p.getStudents();
                    if (studentList != null && studentList.size() > 1) {
                        // The database row is deleted first. If that fails, the user is sent to
                        // login and the in-memory list is left untouched.
                        DbManager dbManager = DbUtils.getDb(app);
                        try {
                            dbManager.deleteById(Student.class, stuid);
                        } catch (DbException e) {
                            app.sendBroadcast(new Intent("exit_parent_app"));
                            // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started
                            // from the application context rather than from an Activity.
                            LoginActivity_.intent(app).flags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK).start();
                            return;
                        }
                        // cid records the removed child's class so that class's group chat can be
                        // dropped below. It stays 0 if no student has the ID.
                        int cid = 0;
                        for (Student st :
                                studentList) {
                            if (st.getID() == stuid) {
                                cid = st.getClassID();
                                // break follows the remove immediately, so the for-each iterator
                                // is never advanced over the modified list.
                                studentList.remove(st);
                                break;
                            }
                        }
                        // Push tags are rebuilt from the remaining children's schools as "S_" plus
                        // the school ID. The set collapses duplicates, so two children at school 3
                        // yield only "S_3".
                        Set<String> tags = new HashSet<>();
                        if (studentList.size() == 0) {
                            JPushInterface.setTags(app, tags, null);
                            dbManager.delete(Student.class);
                            app.sendBroadcast(new Intent("exit_parent_app"));
                            LoginActivity_.intent(app).flags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK).start();
                            return;
                        }
                        for (Student student : studentList) {
                            tags.add("S_" + student.getSchoolID());
                        }
                        JPushInterface.setTags(app, tags, null);
                        // The group conversation "C_" plus cid is removed only if no remaining
                        // child is in that class. For example, with children in classes 5, 5 and
                        // 9, removing the class-9 child deletes "C_9", while removing a class-5
                        // child keeps "C_5".
                        boolean isDel = true;
                        for (Student student : studentList) {
                            if (student.getClassID() == cid) {
                                isDel = false;
                                break;
                            }
                        }
                        if (isDel) {
                            RongIMClient rongIMClient = RongIM.getInstance().getRongIMClient();
                            rongIMClient.removeConversation(Conversation.ConversationType.GROUP, "C_" + cid);//删除融云班级聊天
                        }
                        // The shortened list is stored on the Parent and the selected child resets
                        // to index 0. ChangeBabyEvent and the "updateClass" tag then notify
                        // listeners.
                        p.setStudents(studentList);
                        app.setStuPos(0);
                        EventBus.getDefault().post(new ChangeBabyEvent());
                        EventBus.getDefault().post(0, "updateClass");
                    } else {
                        // The session ends through the exit broadcast followed by the login
                        // screen.
                        app.sendBroadcast(new Intent("exit_parent_app"));
                        LoginActivity_.intent(app).flags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK).start();
                    }
                    break;
                case 15://推送非sos信息 处理sos标识
                    // Uses the same single-entry scheme as key 16, but in the "handinfo" file and
                    // key. Within this receiver, SOS and non-SOS notifications are therefore
                    // tracked separately and cannot cancel each other.
                    int stu_id = jsonobj.getInt("stuid");
                    int id = bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID);
                    SharedPreferences spSOS = context.getSharedPreferences("handinfo", Context.MODE_PRIVATE);
                    NotificationManager manager15 = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    if (spSOS.contains("handinfo")) {
                        String ids = spSOS.getString("handinfo", "");
                        if (!TextUtils.isEmpty(ids)) {
                            String[] strIds = ids.split("_");
                            int stuid15 = Integer.parseInt(strIds[0]);
                            if (stu_id == stuid15) {
                                int sosid3 = Integer.parseInt(strIds[1]);
                                manager15.cancel(sosid3);
                            }
                        }
                    }
                    SharedPreferences.Editor editor15 = spSOS.edit();
                    String strids15 = stu_id + "_" + id;
                    editor15.putString("handinfo", strids15);
                    editor15.apply();
                    break;
                // Key 13 is counted by neither handler; only openNoti acts on it, by opening the
                // main screen.
                case 13://手环状态提醒
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            LogUtils.e("extra=" + extras + " , 舍弃");
        }
    }

    /**
     * Handles taps on notifications. The user counts as signed in when a Parent is stored or the
     * "isrempwd" flag in "sharedconfig" is true. Signed-in users get the main screen if needed,
     * then the detail screen, with the category counter reset. Everyone else gets the login
     * screen.
     */
    @ReceiverAction(actions = JPushInterface.ACTION_NOTIFICATION_OPENED)
    void openNoti(Intent intent, Context context) {
        SharedPreferences sp = context.getApplicationContext().getSharedPreferences("sharedconfig", Context.MODE_PRIVATE);
        Parent parent = CommonUtils.getParent(app);
        boolean user = false;
        if (parent != null) {
            user = true;
        }
        boolean rempwd = sp.getBoolean("isrempwd", false);
        Bundle bundle = intent.getExtras();
        String extras = bundle.getString(JPushInterface.EXTRA_EXTRA);
        try {
            JSONObject jsonobj = new JSONObject(extras);
            int value = jsonobj.getInt("key");
            switch (value) {
                case 17://删除家长 将家长踢下线
                    // Follows the same child-count rule as receiveNoti's key 17 branch: more than
                    // one child keeps the app usable, and otherwise the session ends.
                    List<Student> students = parent != null ? parent.getStudents() : null;
                    if (students != null && students.size() > 1) {
                        if (rempwd || user) {
                            MainActivity_.intent(context).flags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK).start();
                        } else {
                            LoginActivity_.intent(context).flags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK).start();
                        }
                    } else {
                        app.sendBroadcast(new Intent("exit_parent_app"));
                        LoginActivity_.intent(app).flags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK).start();
                    }
                    break;
                case 2://老师发出请假通知
                    // startMainActivity runs before the detail screen, so a main screen is
                    // launched first when the app has no task running.
                    if (rempwd || user) {
                        startMainActivity(context);
                        pref.leaveEvent().put(0);
                        LeaveListActivity_.intent(context).flags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK).start();
                        EventBus.getDefault().post(new BadgeEvent(0, BadgeEvent.EVENT_LEAVE, bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID)));
                    } else {
                        LoginActivity_.intent(context).flags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK).start();
                    }
                    break;
                case 7://有人申请加好友
                    if (rempwd || user) {
                        startMainActivity(context);
                        pref.friendEvent().put(0);
                        // The pos extra matches the selPos that receiveNoti set for this key: 0
                        // for requests and 1 for results.
                        HandleActivity_.intent(context).flags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK).extra("pos", 0).start();
                        BadgeEvent badgeEvent7 = new BadgeEvent(0, BadgeEvent.EVENT_FRIEND, bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID));
                        badgeEvent7.selPos = 0;
                        EventBus.getDefault().post(badgeEvent7);
                    } else {
                        LoginActivity_.intent(context).flags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK).start();
                    }
                    break;
                case 8://申请加好的处理结果
                    if (rempwd || user) {
                        startMainActivity(context);
                        pref.applyEvent().put(0);
                        HandleActivity_.intent(context).flags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK).extra("pos", 1).start();
                        BadgeEvent badgeEvent8 = new BadgeEvent(0, BadgeEvent.EVENT_FRIEND, bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID));
                        badgeEvent8.selPos = 1;
                        EventBus.getDefault().post(badgeEvent8);
                    } else {
                        LoginActivity_.intent(context).flags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK).start();
                    }
                    break;
                case 14://学校消息通知
                    if (rempwd || user) {
                        startMainActivity(context);
                        pref.notiEvent().put(0);
                        // Keys 14 and 10 share a counter but open NotifyActivity at different
                        // positions: 1 here and 0 for key 10.
                        NotifyActivity_.intent(context).flags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK).extra("pos", 1).start();
                        EventBus.getDefault().post(new BadgeEvent(0, BadgeEvent.EVENT_NOTI, bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID)));
                    } else {
                        LoginActivity_.intent(context).flags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK).start();
                    }
                    break;
                case 10://通知联系人
                    if (rempwd || user) {
                        startMainActivity(context);
                        pref.notiEvent().put(0);
                        NotifyActivity_.intent(context).flags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK).extra("pos", 0).start();
                        EventBus.getDefault().post(new BadgeEvent(0, BadgeEvent.EVENT_NOTI, bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID)));
                    } else {
                        LoginActivity_.intent(context).flags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK).start();
                    }
                    break;
                case 5://足迹
                    if (rempwd || user) {
                        startMainActivity(context);
                        // stuid is read after startMainActivity. If it is missing, the
                        // JSONException skips the track screen, but the main screen may already
                        // have been started.
                        int stuid = jsonobj.getInt("stuid");
                        TrackActivity_.intent(context).flags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK).extra("stuid", stuid).start();
                        BadgeEvent badgeEvent5 = new BadgeEvent(0, BadgeEvent.EVENT_BABY, bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID));
                        EventBus.getDefault().post(badgeEvent5);
                    } else {
                        LoginActivity_.intent(context).flags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK).start();
                    }
                    break;
                case 6://签到
                case 12://主动签到
                    if (rempwd || user) {
                        startMainActivity(context);
                        pref.signEvent().put(0);
                        SignActivity_.intent(context).flags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK).extra("stuid", jsonobj.getInt("stuid")).start();
                        BadgeEvent badgeEvent6 = new BadgeEvent(0, BadgeEvent.EVENT_LATE, bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID));
                        EventBus.getDefault().post(badgeEvent6);
                    } else {
                        LoginActivity_.intent(context).flags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK).start();
                    }
                    break;
                case 3://考试通知
                    if (rempwd || user) {
                        startMainActivity(context);
                        pref.exEvent().put(0);
                        ExamineActivity_.intent(context).flags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK).extra("type", 0).start();
                        BadgeEvent exEvent = new BadgeEvent(0, BadgeEvent.EVENT_SHENHE, bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID));
                        exEvent.selPos = 0;
                        EventBus.getDefault().post(exEvent);
                    } else {
                        LoginActivity_.intent(context).flags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK).start();
                    }
                    break;
                case 4://考试通知结果
                    if (rempwd || user) {
                        startMainActivity(context);
                        pref.myExEvent().put(0);
                        ExamineActivity_.intent(context).flags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK).extra("type", 1).start();
                        BadgeEvent myEvent = new BadgeEvent(0, BadgeEvent.EVENT_SHENHE, bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID));
                        myEvent.selPos = 1;
                        EventBus.getDefault().post(myEvent);
                    } else {
                        LoginActivity_.intent(context).flags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK).start();
                    }
                    break;
                case 16://sos报警
                    // Unlike every other key here, SOS checks neither sign-in state nor a stored
                    // Parent. It opens the track screen for the student with alert set to true.
                    startMainActivity(context);
                    TrackActivity_.intent(context).flags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK)
                            .extra("stuid", jsonobj.getInt("stuid")).extra("alert", true).start();
                    break;
                case 15://非sos信息统一入口
                    // Key 15 does nothing without a stored Parent. Otherwise it finds the
                    // student's index among the children read from the database and passes it as
                    // pos. For example, children with IDs 11, 22 and 33 and stuid 22 give pos 1,
                    // while an unknown ID or an empty list gives 0.
                    int stuid = jsonobj.getInt("stuid");
                    if (parent != null) {
                        DbManager dbManager = DbUtils.getDb(app);
                        List<Student> list = parent.getChildren(dbManager);
                        int pos = 0;
                        if (list != null && list.size() != 0) {
                            int len = list.size();
                            for (int i = 0; i < len; i++) {
                                Student student = list.get(i);
                                if (student.getID() == stuid) {
                                    pos = i;
                                    break;
                                }
                            }
                        }
                        startMainActivity(context);
                        HandinfoActivity_.intent(context).flags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK).extra("pos", pos).start();
                    }
                    break;
                case 13://手环提醒 进入首页
                    if (rempwd || user) {
                        // Key 13 goes straight to MainActivity with the student ID and skips
                        // startMainActivity's running check.
                        MainActivity_.intent(context).flags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK)
                                .extra("stuid", jsonobj.getInt("stuid")).start();
                    } else {
                        LoginActivity_.intent(context).flags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK).start();
                    }
                    break;
                default:
                    break;
            }
        } catch (JSONException e) {
            LogUtils.e("extra=" + extras + " , 舍弃");
        }
    }

    /**
     * After boot, sets JPush debug mode from Constants.DEBUG and initializes JPush with the boot
     * context.
     */
    @ReceiverAction(actions = Intent.ACTION_BOOT_COMPLETED)
    void receiveStart(Context context) {
        JPushInterface.setDebugMode(Constants.DEBUG);
        JPushInterface.init(context);
    }

    /**
     * Reloads the parent's children from ALL_STU_URL, sending the parent ID and token as query
     * parameters. It does nothing for a null parent. The request is asynchronous, so the calling
     * handler returns before either callback runs.
     */
    void requestChild(final Parent parent) {
        if (parent != null) {
            String url = Constants.ALL_STU_URL;
            OkHttpUtils.get()
                    .url(url)
                    .addParams("ParentId", String.valueOf(parent.getID()))
                    .addParams("Token", parent.getToken())
                    .build()
                    .execute(new StringCallback() {
                        @Override
                        public void onError(Request request, Exception e) {
                            // A network failure ends the session the same way an error reply does.
                            app.sendBroadcast(new Intent("exit_parent_app"));
                            LoginActivity_.intent(app).flags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK).start();
                        }

                        @Override
                        public void onResponse(String response) {
                            LogUtils.e(response);
                            // A body containing "ReCode" is treated as an error reply rather than
                            // a student list, and it logs the user out.
                            if (response.contains("ReCode")) {
                                app.sendBroadcast(new Intent("exit_parent_app"));
                                LoginActivity_.intent(app).flags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK).start();
                            } else {
                                Gson gson = new Gson();
                                // A JSON array is parsed into Students. "updateClass" is posted,
                                // and then the list is set on the parent and saved with
                                // CommonUtils.setParent.
                                List<Student> stuList = gson.fromJson(response, new TypeToken<List<Student>>() {
                                }.getType());
                                EventBus.getDefault().post(0, "updateClass");
                                parent.setStudents(stuList);
                                CommonUtils.setParent(parent, app);
                            }
                        }
                    });
        }
    }

    /**
     * Starts MainActivity only when checkActivity finds no task belonging to this app.
     */
    void startMainActivity(Context context) {
        if (!checkActivity(context)) {
            MainActivity_.intent(app).flags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK).start();
        }
    }

    boolean checkActivity(Context context) {
        boolean b = false;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Checks up to 100 tasks. A task counts only when both its top and base activities belong
        // to this package, so a task based in this app but topped by another app's screen does not
        // count.
        List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(100);//获取运行的列表
        for (ActivityManager.RunningTaskInfo rti : list) {   //循环找到属于自己的包名
            if (rti.topActivity.getPackageName().equals(context.getPackageName()) && rti.baseActivity.getPackageName().equals(context.getPackageName())) {
                b = true;
                break;
            }
        }
        return b;
    }

}
