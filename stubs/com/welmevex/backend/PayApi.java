// Stand-in for the app maker's backend server (not available here): VIP prices, orders and
// payments (api/VipPrice, Pay). An order is paid only when the payment service says so
// (POST api/Pay/Notify with OrderNo); each paid order adds its plan's days to the child's VIP days.
package com.welmevex.backend;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

class PayApi extends Api {

    private static final String[] PLANS = {"1", "Month", "3", "Month3", "6", "Month6", "12", "Year"};

    private KeyPair merchantKey;

    PayApi(Data d, String base) {
        super(d, base);
    }

    @Override
    Reply handle(String path, Req q) {
        if (path.equals("pay/notify")) {
            for (Data.Order o : d.Orders) {
                if (o.OrderNo.equals(q.get("OrderNo"))) {
                    if (!o.Paid) {
                        o.Paid = true;
                        o.PaidDate = Data.now();
                    }
                    return text("success");
                }
            }
            return text("fail");
        }
        if (!path.startsWith("vipprice/") && !path.startsWith("pay/")) {
            return null;
        }
        Data.Parent me = auth(q);
        if (me == null) {
            return code(RELOGIN);
        }
        switch (path) {
            case "vipprice/getbyschoolid":
                Data.School sch = d.school(q.num("SchoolID"));
                if (sch == null || sch.VipPrice == null) {
                    return code(NONE);
                }
                return json(sch.VipPrice);
            case "pay/getsign":
                Data.Order ali = order(me, q, "alipay");
                return ali == null ? code(NONE) : alipay(ali);
            case "pay/wxorder":
                Data.Order wx = order(me, q, "wxpay");
                return wx == null ? code(NONE) : wxpay(wx);
            case "pay/getallbyuid":
                return history(me, q);
        }
        return null;
    }

    /** A new unpaid order for a plan (Type 1, 3, 6 or 12 months) at the child's school's price. */
    private Data.Order order(Data.Parent me, Req q, String channel) {
        Data.Student s = d.student(q.num("StuID"));
        if (s == null || !d.guards(me.ID, s.ID)) {
            return null;
        }
        Data.School sch = d.school(s.SchoolID);
        String type = String.valueOf(q.num("Type"));
        Integer money = null;
        for (int i = 0; i < PLANS.length; i += 2) {
            if (PLANS[i].equals(type) && sch != null && sch.VipPrice != null) {
                money = sch.VipPrice.get(PLANS[i + 1]);
            }
        }
        if (money == null || !d.VipDays.containsKey(type)) {
            return null;
        }
        Data.Order o = new Data.Order();
        o.OrderNo = "VIP" + Data.format(new Date(), "yyyyMMddHHmmss") + Data.key(6).toUpperCase();
        o.ParentID = me.ID;
        o.StudentID = s.ID;
        o.Type = q.num("Type");
        o.Money = money;
        o.Channel = channel;
        o.CreatedDate = Data.now();
        d.Orders.add(o);
        return o;
    }

    private String subject(Data.Order o) {
        return d.student(o.StudentID).TrueName + " VIP " + o.Type;
    }

    /** {"OrderInfo": the order string, "Sign": its SHA1withRSA signature in Base64}. */
    private Reply alipay(Data.Order o) {
        String info = "partner=\"" + d.Pay.AlipayPartner + "\"&seller_id=\"" + d.Pay.AlipaySeller
                + "\"&out_trade_no=\"" + o.OrderNo + "\"&subject=\"" + subject(o) + "\"&body=\"" + subject(o)
                + "\"&total_fee=\"" + o.Money + ".00\"&notify_url=\"" + base + "api/Pay/Notify"
                + "\"&service=\"mobile.securitypay.pay\"&payment_type=\"1\"&_input_charset=\"utf-8\"&it_b_pay=\"30m\"";
        try {
            // The signature uses a random 1024-bit RSA key pair made on first use and kept in this
            // object, not a merchant key registered with Alipay, so Alipay's own check of this
            // signature would fail.
            if (merchantKey == null) {
                KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
                gen.initialize(1024);
                merchantKey = gen.generateKeyPair();
            }
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initSign(merchantKey.getPrivate());
            sig.update(info.getBytes(StandardCharsets.UTF_8));
            return json(map("OrderInfo", info, "Sign", Base64.getEncoder().encodeToString(sig.sign())));
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** {"m_values": the fields of a pay request, signed with the merchant key (MD5, upper case)}. */
    private Reply wxpay(Data.Order o) {
        Map<String, String> m = new TreeMap<>();
        m.put("appid", d.Pay.WxAppId);
        m.put("partnerid", d.Pay.WxPartnerId);
        // The order number is sent as prepayid, but the WeChat Pay app call expects the prepay id
        // that WeChat's unified order request returns.
        m.put("prepayid", o.OrderNo);
        m.put("noncestr", Data.key(16));
        m.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        m.put("package", "Sign=WXPay");
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : m.entrySet()) {
            sb.append(e.getKey()).append('=').append(e.getValue()).append('&');
        }
        sb.append("key=").append(d.Pay.WxKey);
        m.put("sign", Data.md5(sb.toString()).toUpperCase());
        return json(map("m_values", m));
    }

    /** The parent's paid orders, newest first. */
    private Reply history(Data.Parent me, Req q) {
        List<Data.Order> paid = new ArrayList<>();
        for (Data.Order o : d.Orders) if (o.Paid && o.ParentID == me.ID) paid.add(0, o);
        Collections.sort(paid, new Comparator<Data.Order>() {
            @Override
            public int compare(Data.Order a, Data.Order b) {
                return b.PaidDate.compareTo(a.PaidDate);
            }
        });
        List<Object> items = new ArrayList<>();
        for (Data.Order o : page(paid, q.num("PageIndex"), q.num("PageSize"))) {
            Data.Student s = d.student(o.StudentID);
            items.add(map("TrueName", s == null ? "" : s.TrueName, "Type", o.Type, "Money", String.valueOf(o.Money),
                    "OrderNo", o.OrderNo, "CreatedDate", o.PaidDate));
        }
        if (items.isEmpty()) {
            return code(NONE);
        }
        return json(map("PageCount", pageCount(paid.size(), q.num("PageSize")), "List", items));
    }
}
