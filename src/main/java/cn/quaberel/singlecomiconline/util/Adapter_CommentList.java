/*
 * Feeds the comment list held by View_CommentList into a ListView. getCount and getView read
 * activity.json_CommentList.arrCommentList directly, so the activity must fill that list and then
 * notify the adapter. Each row is inflated fresh and shows the user name, time and content.
 * getItem and getItemId just return the position.
 */
package cn.quaberel.singlecomiconline.util;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.quaberel.singlecomiconline.ui.View_CommentList;
import cn.quaberel.singlecomiconline284.R;

public class Adapter_CommentList extends BaseAdapter{
	
	private View_CommentList activity;
	
	public Adapter_CommentList(View_CommentList activity) {
		this.activity = activity;
	}

	public int getCount() {
		return activity.json_CommentList.arrCommentList.size();
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View view = LayoutInflater.from(activity).inflate(R.layout.listview_item_commentlist,null);
		view.setTag(position);
		// A null listener still marks the row clickable, so a tap lands on the row rather than
		// reaching the list's item-click callback.
		view.setOnClickListener(null);
		TextView tv_UserName = (TextView)view.findViewById(R.id.tv_UserName);
		TextView tv_Datetime = (TextView)view.findViewById(R.id.tv_Datetime);
		TextView tv_Content = (TextView)view.findViewById(R.id.tv_Content);
		
		tv_UserName.setText(activity.json_CommentList.arrCommentList.get(position).userName);
		tv_Datetime.setText(activity.json_CommentList.arrCommentList.get(position).datetime);
		tv_Content.setText(activity.json_CommentList.arrCommentList.get(position).content);
		return view;
	}
}
