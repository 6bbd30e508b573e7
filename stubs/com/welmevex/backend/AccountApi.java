// Stand-in for the app maker's backend server (not available here): parents, children, guardians,
// schools and classes, cards and the bracelet's state and position (api/Parent, Student, Class,
// Device, DeviceCmd, GPS) and the schools' web pages.
package com.welmevex.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Answers backend requests by path, working directly on the records held in the shared Data object
 * d. A "schools/<id>" path returns an HTML page for that school. Login, registration, password
 * reset, child registration, card lookup by code and the SOS read work without a token. Any other
 * parent/, student/, class/, device/, devicecmd/ or gps/ path first needs auth to find the parent,
 * and answers RELOGIN when it finds none. A path matched by neither switch gives null. Most
 * changes to a child, card, position or guardian request first check through d.guards or the
 * primary guardian flag that the parent is linked to that child. Login stores a new 32-character
 * key in d.tokens, mapped to the parent's ID. A new parent, child or guardian gets an ID one
 * higher than the largest existing one. Passwords are stored in lower case and compared without
 * regard to case.
 */
class AccountApi extends Api {

    AccountApi(Data d, String base) {
        super(d, base);
    }

    @Override
    Reply handle(String path, Req q) {
        if (path.startsWith("schools/")) {
            return schoolPage(path.substring(8));
        }
        switch (path) {
            case "parent/login":
                return login(q);
            case "parent/register":
                return register(q);
            case "parent/resetpwd":
                return resetPwd(q);
            case "student/register":
                return registerChild(q);
            case "class/getallclass":
                return detectCard(q);
            case "gps/getsos":
                Data.Student sos = d.student(q.num("StudentID"));
                Data.Card sc = sos == null ? null : d.cardOf(sos);
                return sc == null ? code(NONE) : code(OK, sc.SOS);
        }
        if (!path.startsWith("parent/") && !path.startsWith("student/") && !path.startsWith("class/")
                && !path.startsWith("device/") && !path.startsWith("devicecmd/") && !path.startsWith("gps/")) {
            return null;
        }
        Data.Parent me = auth(q);
        if (me == null) {
            return code(RELOGIN);
        }
        switch (path) {
            case "parent/updateforapp":
                me.FullName = q.get("FullName");
                me.TelePhone = q.get("TelePhone");
                me.IsTelShow = q.num("IsTelShow");
                me.Email = q.get("Email");
                me.Sex = q.num("Sex");
                return code(OK);
            case "parent/updatepwd":
                if (!me.PassWord.equalsIgnoreCase(q.get("PassWord")) || q.get("NewPassWord").isEmpty()) {
                    return code(REFUSED);
                }
                me.PassWord = q.get("NewPassWord").toLowerCase();
                return code(OK);
            case "parent/getallstu":
                return json(children(me));
            case "parent/getimtoken":
                return text(GSON.toJson(me.IMToken));
            case "parent/addparentpic":
                String pic = save(q, "UploadedImage", "parent" + me.ID);
                if (pic == null) {
                    return code(REFUSED);
                }
                me.PicSrc = pic;
                return code(OK, url(pic));
            case "parent/addstupic":
                Data.Student child = d.student(q.num("StuID"));
                if (child == null || !d.guards(me.ID, child.ID)) {
                    return code(REFUSED);
                }
                String stuPic = save(q, "UploadedImage", "student" + child.ID);
                if (stuPic == null) {
                    return code(REFUSED);
                }
                child.PicSrc = stuPic;
                return code(OK, url(stuPic));
            case "parent/getapproval":
                return approvals(me);
            case "parent/doapproval":
                return doApproval(me, q);
            case "parent/getapplylist":
                return applyList(me);
            case "parent/delrelation":
                return delRelation(me, q);
            case "student/update":
                Data.Student s = d.student(q.num("ID"));
                if (s == null || !d.guards(me.ID, s.ID)) {
                    return code(REFUSED);
                }
                s.TrueName = q.get("TrueName");
                s.Birthday = q.get("Birthday");
                s.Sex = q.num("Sex");
                return code(OK);
            case "student/binding":
                return bind(me, q);
            case "student/getvipday":
                Data.Student v = d.student(q.num("StuID"));
                if (v == null || !d.guards(me.ID, v.ID)) {
                    return code(REFUSED);
                }
                return text(String.valueOf(d.vipDays(v.ID)));
            case "student/shutdown":
                Data.Card off = myCard(me, d.student(q.num("ID")));
                if (off == null) {
                    return code(REFUSED);
                }
                if (off.IsOnLine == 0) {
                    return code(OFFLINE);
                }
                off.IsOnLine = 0;
                return code(OK);
            case "class/getallbyschool":
                return findSchools(q.get("SchoolName"));
            case "device/change":
                return changeCard(me, q);
            case "device/lose":
            case "device/enable":
                Data.Card c = d.card(q.get("Code"));
                if (c == null || myCard(me, d.student(c.StudentID)) != c) {
                    return code(REFUSED);
                }
                c.Status = path.equals("device/lose") ? 3 : 2;
                return code(OK);
            case "devicecmd/getshlastestinfo":
                Data.Card info = myCard(me, d.student(q.num("StuId")));
                if (info == null) {
                    return code(NONE);
                }
                return json(map("IsWear", info.IsWear, "IsOnLine", info.IsOnLine, "TiWen", info.TiWen,
                        "Batter", info.Batter, "CreateTime", info.CreateTime));
            case "devicecmd/gps3min":
                Data.Card gps = d.card(q.get("DeviceCode"));
                if (gps == null || myCard(me, d.student(gps.StudentID)) != gps || gps.Status == 3) {
                    return code(REFUSED);
                }
                return code(gps.IsOnLine == 1 ? OK : OFFLINE);
            case "devicecmd/closesos":
                Data.Card alarm = d.card(q.get("DeviceCode"));
                if (alarm == null || myCard(me, d.student(alarm.StudentID)) != alarm) {
                    return code(REFUSED);
                }
                if (alarm.IsOnLine == 0) {
                    return code(OFFLINE);
                }
                boolean wasOn = alarm.SOS == 1;
                alarm.SOS = 0;
                return code(OK, wasOn ? "" : "closed");
            case "gps/getgps":
                return lastPosition(me, q.num("studentId"));
            case "gps/getgpsinfolist":
                return track(me, q);
            case "gps/getsafearea":
                return safeArea(me, q.num("studentId"));
            case "gps/addsafearea":
                return addSafeArea(me, q.get("SafeAreaStr"));
            case "gps/openwl":
                Data.Card wl = myCard(me, d.student(q.num("StudentId")));
                if (wl == null) {
                    return code(REFUSED);
                }
                if (wl.IsOnLine == 0) {
                    return code(OFFLINE);
                }
                wl.IsOpen = q.num("IsOpen") == 1 ? 1 : 0;
                return code(OK);
        }
        return null;
    }

