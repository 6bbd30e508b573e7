// Stand-in for the app maker's backend server (not available here): what every group of its paths
// shares, the request, the reply and the status replies that CommonUtils.judgeCode reads.
package com.welmevex.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

abstract class Api {

    /** One request: its parameters (query, form or multipart, names in any case) and files. */
    static class Req {
        final String path;
        final Map<String, String> params = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        final Map<String, byte[]> files = new TreeMap<>();
        final Map<String, String> fileNames = new TreeMap<>();

        Req(String path) {
            this.path = path;
        }

        String get(String name) {
            String v = params.get(name);
            return v == null ? "" : v;
        }

        int num(String name) {
            try {
                return Integer.parseInt(get(name).trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
    }

    static class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    final Data d;
    final String base;

    Api(Data d, String base) {
        this.d = d;
        this.base = base;
    }

    /** The reply for the path (lower case, without the leading "api/"), or null if not ours. */
    abstract Reply handle(String path, Req q);

    static Reply json(Object o) {
        return new Reply(200, "application/json; charset=utf-8", GSON.toJson(o).getBytes(StandardCharsets.UTF_8));
    }

    static Reply text(String s) {
        return new Reply(200, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
    }

    /** A status reply: {"ReCode":"200","Msg":""}. */
    static Reply code(int code) {
        return code(code, "");
    }

    static Reply code(int code, Object msg) {
        return json(map("ReCode", String.valueOf(code), "Msg", msg));
    }

    /** 200 ok, 210 refused, 300 no data, 500 log in again, 505 device offline. */
    static final int OK = 200, REFUSED = 210, NONE = 300, RELOGIN = 500, OFFLINE = 505, DUPLICATE = 406;

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            m.put((String) kv[i], v == null ? "" : v);
        }
        return m;
    }

    /** The parent whose token this is, or null: a token this server did not issue. */
    Data.Parent auth(Req q) {
        Integer id = d.tokens.get(q.get("Token"));
        return id == null ? null : d.parent(id);
    }

    /** A full address for a file name of the seed or an upload; full addresses and "" stay. */
    String url(String name) {
        if (name == null || name.isEmpty() || name.startsWith("http")) {
            return name == null ? "" : name;
        }
        return base + "files/" + name;
    }

    static String b64(String text) {
        return Base64.getEncoder().encodeToString((text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
    }

    /** The app sends Base64 with line breaks (android.util.Base64.DEFAULT). */
    static String unb64(String text) {
        try {
            return new String(Base64.getMimeDecoder().decode(text), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return text;
        }
    }

    static int pageCount(int rows, int size) {
        return size <= 0 ? 1 : (rows + size - 1) / size;
    }

    /** Page index starts at 1. */
    static <T> List<T> page(List<T> all, int index, int size) {
        if (size <= 0) {
            return all;
        }
        int from = Math.max(0, (Math.max(index, 1) - 1) * size);
        if (from >= all.size()) {
            return new ArrayList<>();
        }
        return new ArrayList<>(all.subList(from, Math.min(all.size(), from + size)));
    }

    /** The Student the app reads (vo.Student), as seen by one guardian. */
    Map<String, Object> student(Data.Student s, Data.Guardian g) {
        Data.Card card = d.cardOf(s);
        Data.Klass k = d.klass(s.ClassID);
        Data.Grade gr = d.gradeOfClass(s.ClassID);
        Data.School sch = d.school(s.SchoolID);
        return map("ID", s.ID,
                "ParentID", g == null ? 0 : g.ParentID,
                "TrueName", s.TrueName,
                "Sex", s.Sex,
                "Birthday", s.Birthday,
                "PicSrc", url(s.PicSrc),
                "DeviceCode", s.DeviceCode,
                "DeviceStatus", card == null ? 0 : card.Status,
                "ClassID", k == null ? 0 : s.ClassID,
                "ClassName", k == null ? "" : k.Name,
                "GradeName", gr == null ? "" : gr.Name,
                "SchoolID", s.SchoolID,
                "SchoolName", sch == null ? "" : sch.Name,
                "SchoolUrl", sch == null ? "" : base + "schools/" + sch.ID,
                "RelationID", g == null ? 0 : g.RelationID,
                "RelationName", g == null ? "" : d.relationName(g.RelationID),
                "Status", g == null ? 0 : g.Status,
                "Free", s.Free,
                "VipExpireDay", d.vipDays(s.ID),
                "RowSign", g == null ? "" : g.Sign);
    }

    List<Map<String, Object>> children(Data.Parent p) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Data.Student s : d.children(p.ID)) {
            list.add(student(s, d.guardian(p.ID, s.ID)));
        }
        return list;
    }
}
