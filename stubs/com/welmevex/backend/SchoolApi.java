// Stand-in for the app maker's backend server (not available here): what schools publish and
// record (api/Signin, Vacation, Cookbook, SchNotice, UserMsg, StuEduDatum, Video, CourseList,
// Vedio, AD, Config, Feedback, ZhiDou) and the articles' web pages.
package com.welmevex.backend;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class SchoolApi extends Api {

    SchoolApi(Data d, String base) {
        super(d, base);
    }

    @Override
    Reply handle(String path, Req q) {
        if (path.startsWith("articles/")) {
            return articlePage(path.substring(9));
        }
        switch (path) {
            case "ad/getad":
                List<Object> ads = new ArrayList<>();
                for (Data.Ad a : d.Ads) {
                    if (a.Type == q.num("Type")) {
                        ads.add(map("ImgMD5Id", url(a.Img)));
                    }
                }
                return json(ads);
            case "config/getazupdate":
                for (Data.Version v : d.Versions) {
                    if (v.Key.equals(q.get("key")) && v.Code > q.num("value")) {
                        return json(map("Desc", v.Desc, "Value", url(v.File)));
                    }
                }
                return code(NONE);
        }
        String group = path.contains("/") ? path.substring(0, path.indexOf('/')) : path;
        switch (group) {
            case "signin":
            case "vacation":
            case "cookbook":
            case "schnotice":
            case "usermsg":
            case "stuedudatum":
            case "video":
            case "courselist":
            case "vedio":
            case "feedback":
            case "zhidou":
                break;
            default:
                return null;
        }
        Data.Parent me = auth(q);
        if (me == null) {
            return code(RELOGIN);
        }
        switch (path) {
            case "signin/getallbymonth":
                return signMonth(me, q.num("StudentId"), q.get("Day"));
            case "signin/getallbyday":
                return signDay(me, q.num("StudentId"), q.get("TheDay"));
            case "vacation/addone":
                return addLeave(me, q);
            case "vacation/getall":
                return leaves(me, q.num("StudentId"));
            case "vacation/deleteone":
                for (Data.Leave l : d.Leaves) {
                    if (l.ID == q.num("ID")) {
                        if (l.Status != 0 || !d.guards(me.ID, l.StudentID)) {
                            return code(REFUSED);
                        }
                        d.Leaves.remove(l);
                        return code(OK);
                    }
                }
                return code(REFUSED);
            case "cookbook/get3week":
                return threeWeeks(q.num("SchoolId"));
            case "cookbook/getlastweek":
                List<Object> week = week(q.num("SchoolId"), -q.num("NextNO"));
                return week.isEmpty() ? code(NONE) : json(week);
            case "schnotice/gettop5":
                return schoolNotices(me, q.num("StuId"));
            case "usermsg/getall":
                return userMsgs(me, q);
            case "stuedudatum/getstuedudatum":
                List<Object> links = new ArrayList<>();
                for (Data.Article a : page(d.Articles, q.num("PageIndex"), q.num("PageSize"))) {
                    links.add(map("Title", a.Title, "Link", base + "articles/" + a.ID));
                }
                if (d.Articles.isEmpty()) {
                    return code(NONE);
                }
                return json(map("PageCount", pageCount(d.Articles.size(), q.num("PageSize")), "List", links));
            case "video/getall":
                List<Data.Media> media = new ArrayList<>();
                for (Data.Media m : d.Media) if (m.Type == q.num("Type")) media.add(m);
                List<Object> items = new ArrayList<>();
                for (Data.Media m : page(media, q.num("PageIndex"), q.num("PageSize"))) {
                    items.add(map("Name", m.Name, "Src", url(m.Src), "Pic", url(m.Pic)));
                }
                return json(map("Count", pageCount(media.size(), q.num("PageSize")), "List", items));
            case "courselist/getall":
                return courses(q);
            case "vedio/getclassconfig":
                return camera(me, q);
            case "feedback/addone":
                Data.Feedback f = new Data.Feedback();
                f.Text = unb64(q.get("Content"));
                f.ContactWay = q.get("ContactWay");
                f.CreatedBy = q.get("CreatedBy");
                f.ParentID = me.ID;
                f.CreatedDate = Data.now();
                if (f.Text.trim().isEmpty()) {
                    return code(REFUSED);
                }
                d.Feedbacks.add(f);
                return code(OK);
            case "zhidou/getzhidou":
                return zhiDou(q.num("UserType") == 0 ? 1 : q.num("UserType"), me.ID);
            case "zhidou/gethonghua":
                List<Object> flowers = new ArrayList<>();
                for (Data.Student s : d.children(me.ID)) {
                    int sum = 0;
                    List<Object> list = new ArrayList<>();
                    for (Data.Points p : newestFirst(d.HongHua)) {
                        if (p.StudentID == s.ID) {
                            sum += p.Count;
                            list.add(map("Desc", p.Desc, "Count", p.Count, "CreatedDate", p.CreatedDate));
                        }
                    }
                    flowers.add(map("ID", s.ID, "HongHua", sum, "List", list));
                }
                return json(flowers);
        }
        return null;
    }

    // ---------------------------------------------------------------- attendance

    /**
     * One mark a day of the month: 1 normal, 2 late, 3 early (from the card's records), 4 on
     * leave, 5 absent (a past weekday in a class with neither, since the card's first record).
     */
    private Reply signMonth(Data.Parent me, int studentId, String day) {
        Data.Student s = d.student(studentId);
        Date month = Data.parseDay(day);
        if (s == null || !d.guards(me.ID, studentId) || month == null) {
            return code(REFUSED);
        }
        Calendar c = Calendar.getInstance();
        c.setTime(month);
        c.set(Calendar.DAY_OF_MONTH, 1);
        int days = c.getActualMaximum(Calendar.DAY_OF_MONTH);
        String today = Data.today();
        String since = null;
        for (Data.Sign sign : d.Signs) {
            if (sign.StudentID == studentId && (since == null || sign.Time.compareTo(since) < 0)) {
                since = sign.Time.substring(0, 10);
            }
        }
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < days; i++, c.add(Calendar.DAY_OF_MONTH, 1)) {
            String date = Data.format(c.getTime(), Data.DAY);
            int mark = 0;
            for (Data.Sign sign : d.Signs) {
                if (sign.StudentID == studentId && sign.Time.startsWith(date) && sign.Time.compareTo(Data.now()) <= 0) {
                    mark = mark == 0 || sign.IsLated > mark ? sign.IsLated : mark;
                }
            }
            if (mark == 0 && onLeave(studentId, date)) {
                mark = 4;
            }
            int weekday = c.get(Calendar.DAY_OF_WEEK);
            if (mark == 0 && s.ClassID != 0 && since != null && date.compareTo(today) < 0 && date.compareTo(since) >= 0
                    && weekday != Calendar.SATURDAY && weekday != Calendar.SUNDAY) {
                mark = 5;
            }
            if (mark != 0) {
                list.add(map("IsLated", mark, "STime", date, "PicSrc", ""));
            }
        }
        return list.isEmpty() ? code(NONE) : json(list);
    }

    private boolean onLeave(int studentId, String date) {
        for (Data.Leave l : d.Leaves) {
            if (l.StudentID == studentId && l.Status != 0 && l.BeginDate.compareTo(date) <= 0 && l.EndDate.compareTo(date) >= 0) {
                return true;
            }
        }
        return false;
    }

    private Reply signDay(Data.Parent me, int studentId, String day) {
        String date = Data.day(day);
        if (!d.guards(me.ID, studentId) || date == null) {
            return code(REFUSED);
        }
        List<Data.Sign> signs = new ArrayList<>();
        for (Data.Sign s : d.Signs) {
            if (s.StudentID == studentId && s.Time.startsWith(date) && s.Time.compareTo(Data.now()) <= 0) {
                signs.add(s);
            }
        }
        Collections.sort(signs, new Comparator<Data.Sign>() {
            @Override
            public int compare(Data.Sign a, Data.Sign b) {
                return a.Time.compareTo(b.Time);
            }
        });
        List<Object> list = new ArrayList<>();
        for (Data.Sign s : signs) {
            list.add(map("IsLated", s.IsLated, "STime", s.Time, "PicSrc", url(s.PicSrc)));
        }
        return list.isEmpty() ? code(NONE) : json(list);
    }

    // ---------------------------------------------------------------- leave

    /** A leave overlapping another of the same child is refused with 406. */
    private Reply addLeave(Data.Parent me, Req q) {
        Data.Student s = d.student(q.num("StudentID"));
        String begin = Data.day(q.get("BeginDate"));
        String end = Data.day(q.get("EndDate"));
        if (s == null || !d.guards(me.ID, s.ID) || begin == null || end == null || begin.compareTo(end) > 0) {
            return code(REFUSED);
        }
        for (Data.Leave l : d.Leaves) {
            if (l.StudentID == s.ID && l.BeginDate.compareTo(end) <= 0 && l.EndDate.compareTo(begin) >= 0) {
                return code(DUPLICATE, "请假时间重复");
            }
        }
        Data.Leave l = new Data.Leave();
        for (Data.Leave o : d.Leaves) l.ID = Math.max(l.ID, o.ID);
        l.ID++;
        l.StudentID = s.ID;
        l.ClassID = s.ClassID;
        l.ParentID = me.ID;
        l.Text = unb64(q.get("Content"));
        l.TelePhone = q.get("TelePhone");
        l.BeginDate = begin;
        l.EndDate = end;
        l.Status = 0;
        l.CreateDate = Data.now();
        d.Leaves.add(l);
        return code(OK);
    }

    private Reply leaves(Data.Parent me, int studentId) {
        if (!d.guards(me.ID, studentId)) {
            return code(REFUSED);
        }
        List<Data.Leave> mine = new ArrayList<>();
        for (Data.Leave l : d.Leaves) if (l.StudentID == studentId) mine.add(l);
        Collections.sort(mine, new Comparator<Data.Leave>() {
            @Override
            public int compare(Data.Leave a, Data.Leave b) {
                return b.CreateDate.compareTo(a.CreateDate);
            }
        });
        List<Object> list = new ArrayList<>();
        for (Data.Leave l : mine) {
            list.add(map("ID", l.ID, "Status", l.Status, "BeginDate", l.BeginDate, "EndDate", l.EndDate,
                    "Content", b64(l.Text), "CreateDate", l.CreateDate));
        }
        return list.isEmpty() ? code(NONE) : json(list);
    }

    // ---------------------------------------------------------------- menus

    /** The days of a school's menu in the week that is `offset` weeks from this one. */
    private List<Object> week(int schoolId, int offset) {
        Calendar c = Calendar.getInstance();
        c.setTime(Data.monday(new Date()));
        c.add(Calendar.DAY_OF_MONTH, 7 * offset);
        String from = Data.format(c.getTime(), Data.DAY);
        c.add(Calendar.DAY_OF_MONTH, 6);
        String to = Data.format(c.getTime(), Data.DAY);
        List<Data.Menu> menus = new ArrayList<>();
        for (Data.Menu m : d.Menus) {
            if (m.SchoolID == schoolId && m.Day.compareTo(from) >= 0 && m.Day.compareTo(to) <= 0) {
                menus.add(m);
            }
        }
        Collections.sort(menus, new Comparator<Data.Menu>() {
            @Override
            public int compare(Data.Menu a, Data.Menu b) {
                return a.Day.compareTo(b.Day);
            }
        });
        List<Object> days = new ArrayList<>();
        for (Data.Menu m : menus) {
            days.add(map("Day", m.Day, "Week", Data.weekName(Data.parseDay(m.Day)), "Breakfast", m.Breakfast,
                    "AddBreakfast", m.AddBreakfast, "Lunch", m.Lunch, "AddLunch", m.AddLunch, "Dinner", m.Dinner,
                    "Remarks", m.Remarks, "CreatedBy", m.CreatedBy, "SchoolId", m.SchoolID));
        }
        return days;
    }

    /** Last, this and next week. */
    private Reply threeWeeks(int schoolId) {
        boolean any = false;
        for (Data.Menu m : d.Menus) any |= m.SchoolID == schoolId;
        if (!any) {
            return code(NONE);
        }
        List<Object> weeks = new ArrayList<>();
        for (int offset = -1; offset <= 1; offset++) {
            weeks.add(map("List", week(schoolId, offset)));
        }
        return json(weeks);
    }

    // ---------------------------------------------------------------- notices, courses, camera

    private Reply schoolNotices(Data.Parent me, int studentId) {
        Data.Student s = d.student(studentId);
        if (s == null || !d.guards(me.ID, studentId)) {
            return code(REFUSED);
        }
        List<Data.SchNotice> list = new ArrayList<>();
        for (Data.SchNotice n : d.SchNotices) {
            if (n.SchoolID == s.SchoolID && (n.ClassID == 0 || n.ClassID == s.ClassID) && n.CreatedDate.compareTo(Data.now()) <= 0) {
                list.add(n);
            }
        }
        Collections.sort(list, new Comparator<Data.SchNotice>() {
            @Override
            public int compare(Data.SchNotice a, Data.SchNotice b) {
                return b.CreatedDate.compareTo(a.CreatedDate);
            }
        });
        List<Object> top = new ArrayList<>();
        for (Data.SchNotice n : list.subList(0, Math.min(5, list.size()))) {
            top.add(map("Content", b64(n.Text), "Creator", n.Creator, "CreatedDate", n.CreatedDate));
        }
        return top.isEmpty() ? code(NONE) : json(top);
    }

    private Reply userMsgs(Data.Parent me, Req q) {
        List<Data.UserMsg> list = new ArrayList<>();
        for (Data.UserMsg m : d.UserMsgs) {
            if ((m.ParentID == 0 || m.ParentID == me.ID) && m.CreatedDate.compareTo(Data.now()) <= 0) {
                list.add(m);
            }
        }
        Collections.sort(list, new Comparator<Data.UserMsg>() {
            @Override
            public int compare(Data.UserMsg a, Data.UserMsg b) {
                return b.CreatedDate.compareTo(a.CreatedDate);
            }
        });
        List<Object> items = new ArrayList<>();
        for (Data.UserMsg m : page(list, q.num("PageIndex"), q.num("PageSize"))) {
            items.add(map("Title", m.Title, "Content", m.Content, "CreatedDate", m.CreatedDate));
        }
        if (items.isEmpty()) {
            return code(NONE);
        }
        return json(map("PageCount", pageCount(list.size(), q.num("PageSize")), "List", items));
    }

    private Reply courses(Req q) {
        List<Data.Course> list = new ArrayList<>();
        for (Data.Course c : d.Courses) if (c.ClassID == q.num("ClassId")) list.add(c);
        Collections.sort(list, new Comparator<Data.Course>() {
            @Override
            public int compare(Data.Course a, Data.Course b) {
                return b.CreatedDate.compareTo(a.CreatedDate);
            }
        });
        List<Object> items = new ArrayList<>();
        for (Data.Course c : page(list, q.num("PageIndex"), q.num("PageSize"))) {
            items.add(map("CreatedDate", c.CreatedDate, "ImgSrc", url(c.Img), "Content", b64(c.Text)));
        }
        if (items.isEmpty()) {
            return code(NONE);
        }
        return json(map("PageCount", pageCount(list.size(), q.num("PageSize")), "List", items));
    }

    /**
     * While the class's camera is open (a time of today's week day), where to log in to it;
     * otherwise its opening times.
     */
    private Reply camera(Data.Parent me, Req q) {
        if (!d.guards(me.ID, q.num("StudentId"))) {
            return code(REFUSED);
        }
        for (Data.Camera cam : d.Cameras) {
            if (cam.ClassID == q.num("ClassID")) {
                Date now = new Date();
                String week = Data.weekName(now);
                String time = Data.format(now, "HH:mm");
                for (Map<String, String> t : cam.Times) {
                    if (week.equals(t.get("OWeek")) && time.compareTo(t.get("OStartTime")) >= 0
                            && time.compareTo(t.get("OEndTime")) < 0) {
                        return json(Collections.singletonList(map("Ip", cam.Ip, "Port", cam.Port, "Name", cam.Name,
                                "Pwd", cam.Pwd)));
                    }
                }
                List<Object> times = new ArrayList<>();
                for (Map<String, String> t : cam.Times) {
                    times.add(new LinkedHashMap<>(t));
                }
                return json(times);
            }
        }
        return code(NONE);
    }

    // ---------------------------------------------------------------- points

    private List<Data.Points> newestFirst(List<Data.Points> all) {
        List<Data.Points> list = new ArrayList<>(all);
        Collections.sort(list, new Comparator<Data.Points>() {
            @Override
            public int compare(Data.Points a, Data.Points b) {
                return b.CreatedDate.compareTo(a.CreatedDate);
            }
        });
        return list;
    }

    private Reply zhiDou(int userType, int userId) {
        int sum = 0;
        List<Object> list = new ArrayList<>();
        for (Data.Points p : newestFirst(d.ZhiDou)) {
            if (p.UserType == userType && p.UserID == userId) {
                sum += p.Count;
                list.add(map("Desc", p.Desc, "Count", p.Count, "CreatedDate", p.CreatedDate));
            }
        }
        return json(map("ZhiDou", sum, "List", list));
    }

    private Reply articlePage(String id) {
        for (Data.Article a : d.Articles) {
            if (String.valueOf(a.ID).equals(id)) {
                String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + a.Title
                        + "</title></head><body><h1>" + a.Title + "</h1><p>" + a.Body + "</p></body></html>";
                return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
            }
        }
        return null;
    }
}
