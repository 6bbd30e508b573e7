/*
 * Provides exactly three pages, each a DishFragment_ built with a type of 0, 1 or 2, the school
 * id, and one of the lists last, current or next as a Parcelable list argument named "all".
 */
package com.welmevex.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.welmevex.fragments.DishFragment_;
import com.welmevex.vo.Dish;

import java.util.ArrayList;

public class DishPageAdapter extends FragmentPagerAdapter{
	
	/**
	 * Fixed page count; getItem returns null for any position outside 0..2.
	 */
	private final int count = 3;
	/**
	 * Passed through parcelableArrayListArg, so each Dish must be Parcelable to reach the
	 * fragment.
	 */
	ArrayList<Dish> last,current,next;
	int schid;

	public DishPageAdapter(FragmentManager fm,ArrayList<Dish> last,
			ArrayList<Dish> current,
			ArrayList<Dish> next,
			int schid) {
		super(fm);
		this.last = last;
		this.current = current;
		this.next = next;
		this.schid = schid;
	}

	@Override
	public Fragment getItem(int position) {
		
		Fragment fragment = null;
		
		switch (position) {
		
		case 0:
			fragment = DishFragment_.builder()
			.arg("type",0)
			.arg("schid", schid)
			.parcelableArrayListArg("all",last)
			.build();
			break;
			
		case 1:
			fragment = DishFragment_.builder()
			.arg("type",1)
			.arg("schid", schid)
			.parcelableArrayListArg("all",current)
			.build();
			break;
			
		case 2:
			fragment = DishFragment_.builder()
			.arg("type",2)
			.arg("schid", schid)
			.parcelableArrayListArg("all",next)
			.build();
			break;

		default:
			break;
		}
		
		return fragment;
	}

	@Override
	public int getCount(){
		return count;
	}
}