    /** The card of a child of this parent, or null. */
    private Data.Card myCard(Data.Parent me, Data.Student s) {
        return s == null || !d.guards(me.ID, s.ID) ? null : d.cardOf(s);
    }

    private String save(Req q, String field, String prefix) {
        byte[] file = q.files.get(field);
        if (file == null || file.length == 0) {
            return null;
        }
        String name = prefix + "-" + Data.key(8) + ".jpg";
        d.uploads.put(name, file);
        return name;
    }

    // ---------------------------------------------------------------- parents

    private Reply login(Req q) {
        Data.Parent p = d.parentByName(q.get("UserName"));
        if (p == null || !p.PassWord.equalsIgnoreCase(q.get("PassWord"))) {
            return code(501, "用户名或密码错误");
        }
        String token = Data.key(32);
        d.tokens.put(token, p.ID);
        if (p.IMToken == null) {
            // the IM stand-in connects a token "imtoken:<IM user id>" as that user
            p.IMToken = "imtoken:P_" + p.ID;
        }
        return json(parentJson(p, token));
    }

    Map<String, Object> parentJson(Data.Parent p, String token) {
        return map("ID", p.ID, "FullName", p.FullName, "UserName", p.UserName, "TelePhone", p.TelePhone,
                "Email", p.Email, "Sex", p.Sex, "Token", token, "PicSrc", url(p.PicSrc), "IMToken", p.IMToken,
                "IsTelShow", p.IsTelShow, "StudentList", children(p));
    }

    private Reply register(Req q) {
        String name = q.get("UserName").trim();
        if (name.isEmpty() || q.get("PassWord").isEmpty()) {
            return code(REFUSED);
        }
        if (d.parentByName(name) != null) {
            return code(DUPLICATE, "用户名已存在");
        }
        Data.Parent p = new Data.Parent();
        for (Data.Parent o : d.Parents) p.ID = Math.max(p.ID, o.ID);
        p.ID++;
        p.UserName = name;
        p.FullName = q.get("FullName");
        p.PassWord = q.get("PassWord").toLowerCase();
        p.TelePhone = q.get("TelePhone");
        p.Email = "";
        p.Sex = 2;
        p.PicSrc = "";
        p.CreatedDate = Data.now();
        d.Parents.add(p);
        return code(OK, p.ID);
    }

