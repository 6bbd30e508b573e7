package com.welmevex.vo;

public class SortStuModel {

    public ClassBaby classBaby;
    private String sortLetters;

    public SortStuModel(ClassBaby classBaby, String sortLetters) {
        this.classBaby = classBaby;
        this.sortLetters = sortLetters;
    }


    public SortStuModel(){}
    /**
     * This reads through classBaby, so it throws NullPointerException if the no-arg constructor
     * was used and setClassBaby was never called.
     */
    public String getName() {
        return classBaby.getName();
    }

    public void setClassBaby(ClassBaby classBaby) {
        this.classBaby = classBaby;
    }

    public String getSortLetters() {
        return sortLetters;
    }

    public void setSortLetters(String sortLetters) {
        this.sortLetters = sortLetters;
    }

}
