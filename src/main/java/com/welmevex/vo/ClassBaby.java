package com.welmevex.vo;

import java.util.List;

/**
 * A child of a class list, with the guardians (Moniter) that can be reached about the child.
 */
public class ClassBaby {

    private String name;
    private String picSrc;
    private List<Moniter> list;

    public ClassBaby(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getPicSrc() {
        return picSrc;
    }

    public void setPicSrc(String picSrc) {
        this.picSrc = picSrc;
    }

    public List<Moniter> getList() {
        return list;
    }

    public void setList(List<Moniter> list) {
        this.list = list;
    }

    /**
     * A guardian: chat id, whether the phone may be shown (0 = shown), name, relation to the
     * child, phone and picture.
     */
    public static class Moniter {

        private String imid;
        private int isTelShow;
        private String name;
        private String roleName;
        private String tel;
        public String picSrc;

        public Moniter(String imid, int isTelShow, String name, String roleName, String tel, String picSrc) {
            this.imid = imid;
            this.isTelShow = isTelShow;
            this.name = name;
            this.roleName = roleName;
            this.tel = tel;
            this.picSrc = picSrc;
        }

        public String getImid() {
            return imid;
        }

        public int getIsTelShow() {
            return isTelShow;
        }

        public String getName() {
            return name;
        }

        public String getRoleName() {
            return roleName;
        }

        public String getTel() {
            return tel;
        }
    }
}