    private Reply resetPwd(Req q) {
        Data.Parent p = d.parentByName(q.get("UserName"));
        String full = q.get("FullName");
        if (p == null || !p.TelePhone.equals(q.get("TelePhone")) || (!full.isEmpty() && !full.equals(p.FullName))
                || q.get("NewPassWord").isEmpty()) {
            return code(REFUSED);
        }
        p.PassWord = q.get("NewPassWord").toLowerCase();
        return code(OK);
    }

    // ---------------------------------------------------------------- guardians

    private Reply approvals(Data.Parent me) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Data.Guardian g : d.Guardians) {
            Data.Guardian mine = d.guardian(me.ID, g.StudentID);
            if (g.Primary || g.ParentID == me.ID || mine == null || !mine.Primary) {
                continue;
            }
            Data.Parent p = d.parent(g.ParentID);
            list.add(map("ID", g.ID, "ParentName", p.FullName, "StudentName", d.student(g.StudentID).TrueName,
                    "RelationName", d.relationName(g.RelationID), "TelePhone", p.TelePhone, "Status", g.Status,
                    "RowSign", g.Sign));
        }
        return list.isEmpty() ? code(NONE) : json(list);
    }

    private Reply doApproval(Data.Parent me, Req q) {
        for (Data.Guardian g : d.Guardians) {
            if (g.ID == q.num("ID")) {
                Data.Guardian mine = d.guardian(me.ID, g.StudentID);
                int status = q.num("Status");
                if (mine == null || !mine.Primary || g.Primary || (status != 0 && status != 2)) {
                    return code(REFUSED);
                }
                g.Status = status;
                return code(OK);
            }
        }
        return code(REFUSED);
    }

    private Reply applyList(Data.Parent me) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Data.Guardian g : d.Guardians) {
            if (g.ParentID == me.ID && !g.Primary) {
                list.add(student(d.student(g.StudentID), g));
            }
        }
        return list.isEmpty() ? code(NONE) : json(map("StudentList", list));
    }

    /** Removes a guardian: one's own request or guardianship, or another's on one's own child. */
    private Reply delRelation(Data.Parent me, Req q) {
        for (Data.Guardian g : d.Guardians) {
            if (g.Sign.equals(q.get("RowSign"))) {
                Data.Guardian mine = d.guardian(me.ID, g.StudentID);
                if (g.Primary || (g.ParentID != me.ID && (mine == null || !mine.Primary))) {
                    return code(REFUSED);
                }
                d.Guardians.remove(g);
                return code(OK);
            }
        }
        return code(REFUSED);
    }

    // ---------------------------------------------------------------- children, cards, classes

    /** The school of a card, with its grades, and the child it is already bound to. */
    private Reply detectCard(Req q) {
        Data.Card c = d.card(q.get("DeviceCode"));
        Data.School sch = c == null ? null : d.school(c.SchoolID);
        if (sch == null) {
            return code(NONE);
        }
        Map<String, Object> m = schoolJson(sch);
        Data.Student s = d.student(c.StudentID);
        m.put("IsActivated", s == null ? 0 : 1);
        if (s != null) {
            Data.Grade g = d.gradeOfClass(s.ClassID);
            Data.Klass k = d.klass(s.ClassID);
            List<Object> grades = new ArrayList<>();
            grades.add(map("ID", g == null ? 0 : g.ID, "Name", g == null ? "" : g.Name, "SchoolID", sch.ID,
                    "ClassList", Collections.singletonList(map("ID", k == null ? 0 : k.ID, "Name", k == null ? "" : k.Name,
                            "GradeID", g == null ? 0 : g.ID))));
            m.put("GradeList", grades);
            m.put("StudentList", Collections.singletonList(student(s, null)));
        }
        return json(m);
    }

    private Map<String, Object> schoolJson(Data.School sch) {
        List<Object> grades = new ArrayList<>();
        for (Data.Grade g : sch.Grades) {
            List<Object> classes = new ArrayList<>();
            for (Data.Klass k : g.Classes) {
                classes.add(map("ID", k.ID, "Name", k.Name, "GradeID", g.ID));
            }
            grades.add(map("ID", g.ID, "Name", g.Name, "SchoolID", sch.ID, "ClassList", classes));
        }
        return map("ID", sch.ID, "Name", sch.Name, "Address", sch.Address, "Desc", sch.Desc, "IsActivated", 0,
                "TelePhone", sch.TelePhone, "Remark", sch.Remark, "VipFreeDay", sch.VipFreeDay,
                "WebUrl", base + "schools/" + sch.ID, "GradeList", grades, "StudentList", new ArrayList<>());
    }

    private Reply findSchools(String name) {
        List<Object> list = new ArrayList<>();
        for (Data.School sch : d.Schools) {
            if (!name.trim().isEmpty() && sch.Name.contains(name.trim())) {
                list.add(schoolJson(sch));
            }
        }
        return list.isEmpty() ? code(NONE) : json(list);
    }

    /**
     * A new child (DeviceCode, TrueName, Sex, ClassID) with its card, class and first guardian;
     * or, for a card already bound (only ID), a request to become another guardian.
     */
    private Reply registerChild(Req q) {
        Data.Parent p = d.parent(q.num("ParentID"));
        if (p == null || q.num("RelationID") < 1 || q.num("RelationID") > d.Relations.size()) {
            return code(REFUSED, "信息不全");
        }
        if (q.get("DeviceCode").isEmpty()) {
            Data.Student s = d.student(q.num("ID"));
            if (s == null) {
                return code(REFUSED, "宝贝不存在");
            }
            if (d.guardian(p.ID, s.ID) != null) {
                return code(REFUSED, "已申请或已绑定该宝贝");
            }
            addGuardian(p.ID, s.ID, q.num("RelationID"), 1, false);
            return code(OK, s.ID);
        }
        Data.Card c = d.card(q.get("DeviceCode"));
        if (c == null) {
            return code(REFUSED, "手环不存在");
        }
        if (c.StudentID != 0) {
            return code(REFUSED, "手环已被绑定");
        }
        if (c.Status == 3) {
            return code(REFUSED, "手环已挂失");
        }
        Data.School sch = d.schoolOfClass(q.num("ClassID"));
        if (sch == null || sch.ID != c.SchoolID || q.get("TrueName").trim().isEmpty()) {
            return code(REFUSED, "班级不正确");
        }
        Data.Student s = new Data.Student();
        for (Data.Student o : d.Students) s.ID = Math.max(s.ID, o.ID);
        s.ID++;
        s.TrueName = q.get("TrueName").trim();
        s.Sex = q.num("Sex");
        s.Birthday = "";
        s.PicSrc = "";
        s.DeviceCode = c.Code;
        s.ClassID = q.num("ClassID");
        s.SchoolID = sch.ID;
        s.CreatedDate = Data.now();
        d.Students.add(s);
        c.StudentID = s.ID;
        c.Status = 2;
        addGuardian(p.ID, s.ID, q.num("RelationID"), 0, true);
        return code(OK, s.ID);
    }

    private void addGuardian(int parentId, int studentId, int relationId, int status, boolean primary) {
        Data.Guardian g = new Data.Guardian();
        for (Data.Guardian o : d.Guardians) g.ID = Math.max(g.ID, o.ID);
        g.ID++;
        g.ParentID = parentId;
        g.StudentID = studentId;
        g.RelationID = relationId;
        g.Status = status;
        g.Primary = primary;
        g.Sign = Data.key(16);
        d.Guardians.add(g);
    }

    /** ClassID 0 unbinds the child from its class; another class may be of another school. */
    private Reply bind(Data.Parent me, Req q) {
        Data.Student s = d.student(q.num("ID"));
        if (s == null || !d.guards(me.ID, s.ID)) {
            return code(REFUSED);
        }
        int classId = q.num("ClassID");
        if (classId != 0) {
            Data.School sch = d.schoolOfClass(classId);
            if (sch == null) {
                return code(REFUSED);
            }
            s.SchoolID = sch.ID;
        }
        s.ClassID = classId;
        return code(OK);
    }

    private Reply changeCard(Data.Parent me, Req q) {
        Data.Student s = d.student(q.num("StudentId"));
        if (s == null || !d.guards(me.ID, s.ID)) {
            return code(REFUSED);
        }
        Data.Card c = d.card(q.get("Code"));
        if (c == null) {
            return code(REFUSED, "手环不存在");
        }
        if (c.StudentID != 0) {
            return code(REFUSED, "手环已被绑定");
        }
        Data.Card old = d.cardOf(s);
        if (old != null) {
            old.StudentID = 0;
        }
        c.StudentID = s.ID;
        c.Status = 2;
        s.DeviceCode = c.Code;
        return code(OK);
    }

    // ---------------------------------------------------------------- positions

    private List<Data.Position> positions(int studentId) {
        List<Data.Position> list = new ArrayList<>();
        for (Data.Position p : d.Positions) if (p.StudentID == studentId) list.add(p);
        Collections.sort(list, new Comparator<Data.Position>() {
            @Override
            public int compare(Data.Position a, Data.Position b) {
                return a.Time.compareTo(b.Time);
            }
        });
        return list;
    }

    /** A JSON string "lat#lng#type#yyyy/MM/dd HH:mm:ss", or "" when there is none. */
    private Reply lastPosition(Data.Parent me, int studentId) {
        if (!d.guards(me.ID, studentId)) {
            return code(REFUSED);
        }
        List<Data.Position> list = positions(studentId);
        String now = Data.now();
        Data.Position last = null;
        for (Data.Position p : list) if (p.Time.compareTo(now) <= 0) last = p;
        if (last == null) {
            return text("\"\"");
        }
        return text(GSON.toJson(last.Lat + "#" + last.Lng + "#" + last.Type + "#" + last.Time.replace('-', '/')));
    }

    private Reply track(Data.Parent me, Req q) {
        if (!d.guards(me.ID, q.num("studentId"))) {
            return code(REFUSED);
        }
        String from = Data.day(q.get("startDate"));
        String to = Data.day(q.get("endDate"));
        List<Object> list = new ArrayList<>();
        for (Data.Position p : positions(q.num("studentId"))) {
            String day = p.Time.substring(0, 10);
            if (from != null && to != null && day.compareTo(from) >= 0 && day.compareTo(to) <= 0
                    && p.Time.compareTo(Data.now()) <= 0) {
                list.add(map("Latitude", p.Lat, "Longitude", p.Lng, "CreatedTime", p.Time));
            }
        }
        return list.isEmpty() ? code(NONE) : json(list);
    }

    private Reply safeArea(Data.Parent me, int studentId) {
        Data.Card c = myCard(me, d.student(studentId));
        if (!d.guards(me.ID, studentId)) {
            return code(REFUSED);
        }
        List<Object> points = new ArrayList<>();
        for (Data.SafeArea a : d.SafeAreas) {
            if (a.StudentID == studentId) {
                for (double[] pt : a.Points) {
                    points.add(map("StudentId", studentId, "Latitude", String.valueOf(pt[0]),
                            "Longitude", String.valueOf(pt[1])));
                }
            }
        }
        return json(map("StudentId", studentId, "List", points, "IsOnLine", c == null ? 0 : c.IsOnLine,
                "SOS", c == null ? 0 : c.SOS, "IsOpen", c == null ? 0 : c.IsOpen));
    }

    /** SafeAreaStr: [{"StudentId":..,"Latitude":..,"Longitude":..,"UserID":..}, ...]. */
    private Reply addSafeArea(Data.Parent me, String str) {
        JsonArray array;
        try {
            array = JsonParser.parseString(str).getAsJsonArray();
        } catch (RuntimeException e) {
            return code(REFUSED);
        }
        if (array.size() < 3) {
            return code(REFUSED);
        }
        Data.SafeArea area = new Data.SafeArea();
        for (JsonElement e : array) {
            JsonObject o = e.getAsJsonObject();
            area.StudentID = o.get("StudentId").getAsInt();
            area.Points.add(new double[]{o.get("Latitude").getAsDouble(), o.get("Longitude").getAsDouble()});
        }
        if (!d.guards(me.ID, area.StudentID)) {
            return code(REFUSED);
        }
        for (int i = d.SafeAreas.size() - 1; i >= 0; i--) {
            if (d.SafeAreas.get(i).StudentID == area.StudentID) {
                d.SafeAreas.remove(i);
            }
        }
        d.SafeAreas.add(area);
        return code(OK);
    }

    private Reply schoolPage(String id) {
        Data.School sch;
        try {
            sch = d.school(Integer.parseInt(id));
        } catch (NumberFormatException e) {
            sch = null;
        }
        if (sch == null) {
            return null;
        }
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + sch.Name + "</title></head><body>"
                + "<h1>" + sch.Name + "</h1><p>" + sch.Desc + "</p><p>" + sch.Address + "</p><p>" + sch.TelePhone
                + "</p></body></html>";
        return new Reply(200, "text/html; charset=utf-8", html.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }
}
