/*
 * Binds a list of SortStuModel entries to rows that show a student's name, avatar, first guardian
 * and an alphabet header. getView reads the ClassBaby inside each model, and the size of its
 * guardian list decides which of the call, more and guardian controls appear. Taps do one of three
 * things: open a confirm dialog that calls ClassActivity.dial, start a RongIM private chat, or,
 * when there are two or more guardians, pass the rest to initPop for a popup list. The letter
 * header appears only on the first row whose sort letter matches this row's, found through
 * getSectionForPosition and getPositionForSection.
 */
package com.welmevex.adapter;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welmevex.parents.ClassActivity;
import com.welmevex.parents.R;
import com.welmevex.utils.CommonUtils;
import com.welmevex.utils.LogUtils;
import com.welmevex.vo.ClassBaby;
import com.welmevex.vo.SortStuModel;
import com.bigkoo.alertview.AlertView;
import com.bigkoo.alertview.OnItemClickListener;
import com.bumptech.glide.Glide;

import de.hdodenhof.circleimageview.CircleImageView;

import io.rong.imkit.RongIM;

import java.util.ArrayList;
import java.util.List;

/**
 * 学生适配器
 *
 */
public class ClassAdapter extends BaseAdapter{
	
	/**
	 * Rows in display order, held as passed in; getCount reports 0 when this is null.
	 */
	private List<SortStuModel> items;
	/**
	 * Typed as ClassActivity rather than Context because rows call its dial method and pass it to
	 * AlertView, Glide and RongIM.
	 */
	private ClassActivity context;
	
