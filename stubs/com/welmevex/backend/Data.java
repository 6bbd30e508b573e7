// Stand-in for the app maker's backend server (not available here): its data, held in memory and
// loaded from seed.json beside this file.
package com.welmevex.backend;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

class Data {

    static class PayConfig {
        String AlipayPartner;
        String AlipaySeller;
        String WxAppId;
        String WxPartnerId;
        String WxKey;
    }

    static class School {
        int ID;
        String Name;
        String Address;
        String Desc;
        String TelePhone;
        String Remark;
        int VipFreeDay;
        List<Grade> Grades = new ArrayList<>();
        Map<String, Integer> VipPrice;
    }

    static class Grade {
        int ID;
        String Name;
        List<Klass> Classes = new ArrayList<>();
    }

    static class Klass {
        int ID;
        String Name;
    }

    static class Teacher {
        int ID;
        String Name;
        String UserName;
        String TelePhone;
        String PicSrc;
        int Sex;
        int IsTelShow;
        String Job;
        List<Integer> ClassIDs = new ArrayList<>();
    }

    static class Parent {
        int ID;
        String UserName;
        String PassWord;
        String FullName;
        String TelePhone;
        String Email;
        int Sex;
        String PicSrc;
        int IsTelShow;
        String IMToken;
        String CreatedDate;
    }

    static class Student {
        int ID;
        String TrueName;
        int Sex;
        String Birthday;
        String PicSrc;
        String DeviceCode;
        int ClassID;
        int SchoolID;
        int Free;
        String CreatedDate;
    }

    static class Card {
        String Code;
        int SchoolID;
        int StudentID;
        int Status;
        int IsOnLine;
        int IsWear;
        String TiWen;
        int Batter;
        int SOS;
        int IsOpen;
        String CreateTime;
    }

    static class Guardian {
        int ID;
        int ParentID;
        int StudentID;
        int RelationID;
        int Status;
        boolean Primary;
        String Sign;
    }

    static class Friend {
        int ID;
        int AType;
        int AID;
        int BType;
        int BID;
        String CreatedDate;
    }

    static class FriendApply {
        int ID;
        int FromType;
        int FromID;
        int ToType;
        int ToID;
        int Status;
        String CreatedDate;
    }

    static class Post {
        int ID;
        int CreatedBy;
        int CreatedByType;
        String Text;
        int Type;
        List<String> Images = new ArrayList<>();
        List<Integer> ClassIDs = new ArrayList<>();
        String CreatedDate;
        List<Comment> Comments = new ArrayList<>();
        List<Praise> Praises = new ArrayList<>();
    }

    static class Comment {
        int ID;
        int CreatedBy;
        int CreatedByType;
        String Text;
        int ParentId;
        int ReplyTo;
        int ReplyType;
        String CreatedDate;
    }

    static class Praise {
        int CreatedBy;
        int CreatedByType;
    }

    static class SchNotice {
        int SchoolID;
        int ClassID;
        String Text;
        String Creator;
        String CreatedDate;
    }

    static class UserMsg {
        int ParentID;
        String Title;
        String Content;
        String CreatedDate;
    }

    static class Article {
        int ID;
        String Title;
        String Body;
    }

    static class Media {
        int Type;
        String Name;
        String Src;
        String Pic;
    }

    static class Ad {
        int Type;
        String Img;
    }

    static class Version {
        String Key;
        int Code;
        String Desc;
        String File;
    }

    static class Camera {
        int ClassID;
        String Ip;
        int Port;
        String Name;
        String Pwd;
        List<Map<String, String>> Times = new ArrayList<>();
    }

    static class Menu {
        int SchoolID;
        String Day;
        String Breakfast;
        String AddBreakfast;
        String Lunch;
        String AddLunch;
        String Dinner;
        String Remarks;
        int CreatedBy;
    }

    static class Course {
        int ClassID;
        String CreatedDate;
        String Img;
        String Text;
    }

