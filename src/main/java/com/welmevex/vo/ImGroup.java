package com.welmevex.vo;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * A class group chat as the chat list shows it: id is the group's chat id ("C_" + class id),
 * name the class name.
 */
@Table(name = "imGroup")
public class ImGroup {

    @Column(name = "id", isId = true, autoGen = false)
    public String id;

    @Column(name = "name")
    public String name;

    @Column(name = "pic")
    public String pic;

    public ImGroup() {
        super();
    }

    public ImGroup(String pic, String name, String id) {
        this.pic = pic;
        this.name = name;
        this.id = id;
    }
}
