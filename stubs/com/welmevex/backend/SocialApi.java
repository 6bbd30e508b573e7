// Stand-in for the app maker's backend server (not available here): friends and friend requests,
// class contacts, the class feed with likes and comments, and the children's albums
// (api/RongIM, FriendShare, UserImg). Users are parents (type 1, IM id "P_") and teachers
// (type 2, "T_").
package com.welmevex.backend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class SocialApi extends Api {

    SocialApi(Data d, String base) {
        super(d, base);
    }

    @Override
    Reply handle(String path, Req q) {
        if (path.equals("rongim/getfriendpic")) {
            String imid = q.get("IMID");
            int type = imid.startsWith("P_") ? 1 : imid.startsWith("T_") ? 2 : 0;
            int id;
            try {
                id = Integer.parseInt(imid.substring(2));
            } catch (RuntimeException e) {
                return code(NONE);
            }
            if (type == 0 || (type == 1 ? d.parent(id) == null : d.teacher(id) == null)) {
                return code(NONE);
            }
            return json(map("Name", d.userName(type, id), "PicSrc", url(d.userPic(type, id))));
        }
        if (!path.startsWith("rongim/") && !path.startsWith("friendshare/") && !path.startsWith("userimg/")) {
            return null;
        }
        Data.Parent me = auth(q);
        if (me == null) {
            return code(RELOGIN);
        }
        switch (path) {
            case "rongim/getfriendlist":
                return friendList(me);
            case "rongim/deletefriend":
                for (Data.Friend f : d.Friends) {
                    if (f.ID == q.num("ID") && ((f.AType == 1 && f.AID == me.ID) || (f.BType == 1 && f.BID == me.ID))) {
                        d.Friends.remove(f);
                        return code(OK);
                    }
                }
                return code(REFUSED);
            case "rongim/queryfriend":
                return search(q.get("Condition").trim());
            case "rongim/addfriend":
                return addFriend(me, q.num("FriendType"), q.num("FriendId"));
            case "rongim/handlefriendapply":
                return handleApply(me, q.num("ID"), q.num("Status"));
            case "rongim/getallhandleapply":
            case "rongim/getallapply":
                return applies(me, path.endsWith("handleapply"));
            case "rongim/getclassmaillist":
                return classMembers(q.num("ClassId"));
            case "rongim/getfriendbyid":
                return friendInfo(me, q.num("FriendType"), q.num("FriendId"));
            case "friendshare/getclassshare":
                return feed(me, q, classPosts(q.num("ClassId")), false);
            case "friendshare/getfriendshare":
                return feed(me, q, friendPosts(type(q), q.num("UserId")), false);
            case "friendshare/get":
                return feed(me, q, userPosts(type(q), q.num("UserId")), true);
            case "friendshare/add":
            case "friendshare/addtxt":
                return addPost(me, q);
            case "friendshare/addpraise":
            case "friendshare/delpraise":
                return praise(me, q.num("FSID"), path.endsWith("addpraise"));
            case "friendshare/addcomment":
                return addComment(me, q);
            case "friendshare/delone":
                for (Data.Post p : d.Posts) {
                    if (p.ID == q.num("ID")) {
                        if (p.CreatedByType != 1 || p.CreatedBy != me.ID) {
                            return code(REFUSED);
                        }
                        d.Posts.remove(p);
                        return code(OK);
                    }
                }
                return code(REFUSED);
            case "friendshare/delcomment":
                for (Data.Post p : d.Posts) {
                    for (Data.Comment c : p.Comments) {
                        if (c.ID == q.num("ID")) {
                            if (c.CreatedByType != 1 || c.CreatedBy != me.ID) {
                                return code(REFUSED);
                            }
                            p.Comments.remove(c);
                            return code(OK);
                        }
                    }
                }
                return code(REFUSED);
            case "userimg/getallstuimg":
                return album(me, q);
            case "userimg/addstuimg":
                return addPhotos(me, q);
            case "userimg/delstuimg":
                return delPhotos(me, q);
        }
        return null;
    }

    private static int type(Req q) {
        return q.num("UserType") == 2 ? 2 : 1;
    }

    private static String imid(int type, int id) {
        return (type == 1 ? "P_" : "T_") + id;
    }

    // ---------------------------------------------------------------- friends

    private Reply friendList(Data.Parent me) {
        List<Object> list = new ArrayList<>();
        for (Data.Friend f : d.Friends) {
            int type;
            int id;
            if (f.AType == 1 && f.AID == me.ID) {
                type = f.BType;
                id = f.BID;
            } else if (f.BType == 1 && f.BID == me.ID) {
                type = f.AType;
                id = f.AID;
            } else {
                continue;
            }
            list.add(map("ID", f.ID, "IMFriendID", imid(type, id), "FriendID", id, "FriendName", d.userName(type, id),
                    "FriendType", type, "PicSrc", url(d.userPic(type, id)), "Remark", "", "CreatedDate", f.CreatedDate));
        }
        return json(list);
    }

    /** By user name, name or phone number. */
    private Reply search(String cond) {
        List<Object> list = new ArrayList<>();
        if (!cond.isEmpty()) {
            for (Data.Parent p : d.Parents) {
                if (p.UserName.equals(cond) || p.TelePhone.equals(cond) || (p.FullName != null && p.FullName.contains(cond))) {
                    list.add(map("ID", p.ID, "Name", p.FullName, "UserName", p.UserName, "IMID", imid(1, p.ID), "UserType", 1));
                }
            }
            for (Data.Teacher t : d.Teachers) {
                if (t.UserName.equals(cond) || t.TelePhone.equals(cond) || t.Name.contains(cond)) {
                    list.add(map("ID", t.ID, "Name", t.Name, "UserName", t.UserName, "IMID", imid(2, t.ID), "UserType", 2));
                }
            }
        }
        return list.isEmpty() ? code(NONE) : json(list);
    }

    /** 406 when already friends or already asked. */
    private Reply addFriend(Data.Parent me, int type, int id) {
        if ((type == 1 ? d.parent(id) == null : d.teacher(id) == null) || (type == 1 && id == me.ID)) {
            return code(REFUSED);
        }
        if (d.friends(1, me.ID, type, id)) {
            return code(DUPLICATE);
        }
        for (Data.FriendApply a : d.FriendApplies) {
            if (a.Status == 0 && a.FromType == 1 && a.FromID == me.ID && a.ToType == type && a.ToID == id) {
                return code(DUPLICATE);
            }
        }
        Data.FriendApply a = new Data.FriendApply();
        for (Data.FriendApply o : d.FriendApplies) a.ID = Math.max(a.ID, o.ID);
        a.ID++;
        a.FromType = 1;
        a.FromID = me.ID;
        a.ToType = type;
        a.ToID = id;
        a.CreatedDate = Data.now();
        d.FriendApplies.add(a);
        return code(OK);
    }

    /** Status 1 agrees (the two become friends), 2 refuses; 407 if it was handled already. */
    private Reply handleApply(Data.Parent me, int id, int status) {
        for (Data.FriendApply a : d.FriendApplies) {
            if (a.ID == id && a.ToType == 1 && a.ToID == me.ID) {
                if (a.Status != 0) {
                    return code(407);
                }
                if (status != 1 && status != 2) {
                    return code(REFUSED);
                }
                a.Status = status;
                if (status == 1 && !d.friends(a.FromType, a.FromID, 1, me.ID)) {
                    Data.Friend f = new Data.Friend();
                    for (Data.Friend o : d.Friends) f.ID = Math.max(f.ID, o.ID);
                    f.ID++;
                    f.AType = a.FromType;
                    f.AID = a.FromID;
                    f.BType = 1;
                    f.BID = me.ID;
                    f.CreatedDate = Data.now();
                    d.Friends.add(f);
                }
                return code(OK);
            }
        }
        return code(REFUSED);
    }

    /** Requests to me (pending ones) or mine (all), as the other user. */
    private Reply applies(Data.Parent me, boolean toMe) {
        List<Object> list = new ArrayList<>();
        for (Data.FriendApply a : d.FriendApplies) {
            int type;
            int id;
            if (toMe && a.ToType == 1 && a.ToID == me.ID && a.Status == 0) {
                type = a.FromType;
                id = a.FromID;
            } else if (!toMe && a.FromType == 1 && a.FromID == me.ID) {
                type = a.ToType;
                id = a.ToID;
            } else {
                continue;
            }
            list.add(map("ID", a.ID, "FriendID", id, "Name", d.userName(type, id), "PicSrc", url(d.userPic(type, id)),
                    "IMID", imid(type, id), "Status", a.Status));
        }
        return list.isEmpty() ? code(NONE) : json(list);
    }

    /** The class's teachers, then its children each with their guardians. */
    private Reply classMembers(int classId) {
        List<Object> list = new ArrayList<>();
        for (Data.Teacher t : d.Teachers) {
            if (t.ClassIDs.contains(classId)) {
                list.add(map("ID", t.ID, "IMID", imid(2, t.ID), "Name", t.Name, "PicSrc", url(t.PicSrc),
                        "TelePhone", t.IsTelShow == 0 ? t.TelePhone : ""));
            }
        }
        for (Data.Student s : d.Students) {
            if (s.ClassID != classId) {
                continue;
            }
            List<Object> guardians = new ArrayList<>();
            for (Data.Guardian g : d.Guardians) {
                Data.Parent p = d.parent(g.ParentID);
                if (g.StudentID == s.ID && g.Status == 0 && p != null) {
                    guardians.add(map("IMID", imid(1, p.ID), "IsTelShow", p.IsTelShow, "Name", p.FullName,
                            "RelationName", d.relationName(g.RelationID), "TelePhone", p.IsTelShow == 0 ? p.TelePhone : "",
                            "PicSrc", url(p.PicSrc)));
                }
            }
            list.add(map("ID", s.ID, "IMID", "S_" + s.ID, "Name", s.TrueName, "PicSrc", url(s.PicSrc), "List", guardians));
        }
        return list.isEmpty() ? code(NONE) : json(list);
    }

    /** IsFriend 1 when friends; IsOpen 0 shows the phone number; a parent's children by school. */
    private Reply friendInfo(Data.Parent me, int type, int id) {
        Map<String, Object> m;
        List<Object> kids = new ArrayList<>();
        if (type == 2) {
            Data.Teacher t = d.teacher(id);
            if (t == null) {
                return code(NONE);
            }
            m = map("ID", t.ID, "Name", t.Name, "Sex", t.Sex, "TelePhone", t.IsTelShow == 0 ? t.TelePhone : "",
                    "IsOpen", t.IsTelShow, "UserType", 2);
        } else {
            Data.Parent p = d.parent(id);
            if (p == null) {
                return code(NONE);
            }
            m = map("ID", p.ID, "Name", p.FullName, "Sex", p.Sex, "TelePhone", p.IsTelShow == 0 ? p.TelePhone : "",
                    "IsOpen", p.IsTelShow, "UserType", 1);
            for (Data.Student s : d.children(p.ID)) {
                Data.School sch = d.school(s.SchoolID);
                kids.add(map("Name", s.TrueName, "SchoolName", sch == null ? "" : sch.Name));
            }
        }
        m.put("IsFriend", d.friends(1, me.ID, type, id) ? 1 : 0);
        m.put("List", kids);
        return json(m);
    }

    // ---------------------------------------------------------------- the feed

    private List<Data.Post> classPosts(int classId) {
        List<Data.Post> list = new ArrayList<>();
        for (Data.Post p : d.Posts) if (p.ClassIDs.contains(classId)) list.add(p);
        return list;
    }

    private List<Data.Post> userPosts(int type, int id) {
        List<Data.Post> list = new ArrayList<>();
        for (Data.Post p : d.Posts) if (p.CreatedByType == type && p.CreatedBy == id) list.add(p);
        return list;
    }

    /** The user's own posts and their friends'. */
    private List<Data.Post> friendPosts(int type, int id) {
        List<Data.Post> list = new ArrayList<>();
        for (Data.Post p : d.Posts) {
            if ((p.CreatedByType == type && p.CreatedBy == id) || d.friends(type, id, p.CreatedByType, p.CreatedBy)) {
                list.add(p);
            }
        }
        return list;
    }

    /** A page of posts, newest first: {PageCount, List} (and the user's Name and PicSrc). */
    private Reply feed(Data.Parent me, Req q, List<Data.Post> posts, boolean ofUser) {
        List<Data.Post> list = new ArrayList<>();
        for (Data.Post p : posts) if (p.CreatedDate.compareTo(Data.now()) <= 0) list.add(p);
        Collections.sort(list, new Comparator<Data.Post>() {
            @Override
            public int compare(Data.Post a, Data.Post b) {
                int c = b.CreatedDate.compareTo(a.CreatedDate);
                return c != 0 ? c : b.ID - a.ID;
            }
        });
        List<Object> items = new ArrayList<>();
        for (Data.Post p : page(list, q.num("PageIndex"), q.num("PageSize"))) {
            items.add(post(p, q.num("ClassId")));
        }
        if (items.isEmpty()) {
            return code(NONE);
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("PageCount", pageCount(list.size(), q.num("PageSize")));
        if (ofUser) {
            m.put("Name", d.userName(type(q), q.num("UserId")));
            m.put("PicSrc", url(d.userPic(type(q), q.num("UserId"))));
        }
        m.put("List", items);
        return json(m);
    }

    /** The author's child shown is one in the class asked for, if any. */
    private Map<String, Object> post(Data.Post p, int classId) {
        String job = "";
        String child = "";
        if (p.CreatedByType == 2) {
            Data.Teacher t = d.teacher(p.CreatedBy);
            job = t == null ? "" : t.Job;
        } else {
            for (Data.Student s : d.children(p.CreatedBy)) {
                if (classId != 0 ? s.ClassID == classId : p.ClassIDs.isEmpty() || p.ClassIDs.contains(s.ClassID)) {
                    child = s.TrueName;
                    job = d.relationName(d.guardian(p.CreatedBy, s.ID).RelationID);
                    break;
                }
            }
        }
        List<Object> images = new ArrayList<>();
        for (String img : p.Images) images.add(map("ImgMId", url(img)));
        List<Object> comments = new ArrayList<>();
        for (Data.Comment c : p.Comments) {
            comments.add(map("ID", c.ID, "CreatedBy", c.CreatedBy, "CreatedByType", c.CreatedByType,
                    "CreatedByName", d.userName(c.CreatedByType, c.CreatedBy), "Content", b64(c.Text),
                    "ParentId", c.ParentId, "ReplyType", c.ReplyType, "ReplyTo", c.ReplyTo,
                    "ReplyToName", c.ReplyType == 0 ? "" : d.userName(c.ReplyType, c.ReplyTo), "CreatedDate", c.CreatedDate));
        }
        List<Object> praises = new ArrayList<>();
        for (Data.Praise pr : p.Praises) {
            praises.add(map("CreatedBy", pr.CreatedBy, "CreatedByType", pr.CreatedByType,
                    "Name", d.userName(pr.CreatedByType, pr.CreatedBy)));
        }
        return map("ID", p.ID, "CreatedBy", p.CreatedBy, "CreatedByType", p.CreatedByType, "RoleId", p.CreatedByType,
                "Job", job, "StuName", child, "CreatedByName", d.userName(p.CreatedByType, p.CreatedBy),
                "PicSrc", url(d.userPic(p.CreatedByType, p.CreatedBy)), "CreatedDate", p.CreatedDate,
                "Content", b64(p.Text), "ImgList", images, "CommList", comments, "PraiList", praises);
    }

    /** A parent's post goes to the class feeds of their children's classes. */
    private Reply addPost(Data.Parent me, Req q) {
        Data.Post p = new Data.Post();
        for (Data.Post o : d.Posts) p.ID = Math.max(p.ID, o.ID);
        p.ID++;
        p.CreatedBy = me.ID;
        p.CreatedByType = 1;
        p.Text = unb64(q.get("Content"));
        p.Type = q.num("Type");
        p.CreatedDate = Data.now();
        for (Map.Entry<String, byte[]> file : q.files.entrySet()) {
            if (file.getValue().length > 0) {
                String name = "share" + p.ID + "-" + Data.key(8) + ".jpg";
                d.uploads.put(name, file.getValue());
                p.Images.add(name);
            }
        }
        if (p.Text.trim().isEmpty() && p.Images.isEmpty()) {
            return code(REFUSED);
        }
        for (Data.Student s : d.children(me.ID)) {
            if (s.ClassID != 0 && !p.ClassIDs.contains(s.ClassID)) {
                p.ClassIDs.add(s.ClassID);
            }
        }
        d.Posts.add(p);
        return code(OK, p.ID);
    }

    private Data.Post findPost(int id) {
        for (Data.Post p : d.Posts) if (p.ID == id) return p;
        return null;
    }

    private Reply praise(Data.Parent me, int postId, boolean add) {
        Data.Post p = findPost(postId);
        if (p == null) {
            return code(REFUSED);
        }
        for (Data.Praise pr : p.Praises) {
            if (pr.CreatedByType == 1 && pr.CreatedBy == me.ID) {
                if (add) {
                    return code(REFUSED);
                }
                p.Praises.remove(pr);
                return code(OK);
            }
        }
        if (!add) {
            return code(REFUSED);
        }
        Data.Praise pr = new Data.Praise();
        pr.CreatedBy = me.ID;
        pr.CreatedByType = 1;
        p.Praises.add(pr);
        return code(OK);
    }

    /** Msg is the new comment's id. */
    private Reply addComment(Data.Parent me, Req q) {
        Data.Post p = findPost(q.num("FSID"));
        String text = unb64(q.get("Content"));
        if (p == null || text.trim().isEmpty()) {
            return code(REFUSED);
        }
        Data.Comment c = new Data.Comment();
        for (Data.Post o : d.Posts) for (Data.Comment oc : o.Comments) c.ID = Math.max(c.ID, oc.ID);
        c.ID++;
        c.CreatedBy = me.ID;
        c.CreatedByType = 1;
        c.Text = text;
        c.ParentId = q.num("ParentId");
        c.ReplyType = q.num("ReplyType");
        c.ReplyTo = c.ReplyType == 0 ? 0 : q.num("ReplyTo");
        c.CreatedDate = Data.now();
        p.Comments.add(c);
        return code(OK, c.ID);
    }

    // ---------------------------------------------------------------- albums

    /** A page of days, newest first, each with its photos. */
    private Reply album(Data.Parent me, Req q) {
        int studentId = q.num("StuId");
        if (!d.guards(me.ID, studentId)) {
            return code(REFUSED);
        }
        Map<String, List<Data.Photo>> byDay = new LinkedHashMap<>();
        List<Data.Photo> photos = new ArrayList<>();
        for (Data.Photo p : d.Photos) if (p.StudentID == studentId) photos.add(p);
        Collections.sort(photos, new Comparator<Data.Photo>() {
            @Override
            public int compare(Data.Photo a, Data.Photo b) {
                int c = b.CreatedDate.compareTo(a.CreatedDate);
                return c != 0 ? c : b.ID - a.ID;
            }
        });
        for (Data.Photo p : photos) {
            String day = p.CreatedDate.substring(0, 10);
            if (!byDay.containsKey(day)) {
                byDay.put(day, new ArrayList<Data.Photo>());
            }
            byDay.get(day).add(p);
        }
        List<String> days = new ArrayList<>(byDay.keySet());
        List<Object> items = new ArrayList<>();
        for (String day : page(days, q.num("PageIndex"), q.num("PageSize"))) {
            List<Object> list = new ArrayList<>();
            for (Data.Photo p : byDay.get(day)) {
                list.add(map("ID", p.ID, "UserId", p.UserId, "ImgMId", url(p.Img), "Type", p.Type,
                        "CreateBy", p.CreateBy, "CreatedDate", p.CreatedDate));
            }
            items.add(map("DateDesc", Data.weekName(Data.parseDay(day)), "CreatedDate", day, "List", list));
        }
        return json(map("PageCount", pageCount(days.size(), q.num("PageSize")), "RowCount", photos.size(), "List", items));
    }

    private Reply addPhotos(Data.Parent me, Req q) {
        int studentId = q.num("StuId");
        if (!d.guards(me.ID, studentId) || q.files.isEmpty()) {
            return code(REFUSED);
        }
        for (Map.Entry<String, byte[]> file : q.files.entrySet()) {
            Data.Photo p = new Data.Photo();
            for (Data.Photo o : d.Photos) p.ID = Math.max(p.ID, o.ID);
            p.ID++;
            p.StudentID = studentId;
            p.UserId = me.ID;
            p.Img = "photo" + p.ID + "-" + Data.key(8) + ".jpg";
            p.Type = 1;
            p.CreateBy = me.ID;
            p.CreatedDate = Data.now();
            d.uploads.put(p.Img, file.getValue());
            d.Photos.add(p);
        }
        return code(OK);
    }

    private Reply delPhotos(Data.Parent me, Req q) {
        int studentId = q.num("StuId");
        if (!d.guards(me.ID, studentId)) {
            return code(REFUSED);
        }
        List<String> ids = new ArrayList<>();
        for (String id : q.get("IDs").split(",")) ids.add(id.trim());
        boolean any = false;
        for (int i = d.Photos.size() - 1; i >= 0; i--) {
            Data.Photo p = d.Photos.get(i);
            if (p.StudentID == studentId && ids.contains(String.valueOf(p.ID))) {
                d.Photos.remove(i);
                any = true;
            }
        }
        return code(any ? OK : REFUSED);
    }
}