	public ClassAdapter(ClassActivity context, List<SortStuModel> items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items==null?0:items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		// View holder pattern: a fresh row looks up its child views once and stores the holder as
		// its tag, and a recycled row reads the holder back from the tag.
		if(convertView==null){
			holder = new ViewHolder();
			
			convertView=View.inflate(context.getApplicationContext(),
					R.layout.class_item, null);
			holder.imgMore = (ImageView) convertView.findViewById(R.id.img_more);
			holder.imgCall = (ImageView) convertView.findViewById(R.id.img_call);
			holder.tvParent = (Button) convertView.findViewById(R.id.tv_parent);
			holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
			holder.tvLetter = (TextView) convertView.findViewById(R.id.catalog);
			holder.avatar = (CircleImageView) convertView.findViewById(R.id.iv_avatar);
			
			convertView.setTag(holder);
			// autoLayout runs only on newly inflated rows, not on recycled ones.
			CommonUtils.autoLayout(convertView);
		}
		else{
			holder=(ViewHolder) convertView.getTag();
		}
		
		final SortStuModel model = items.get(position);
		final ClassBaby itemEntity = model.classBaby;
		holder.tvName.setText(itemEntity.getName());
		// The dstu drawable shows while the avatar loads and again if loading fails.
		Glide.with(context)
		.load(itemEntity.getPicSrc()).dontAnimate()
		.placeholder(R.drawable.dstu).error(R.drawable.dstu)
		.into(holder.avatar);
		
		final List<ClassBaby.Moniter> parents = itemEntity.getList();
		
		// A null guardian list hides all three controls, the same as an empty list below; every
		// branch sets visibility explicitly because recycled rows keep the state of the student
		// they showed before.
		if(parents==null){
			holder.imgMore.setVisibility(View.GONE);
			holder.imgCall.setVisibility(View.GONE);
			holder.tvParent.setVisibility(View.GONE);
		}else{
			/**
			 * 获取监护人
			 */
			int size = parents.size();
			if(size>0){
				holder.tvParent.setVisibility(View.VISIBLE);
				// Only the first guardian appears on the row: "role name" when a name exists,
				// otherwise student name + R.string.de + role.
				final ClassBaby.Moniter moniter = parents.get(0);
				String parentName = parents.get(0).getName();
				if(TextUtils.isEmpty(parentName)){
					holder.tvParent.setText(
							itemEntity.getName()+context.getString(R.string.de)+moniter.getRoleName());
				}else{
					holder.tvParent.setText(moniter.getRoleName()+" "+parentName);
				}
				
				/**
				 * 电话号码
				 */
				if(moniter.getIsTelShow()==0){
					holder.imgCall.setVisibility(View.VISIBLE);
				}
				else{
					holder.imgCall.setVisibility(View.GONE);
				}
				holder.imgCall.setOnClickListener(new View.OnClickListener() {
					
					@Override 
					public void onClick(View v) {
						// The prompt is built inline in English when CommonUtils.isEng() is true,
						// otherwise from string resources, and it always refers to the first
						// guardian.
						new AlertView(context.getString(R.string.tip), 
								CommonUtils.isEng()?"Call "+itemEntity.getName()+"'s "+parents.get(0).getRoleName()+" ?":
									context.getString(R.string.que_ren_gei)+itemEntity.getName()+context.getString(R.string.de)+
								parents.get(0).getRoleName()+context.getString(R.string.call),
								context.getString(R.string.cancel),
								new String[]{context.getString(R.string.confirm)},
								null, context, AlertView.Style.Alert, new OnItemClickListener() {
									
									@Override
									public void onItemClick(Object o, int which) {
										// 0 is the index of the single entry in the button array,
										// the confirm button; that choice dials the first
										// guardian's number.
										if(which==0){
											context.dial(parents.get(0).getTel());
										}
									}
								}).show();
					}
				});
				
				// Reset to GONE first so a recycled row that showed the more icon does not keep
				// it.
				holder.imgMore.setVisibility(View.GONE);
				// With several guardians the label turns blue, and a tap passes a copy of the list
				// without its first entry to initPop; for example, 3 guardians list guardians 2
				// and 3. Copying leaves the model's own list unchanged.
				if(size>1){
					holder.imgMore.setVisibility(View.VISIBLE);
					holder.tvParent.setTextColor(Color.BLUE);
					holder.tvParent.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							List<ClassBaby.Moniter> selParent = new ArrayList<ClassBaby.Moniter>();
							selParent.addAll(parents);
							selParent.remove(0);
							initPop(itemEntity,selParent);
						}
					});
				}else{
					// With one guardian the label is black, and a tap opens a RongIM chat with
					// that guardian's IM id, titled "name" + newline + student + R.string.de +
					// role.
					holder.tvParent.setTextColor(Color.BLACK);
					final ClassBaby.Moniter p = parents.get(0);
					holder.tvParent.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							RongIM.getInstance().startPrivateChat(context, 
									p.getImid(),
									p.getName()+"\n"+itemEntity.getName()
									+context.getString(R.string.de)+p.getRoleName());
						}
					});
				}
			}else if(size==0){
				holder.imgMore.setVisibility(View.GONE);
				holder.imgCall.setVisibility(View.GONE);
				holder.tvParent.setVisibility(View.GONE);
			}
		}
		
		// The section is the character code of this row's first sort letter; for example, letters
		// A, A, B put headers on rows 0 and 2 and hide it on row 1.
		int section = getSectionForPosition(position);

		if (position == getPositionForSection(section)) {
			holder.tvLetter.setVisibility(View.VISIBLE);
			holder.tvLetter.setText(model.getSortLetters());
		} else {
			holder.tvLetter.setVisibility(View.GONE);
		}
		
		return convertView;
	}
	
	/**
	 * Shows the remaining guardians in a ListView from pop_lv, placed inside a cancelable
	 * AlertView that has no buttons; each entry offers a chat icon and a call icon.
	 */
	private void initPop(final ClassBaby student,final List<ClassBaby.Moniter> parents){
		final LayoutInflater inflater=(LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.pop_lv, null);
		ListView lv = (ListView) layout.findViewById(R.id.lv);
		BaseAdapter adapter = new BaseAdapter() {
			
			@Override
			public int getCount() {
				return parents.size();
			}
			
			@Override
			public Object getItem(int position) {
				return parents.get(position);
			}
			
			@Override
			public long getItemId(int position) {
				return position;
			}
			
			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				
				// Rows inflate only when not recycled, but every bind below looks up the child
				// views again and reapplies autoLayout.
				if(convertView==null){
					convertView=inflater.inflate(R.layout.pop_sel_contact, parent, false);
				}

				TextView name = (TextView) convertView.findViewById(R.id.tv);
				ImageView msg = (ImageView) convertView.findViewById(R.id.contact);
				ImageView call = (ImageView) convertView.findViewById(R.id.call);
				
				CommonUtils.autoLayout(convertView);
				final ClassBaby.Moniter moniter = parents.get(position);
				String parentName = moniter.getName();
				
				// INVISIBLE, unlike GONE, keeps the call icon's space, so rows stay aligned when a
				// number is hidden.
				if(moniter.getIsTelShow()==0){
					call.setVisibility(View.VISIBLE);
				}else{
					call.setVisibility(View.INVISIBLE);
				}
				
				// The label is the role alone when the name is empty, otherwise the role, five
				// spaces and the name.
				if(TextUtils.isEmpty(parentName)){
					name.setText(parents.get(position).getRoleName());
				}else{
					name.setText(parents.get(position).getRoleName()+"     "+parentName);
				}
				
				msg.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						String nameTxt = moniter.getName();
						// Without a guardian name, the chat title becomes "student + R.string.de +
						// role" followed by the R.string.chat text on a new line.
						if(TextUtils.isEmpty(nameTxt)){
							nameTxt = student.getName()+context.getString(R.string.de)+
									moniter.getRoleName()+"\n"+context.getString(R.string.chat);
						}
						else{
							nameTxt = nameTxt+
									"\n"+student.getName()+context.getString(R.string.de)+moniter.getRoleName();
						}
						RongIM.getInstance()
						.startPrivateChat(context, moniter.getImid(),nameTxt);
					}
				});
				
				call.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						context.dial(moniter.getTel());
					}
				});
				
				return convertView;
			}
		};
		
		lv.setAdapter(adapter);
		
		// Title is R.string.select + student name + R.string.de_ren; with no message or buttons,
		// the item listener only logs the position.
		AlertView alertView = new AlertView(context.getString(R.string.select)+student.getName()+context.getString(R.string.de_ren), 
				null, null, null, null,
				context, AlertView.Style.Alert, new com.bigkoo.alertview.OnItemClickListener() {
					
					@Override
					public void onItemClick(Object o, int position) {
						LogUtils.e(position+"");
					}
				}).setCancelable(true);
		
		// The guardian list is attached as an extra view before show() is called.
		alertView.addExtView(layout);
		
		alertView.show();
	}

	/**
	 * 根据ListView的当前位置获取分类的首字母的Char ascii值
	 */
	public int getSectionForPosition(int position) {
		// Returns the first sort letter as an int, e.g. "B" gives 66; charAt(0) throws if the sort
		// letters are an empty string.
		return items.get(position).getSortLetters().charAt(0);
	}

	/**
	 * 根据分类的首字母的Char ascii值获取其第一次出现该首字母的位置
	 */
	public int getPositionForSection(int section) {

		// Linear scan that compares the uppercased first letter of each row with section,
		// returning the first match or -1 when none matches; getView runs it on every bind.
		for (int i = 0; i < getCount(); i++) {
			String sortStr = items.get(i).getSortLetters();
			char firstChar = sortStr.toUpperCase().charAt(0);
			if (firstChar == section) {
				return i;
			}
		}
		return -1;
	}
	
	static class ViewHolder{
		private ImageView imgCall;	
		private ImageView imgMore;
		private Button tvParent;
		private TextView tvName;
		private CircleImageView avatar;
		
		private TextView tvLetter;
	}
	
}
