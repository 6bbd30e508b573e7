/*
 * Builds an expandable list with one group per Dish and exactly one child per group that shows the
 * day's five meal slots. The constructor calls parseDish, which writes a weekday label into each
 * Dish in place through CommonUtils.getWeek; entries added to the list later get no label. Group
 * headers change background color and arrow icon with expansion state. Child slots fall back to
 * the no_dish text in grey when a value is empty or the literal string "null".
 */
package com.welmevex.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welmevex.parents.R;
import com.welmevex.utils.CommonUtils;
import com.welmevex.vo.Dish;

import java.util.List;

/**
 * 菜单列表
 */
public class DishAdapter extends BaseExpandableListAdapter{
	
	private List<Dish> allDish;
	private Context context;

	/**
	 * Child row holder: zao, zhong and wan hold breakfast, lunch and dinner, and the Plus fields
	 * hold the added breakfast and lunch items, as getChildView binds them.
	 */
	static class ViewHolder{
		public TextView tvZao;
		public TextView tvZaoPlus;
        public TextView tvZhong;
        public TextView tvZhongPlus;
        public TextView tvWan;
	}
	
	/**
	 * Group header holder; title is the layout whose background color marks expansion, and img is
	 * the arrow icon.
	 */
	static class ViewHolder2{
		public TextView tvWeek;
		public TextView tvDate;
		public View title;
		public ImageView img;
	}
	
	public DishAdapter(Context context,List<Dish> all) {
		this.context = context;
		this.allDish = all;
		parseDish();
	}
	
	/**
	 * Runs once, from the constructor; it reads the Day field directly and stores the weekday on
	 * the same Dish objects the caller holds.
	 */
	void parseDish(){
		for(Dish dish : allDish){
			dish.setWeek(CommonUtils.getWeek(context,dish.Day));
		}
	}

	@Override
	public int getGroupCount() {
		return allDish.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Each day has one child, and getChild returns the same Dish as its group.
		return 1;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return allDish.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return allDish.get(groupPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Group ids are group positions, and the single child's id is always 0.
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		ViewHolder2 viewHolder;
		if(convertView==null){
			
			viewHolder = new ViewHolder2();
			
			convertView = LayoutInflater.from(context)
			.inflate(R.layout.view_header2, parent,false);
			
			viewHolder.tvWeek = (TextView) convertView.findViewById(R.id.header_text);
			// The weekday label goes into header_text and the date into header_week.
			viewHolder.tvDate = (TextView) convertView.findViewById(R.id.header_week);
			viewHolder.title = convertView.findViewById(R.id.layout);
			viewHolder.img = (ImageView) convertView.findViewById(R.id.img_indi);
			
			convertView.setTag(viewHolder);
		}
		else{
			viewHolder = (ViewHolder2) convertView.getTag();
		}
		
		if(allDish.size()>0){
			Dish dish = allDish.get(groupPosition);
			
			// Expanded headers get #ed8f5c and the up arrow, collapsed ones #2c9ed0 and the down
			// arrow; both branches set both values because header views are recycled.
			if(isExpanded){
				viewHolder.title.setBackgroundColor(Color.parseColor("#ed8f5c"));
				viewHolder.img.setImageResource(R.drawable.up_a);
			}
			else{
				viewHolder.title.setBackgroundColor(Color.parseColor("#2c9ed0"));
				viewHolder.img.setImageResource(R.drawable.down_a);
			}
			
			viewHolder.tvWeek.setText(dish.getWeek());
			viewHolder.tvDate.setText(dish.getDay());
		}
		
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		
		ViewHolder viewHolder;
		
		if(convertView==null){
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.view_content2, parent,false);
			
			viewHolder.tvZao = (TextView) convertView.findViewById(R.id.tv_zao);
			viewHolder.tvZaoPlus = (TextView) convertView.findViewById(R.id.tv_zaoplus);
			viewHolder.tvZhong = (TextView) convertView.findViewById(R.id.tv_wu);
			viewHolder.tvZhongPlus = (TextView) convertView.findViewById(R.id.tv_wuplus);
			viewHolder.tvWan = (TextView) convertView.findViewById(R.id.tv_wan);
			
			convertView.setTag(viewHolder);
		
		}else{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		Dish dish = allDish.get(groupPosition);
		
		// Each slot shows its text in black, or R.string.no_dish in grey #9e9e9e when the value is
		// empty or "null"; text and color are both set each time because child views are recycled.
		if(!TextUtils.isEmpty(dish.getBreakfast())&&!"null".equals(dish.getBreakfast())){
			viewHolder.tvZao.setText(dish.getBreakfast());
			viewHolder.tvZao.setTextColor(Color.BLACK);
		}else{
			viewHolder.tvZao.setText(context.getString(R.string.no_dish));
			viewHolder.tvZao.setTextColor(Color.parseColor("#9e9e9e"));
		}
		
		if(!TextUtils.isEmpty(dish.getAddBreakfast())&&!"null".equals(dish.getAddBreakfast())){
			viewHolder.tvZaoPlus.setText(dish.getAddBreakfast());
			viewHolder.tvZaoPlus.setTextColor(Color.BLACK);
		}else{
			viewHolder.tvZaoPlus.setText(context.getString(R.string.no_dish));
			viewHolder.tvZaoPlus.setTextColor(Color.parseColor("#9e9e9e"));
		}
		
		if(!TextUtils.isEmpty(dish.getLunch())&&!"null".equals(dish.getLunch())){
			viewHolder.tvZhong.setText(dish.getLunch());
			viewHolder.tvZhong.setTextColor(Color.BLACK);
		}else{
			viewHolder.tvZhong.setText(context.getString(R.string.no_dish));
			viewHolder.tvZhong.setTextColor(Color.parseColor("#9e9e9e"));
		}
		
		if(!TextUtils.isEmpty(dish.getAddLunch())&&!"null".equals(dish.getAddLunch())){
			viewHolder.tvZhongPlus.setText(dish.getAddLunch());
			viewHolder.tvZhongPlus.setTextColor(Color.BLACK);
		}else{
			viewHolder.tvZhongPlus.setText(context.getString(R.string.no_dish));
			viewHolder.tvZhongPlus.setTextColor(Color.parseColor("#9e9e9e"));
		}
		
		if(!TextUtils.isEmpty(dish.getDinner())&&!"null".equals(dish.getDinner())){
			viewHolder.tvWan.setText(dish.getDinner());
			viewHolder.tvWan.setTextColor(Color.BLACK);
		}else{
			viewHolder.tvWan.setText(context.getString(R.string.no_dish));
			viewHolder.tvWan.setTextColor(Color.parseColor("#9e9e9e"));
		}
		
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}


}
