package com.welmevex.vo;

public class SortStuModel {

    public ClassBaby classBaby;
    private String sortLetters;

    public SortStuModel(ClassBaby name, String sortLetters) {
        this.classBaby = name;
        this.sortLetters = sortLetters;
    }


    public SortStuModel(){}
    /**
     * This reads through classBaby, so it throws NullPointerException if the no-arg constructor
     * was used and setName was never called.
     */
    public String getName() {
        return classBaby.getName();
    }

    public void setName(ClassBaby name) {
        this.classBaby = name;
    }

    public String getSortLetters() {
        return sortLetters;
    }

    public void setSortLetters(String sortLetters) {
        this.sortLetters = sortLetters;
    }

}