    static class Sign {
        int StudentID;
        String Time;
        int IsLated;
        String PicSrc;
    }

    static class Leave {
        int ID;
        int StudentID;
        int ClassID;
        int ParentID;
        String Text;
        String TelePhone;
        String BeginDate;
        String EndDate;
        int Status;
        String CreateDate;
    }

    static class Position {
        int StudentID;
        double Lat;
        double Lng;
        String Type;
        String Time;
    }

    static class SafeArea {
        int StudentID;
        List<double[]> Points = new ArrayList<>();
    }

    static class Points {
        int UserID;
        int UserType;
        int StudentID;
        String Desc;
        int Count;
        String CreatedDate;
    }

    static class Photo {
        int ID;
        int StudentID;
        int UserId;
        String Img;
        int Type;
        int CreateBy;
        String CreatedDate;
    }

    static class Order {
        String OrderNo;
        int ParentID;
        int StudentID;
        int Type;
        int Money;
        String Channel;
        boolean Paid;
        String CreatedDate;
        String PaidDate;
    }

    static class Feedback {
        String Text;
        String ContactWay;
        String CreatedBy;
        int ParentID;
        String CreatedDate;
    }

    PayConfig Pay;
    Map<String, Integer> VipDays = new HashMap<>();
    List<String> Relations = new ArrayList<>();
    Map<String, String> Images = new HashMap<>();
    Map<String, Integer> Sounds = new HashMap<>();
    List<School> Schools = new ArrayList<>();
    List<Teacher> Teachers = new ArrayList<>();
    List<Parent> Parents = new ArrayList<>();
    List<Student> Students = new ArrayList<>();
    List<Card> Cards = new ArrayList<>();
    List<Guardian> Guardians = new ArrayList<>();
    List<Friend> Friends = new ArrayList<>();
    List<FriendApply> FriendApplies = new ArrayList<>();
    List<Post> Posts = new ArrayList<>();
    List<SchNotice> SchNotices = new ArrayList<>();
    List<UserMsg> UserMsgs = new ArrayList<>();
    List<Article> Articles = new ArrayList<>();
    List<Media> Media = new ArrayList<>();
    List<Ad> Ads = new ArrayList<>();
    List<Version> Versions = new ArrayList<>();
    List<Camera> Cameras = new ArrayList<>();
    List<Menu> Menus = new ArrayList<>();
    List<Course> Courses = new ArrayList<>();
    List<Sign> Signs = new ArrayList<>();
    List<Leave> Leaves = new ArrayList<>();
    List<Position> Positions = new ArrayList<>();
    List<SafeArea> SafeAreas = new ArrayList<>();
    List<Points> ZhiDou = new ArrayList<>();
    List<Points> HongHua = new ArrayList<>();
    List<Photo> Photos = new ArrayList<>();
    List<Order> Orders = new ArrayList<>();
    List<Feedback> Feedbacks = new ArrayList<>();

    /** Tokens this server issued, each to one parent. */
    transient Map<String, Integer> tokens = new HashMap<>();
    /** Uploaded files by name, served under files/. */
    transient Map<String, byte[]> uploads = new HashMap<>();

