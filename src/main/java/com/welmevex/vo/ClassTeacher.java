/*
 * Holds a class teacher's id, IM id, name, picture and phone, all set together by the one
 * constructor and read as public fields.
 */
package com.welmevex.vo;

public class ClassTeacher {

    public int id;
    public String imid;
    public String name;
    public String pic;

    public String tel;

    public ClassTeacher(int id, String imid, String name, String pic, String tel) {
        this.id = id;
        this.imid = imid;
        this.name = name;
        this.pic = pic;
        this.tel = tel;
    }


}
