/*
 * Orders students by their sort-letter string: "@" sorts first, "#" sorts last, and all other
 * values compare lexically with String.compareTo.
 */
package com.welmevex.utils;

import com.welmevex.vo.SortStuModel;

import java.util.Comparator;

//首字母比较
public class StudentComparator implements Comparator<SortStuModel> {

	@Override
	public int compare(SortStuModel lhs, SortStuModel rhs) {
		if (lhs.getSortLetters().equals(rhs.getSortLetters())) {
				return 0;
		} else if (lhs.getSortLetters().equals("@")|| rhs.getSortLetters().equals("#")) {
				return -1;
		} else if (lhs.getSortLetters().equals("#")|| rhs.getSortLetters().equals("@")) {
				return 1;
		} else {
				return lhs.getSortLetters().compareTo(rhs.getSortLetters());
		}
	}

	

}