    static Data load() {
        InputStream in = Data.class.getResourceAsStream("/com/welmevex/backend/seed.json");
        if (in == null) {
            throw new IllegalStateException("seed.json not on the class path");
        }
        try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            Data d = new Gson().fromJson(r, Data.class);
            d.tokens = new HashMap<>();
            d.uploads = new HashMap<>();
            d.resolveDates();
            return d;
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Seed dates are relative to the day the server starts (see date()). */
    private void resolveDates() {
        for (Parent p : Parents) p.CreatedDate = date(p.CreatedDate);
        for (Student s : Students) s.CreatedDate = date(s.CreatedDate);
        for (Card c : Cards) c.CreateTime = date(c.CreateTime);
        for (Friend f : Friends) f.CreatedDate = date(f.CreatedDate);
        for (FriendApply f : FriendApplies) f.CreatedDate = date(f.CreatedDate);
        for (Post p : Posts) {
            p.CreatedDate = date(p.CreatedDate);
            for (Comment c : p.Comments) c.CreatedDate = date(c.CreatedDate == null ? p.CreatedDate : c.CreatedDate);
        }
        for (SchNotice n : SchNotices) n.CreatedDate = date(n.CreatedDate);
        for (UserMsg m : UserMsgs) m.CreatedDate = date(m.CreatedDate);
        for (Menu m : Menus) m.Day = date(m.Day);
        for (Course c : Courses) c.CreatedDate = date(c.CreatedDate);
        for (Sign s : Signs) s.Time = date(s.Time);
        for (Leave l : Leaves) {
            l.BeginDate = date(l.BeginDate);
            l.EndDate = date(l.EndDate);
            l.CreateDate = date(l.CreateDate);
        }
        for (Position p : Positions) p.Time = date(p.Time);
        for (Points p : ZhiDou) p.CreatedDate = date(p.CreatedDate);
        for (Points p : HongHua) p.CreatedDate = date(p.CreatedDate);
        for (Photo p : Photos) p.CreatedDate = date(p.CreatedDate);
        for (Order o : Orders) {
            o.CreatedDate = date(o.CreatedDate);
            o.PaidDate = date(o.PaidDate);
        }
    }

    // ---------------------------------------------------------------- dates

    static final String DAY = "yyyy-MM-dd";
    static final String TIME = "yyyy-MM-dd HH:mm:ss";

    private static final Pattern REL = Pattern.compile("([TSW])([+-]\\d+)?(?:/(\\d))?( \\d\\d:\\d\\d:\\d\\d)?");

    /**
     * A seed date: "T-3 08:15:00" is three days before today at 08:15, "S-2" two weekdays before
     * today, "W-1/1" the Monday of last week. Anything else is kept as written.
     */
    static String date(String v) {
        if (v == null) {
            return null;
        }
        Matcher m = REL.matcher(v);
        if (!m.matches()) {
            return v;
        }
        Calendar c = Calendar.getInstance();
        int n = m.group(2) == null ? 0 : Integer.parseInt(m.group(2));
        switch (m.group(1)) {
            case "T":
                c.add(Calendar.DAY_OF_MONTH, n);
                break;
            case "S":
                int step = n < 0 ? -1 : 1;
                for (int i = 0; i < Math.abs(n); ) {
                    c.add(Calendar.DAY_OF_MONTH, step);
                    int w = c.get(Calendar.DAY_OF_WEEK);
                    if (w != Calendar.SATURDAY && w != Calendar.SUNDAY) {
                        i++;
                    }
                }
                break;
            default:
                c.setTime(monday(c.getTime()));
                c.add(Calendar.DAY_OF_MONTH, 7 * n + (m.group(3) == null ? 0 : Integer.parseInt(m.group(3)) - 1));
                break;
        }
        return format(c.getTime(), DAY) + (m.group(4) == null ? "" : m.group(4));
    }

    static Date monday(Date d) {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        int back = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        c.add(Calendar.DAY_OF_MONTH, -back);
        return c.getTime();
    }

    static String format(Date d, String pattern) {
        return new SimpleDateFormat(pattern).format(d);
    }

    static String now() {
        return format(new Date(), TIME);
    }

    static String today() {
        return format(new Date(), DAY);
    }

    /** Parses "yyyy-M-d" or "yyyy-MM-dd", with or without a time after it; null if it is neither. */
    static Date parseDay(String v) {
        if (v == null) {
            return null;
        }
        try {
            SimpleDateFormat f = new SimpleDateFormat(DAY);
            f.setLenient(false);
            return f.parse(v.trim().split(" ")[0]);
        } catch (ParseException e) {
            return null;
        }
    }

    static String day(String v) {
        Date d = parseDay(v);
        return d == null ? null : format(d, DAY);
    }

    static long daysBetween(Date from, Date to) {
        return Math.round((parseDay(format(to, DAY)).getTime() - parseDay(format(from, DAY)).getTime()) / 86400000.0);
    }

    static String addDays(String day, int n) {
        Calendar c = Calendar.getInstance();
        c.setTime(parseDay(day));
        c.add(Calendar.DAY_OF_MONTH, n);
        return format(c.getTime(), DAY);
    }

    static final String[] WEEK = {"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};

    static String weekName(Date d) {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        return WEEK[c.get(Calendar.DAY_OF_WEEK) - 1];
    }

    // ---------------------------------------------------------------- look-ups

    Parent parent(int id) {
        for (Parent p : Parents) if (p.ID == id) return p;
        return null;
    }

    Parent parentByName(String userName) {
        for (Parent p : Parents) if (p.UserName.equals(userName)) return p;
        return null;
    }

    Teacher teacher(int id) {
        for (Teacher t : Teachers) if (t.ID == id) return t;
        return null;
    }

    Student student(int id) {
        for (Student s : Students) if (s.ID == id) return s;
        return null;
    }

    School school(int id) {
        for (School s : Schools) if (s.ID == id) return s;
        return null;
    }

    School schoolOfClass(int classId) {
        for (School s : Schools) for (Grade g : s.Grades) for (Klass k : g.Classes) if (k.ID == classId) return s;
        return null;
    }

    Grade gradeOfClass(int classId) {
        for (School s : Schools) for (Grade g : s.Grades) for (Klass k : g.Classes) if (k.ID == classId) return g;
        return null;
    }

    Klass klass(int classId) {
        for (School s : Schools) for (Grade g : s.Grades) for (Klass k : g.Classes) if (k.ID == classId) return k;
        return null;
    }

    Card card(String code) {
        for (Card c : Cards) if (c.Code.equals(code)) return c;
        return null;
    }

    Card cardOf(Student s) {
        return s.DeviceCode == null ? null : card(s.DeviceCode);
    }

    Guardian guardian(int parentId, int studentId) {
        for (Guardian g : Guardians) if (g.ParentID == parentId && g.StudentID == studentId) return g;
        return null;
    }

    /** True if the parent is an approved guardian of the student. */
    boolean guards(int parentId, int studentId) {
        Guardian g = guardian(parentId, studentId);
        return g != null && g.Status == 0;
    }

    List<Student> children(int parentId) {
        List<Student> list = new ArrayList<>();
        for (Guardian g : Guardians) {
            if (g.ParentID == parentId && g.Status == 0 && student(g.StudentID) != null) {
                list.add(student(g.StudentID));
            }
        }
        return list;
    }

    String relationName(int relationId) {
        return relationId >= 1 && relationId <= Relations.size() ? Relations.get(relationId - 1) : "";
    }

    /** Name and picture of a user: type 1 parent, 2 teacher. */
    String userName(int type, int id) {
        if (type == 1) {
            Parent p = parent(id);
            return p == null ? "" : p.FullName;
        }
        Teacher t = teacher(id);
        return t == null ? "" : t.Name;
    }

    String userPic(int type, int id) {
        if (type == 1) {
            Parent p = parent(id);
            return p == null ? "" : p.PicSrc;
        }
        Teacher t = teacher(id);
        return t == null ? "" : t.PicSrc;
    }

    boolean friends(int aType, int aId, int bType, int bId) {
        return friendship(aType, aId, bType, bId) != null;
    }

    Friend friendship(int aType, int aId, int bType, int bId) {
        for (Friend f : Friends) {
            if ((f.AType == aType && f.AID == aId && f.BType == bType && f.BID == bId)
                    || (f.AType == bType && f.AID == bId && f.BType == aType && f.BID == aId)) {
                return f;
            }
        }
        return null;
    }

    /** Days of VIP left: each paid order, in the order paid, adds its plan's days. */
    int vipDays(int studentId) {
        List<Order> paid = new ArrayList<>();
        for (Order o : Orders) if (o.Paid && o.StudentID == studentId) paid.add(o);
        java.util.Collections.sort(paid, new java.util.Comparator<Order>() {
            @Override
            public int compare(Order a, Order b) {
                return a.PaidDate.compareTo(b.PaidDate);
            }
        });
        String end = null;
        for (Order o : paid) {
            String start = day(o.PaidDate);
            if (end != null && end.compareTo(start) > 0) {
                start = end;
            }
            Integer days = VipDays.get(String.valueOf(o.Type));
            end = addDays(start, days == null ? 0 : days);
        }
        if (end == null) {
            return 0;
        }
        return (int) Math.max(0, daysBetween(new Date(), parseDay(end)));
    }

    // ---------------------------------------------------------------- ids and keys

    private static final SecureRandom RANDOM = new SecureRandom();

    /** Letters only, so that no status code can be read into a reply that carries it. */
    static String key(int len) {
        StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len; i++) {
            sb.append((char) ('a' + RANDOM.nextInt(26)));
        }
        return sb.toString();
    }

    static String md5(String text) {
        try {
            byte[] digest = java.security.MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- files

    /**
     * A served file: an upload, or a picture, sound or app package named in the seed, made on
     * request.
     */
    byte[] file(String name) {
        if (uploads.containsKey(name)) {
            return uploads.get(name);
        }
        if (Images.containsKey(name)) {
            return png(Integer.parseInt(Images.get(name).substring(1), 16), 240, 240);
        }
        if (Sounds.containsKey(name)) {
            return wav(Sounds.get(name));
        }
        for (Version v : Versions) {
            if (name.equals(v.File)) {
                return apk(v);
            }
        }
        return null;
    }

    /** An app package: a zip archive whose one entry, "version", names the version's key and code. */
    static byte[] apk(Version v) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ZipOutputStream zip = new ZipOutputStream(out);
            zip.putNextEntry(new ZipEntry("version"));
            zip.write((v.Key + " " + v.Code).getBytes(StandardCharsets.UTF_8));
            zip.close();
            return out.toByteArray();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] png(int rgb, int w, int h) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            for (int y = 0; y < h; y++) {
                raw.write(0);
                for (int x = 0; x < w; x++) {
                    raw.write(rgb >> 16);
                    raw.write(rgb >> 8);
                    raw.write(rgb);
                }
            }
            Deflater deflater = new Deflater();
            deflater.setInput(raw.toByteArray());
            deflater.finish();
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            while (!deflater.finished()) {
                z.write(buf, 0, deflater.deflate(buf));
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            int32(ihdr, w);
            int32(ihdr, h);
            ihdr.write(new byte[]{8, 2, 0, 0, 0});
            chunk(out, "IHDR", ihdr.toByteArray());
            chunk(out, "IDAT", z.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws java.io.IOException {
        int32(out, data.length);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        int32(out, (int) crc.getValue());
    }

    private static void int32(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }

    /** One second of a tone, 8 kHz 8-bit mono WAV. */
    static byte[] wav(int hz) {
        int rate = 8000;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write('R'); out.write('I'); out.write('F'); out.write('F');
        int32le(out, 36 + rate);
        out.write('W'); out.write('A'); out.write('V'); out.write('E');
        out.write('f'); out.write('m'); out.write('t'); out.write(' ');
        int32le(out, 16);
        out.write(1); out.write(0);
        out.write(1); out.write(0);
        int32le(out, rate);
        int32le(out, rate);
        out.write(1); out.write(0);
        out.write(8); out.write(0);
        out.write('d'); out.write('a'); out.write('t'); out.write('a');
        int32le(out, rate);
        for (int i = 0; i < rate; i++) {
            out.write((int) (128 + 60 * Math.sin(2 * Math.PI * hz * i / rate)));
        }
        return out.toByteArray();
    }

    private static void int32le(ByteArrayOutputStream out, int v) {
        out.write(v);
        out.write(v >>> 8);
        out.write(v >>> 16);
        out.write(v >>> 24);
    }
}
