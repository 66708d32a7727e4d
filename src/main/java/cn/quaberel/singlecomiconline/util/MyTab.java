/*
 * Builds a row of tabs inside an existing LinearLayout of the activity and keeps their selected,
 * normal and disabled looks in step. Each add creates a vertical container holding a title view
 * and an optional subtitle view. It records them in three parallel lists plus an Item of resource
 * ids, and tags the container with its index. A click reads that tag and calls setMyTabPosition,
 * which restyles the enabled tabs and then reports a position to the registered OnClickListener.
 */
package cn.quaberel.singlecomiconline.util;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import cn.quaberel.singlecomiconline284.R;

import java.util.ArrayList;

public class MyTab {
	public Context context;
	/**
	 * arrSmallLL, arrTabDrawable, arrTabTitle2 and arrItem are parallel: index i in each belongs
	 * to the tab that was added i-th.
	 */
	public ArrayList<LinearLayout> arrSmallLL;
	public ArrayList<TextView> arrTabDrawable;
	public ArrayList<TextView> arrTabTitle2;

	LinearLayout ll;

	int myTabPosition;// 当前位置
	public int style;// 样式
	public static final int STYLE_TAB = 1;
	public static final int STYLE_TABBUTTON = 2;
	public int containerId;
	public int textSize;
	ArrayList<Item> arrItem;

	OnClickListener listener;

	public static interface OnClickListener {
		public abstract void onClick(int position);
	}

	public void setOnClickListener(OnClickListener onclickListener) {
		listener = onclickListener;
	}

	/**
	 * Calls the listener directly, so setOnClickListener must be called before any tab is clicked
	 * or selected.
	 */
	public void click(int position) {
		listener.onClick(position);
	}

	/**
	 * @param context
	 * @param containerId
	 *            要放的层Id
	 * @param style
	 *            样式
	 * @param textsize
	 *            字体大小
	 */
	public MyTab(Context context, int style, int containerId, int textsize) {
		this.context = context;
		this.style = style;
		this.containerId = containerId;
		this.textSize = textsize;
		arrSmallLL = new ArrayList<LinearLayout>();
		arrTabDrawable = new ArrayList<TextView>();
		arrTabTitle2 = new ArrayList<TextView>();
		arrItem = new ArrayList<Item>();

		// The context has to be an Activity whose layout contains containerId; the container's
		// existing children are removed first.
		ll = (LinearLayout) (((Activity) context).findViewById(containerId));

		ll.removeAllViews();
		ll.setGravity(Gravity.CENTER);

	}

	public void add(String title) {
		// Only STYLE_TAB and STYLE_TABBUTTON have defaults; any other style adds nothing.
		if (this.style == STYLE_TAB) {
			add(title, null, R.color.tab_normal, R.color.tab_selected,
					R.color.tab_disabled, R.drawable.tab_normal,
					R.drawable.tab_selected, R.drawable.tab_normal);

		} else if (this.style == STYLE_TABBUTTON) {
			add(title, null, R.color.tab_normal, R.color.tab_selected,
					R.color.tab_disabled, R.drawable.tabbutton_left_normal,
					R.drawable.tabbutton_left_pressed,
					R.drawable.tabbutton_left_normal);
		}
	}

	public void add(String title, String subTitle, int textColor_normal,
			int textColor_selected, int textColor_Disabled,
			int drawable_Normal, int drawable_Selected, int drawable_Disabled) {
		LinearLayout smallLL = new LinearLayout(context);
		smallLL.setOrientation(LinearLayout.VERTICAL);
		smallLL.setOnClickListener(onClickListener);
		// The tag is the index this tab will have in the lists, and onClickListener reads it back.
		smallLL.setTag(arrTabDrawable.size());

		TextView tv1 = new TextView(context);
		// The subtitle view is created and stored even without a subtitle, so arrTabTitle2 stays
		// aligned with the other lists; it is only attached when subTitle is not null.
		TextView tv2 = new TextView(context);
		tv1.setText(title);
		tv1.setTextSize(textSize);
		tv1.setGravity(Gravity.CENTER);
		tv1.setBackgroundResource(drawable_Normal);
		tv1.setTextColor(context.getResources().getColor(textColor_normal));

		smallLL.addView(tv1, new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT, 1));

		if (subTitle != null) {
			tv2.setText(subTitle);
			tv2.setTextSize(textSize);
			tv2.setGravity(Gravity.CENTER);
			tv2.setTextColor(context.getResources().getColor(R.color.text1));

			smallLL.addView(tv2, new LayoutParams(LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT, 1));
		}

		ll.addView(smallLL, new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT, 1));

		arrSmallLL.add(smallLL);
		arrTabDrawable.add(tv1);
		arrTabTitle2.add(tv2);

		Item item = new Item(title, textColor_normal, textColor_selected,
				textColor_Disabled, drawable_Normal, drawable_Selected,
				drawable_Disabled);
		arrItem.add(item);
	}

	public void setEnabled(int position, boolean enabled) {
		// The disabled background and subtitle colour are applied whatever the value of enabled.
		// Later, setMyTabPosition restores the normal look only for tabs that report enabled.
		arrTabDrawable.get(position).setBackgroundResource(
				arrItem.get(position).drawable_Disabled);
		arrTabDrawable.get(position).setEnabled(enabled);
		arrTabTitle2.get(position).setTextColor(
				context.getResources().getColor(
						arrItem.get(position).textColor_Disabled));
		arrSmallLL.get(position).setEnabled(enabled);
	}

	public void setMyTabPosition(int position) {
		// Resets every enabled tab to its normal look, then gives the tab at position the selected
		// look; disabled tabs are left untouched.
		for (int i = 0; i < arrItem.size(); i++) {
			if (arrTabDrawable.get(i).isEnabled()) {
				arrTabDrawable.get(i).setBackgroundResource(
						arrItem.get(i).drawable_Normal);
				arrTabDrawable.get(i).setTextColor(
						context.getResources().getColor(
								arrItem.get(i).textColor_Normal));
				arrTabTitle2.get(i).setTextColor(
						context.getResources().getColor(
								arrItem.get(i).textColor_Normal));

				if (i == position) {
					myTabPosition = i;

					arrTabDrawable.get(position).setBackgroundResource(
							arrItem.get(i).drawable_Selected);

					arrTabDrawable
							.get(i)
							.setTextColor(
									context.getResources().getColor(
											arrItem.get(i).textColor_Selected));

					arrTabTitle2
							.get(i)
							.setTextColor(
									context.getResources().getColor(
											arrItem.get(i).textColor_Selected));
				}
			}
		}

		// If position is disabled or out of range, myTabPosition keeps its previous value and the
		// listener receives that one.
		click(myTabPosition);
	}

	/**
	 * Per-tab resource ids, kept so the looks can be reapplied on selection and on disabling.
	 */
	public class Item {
		public String title;
		public int textColor_Normal;
		public int textColor_Selected;
		public int textColor_Disabled;

		public int drawable_Normal;
		public int drawable_Selected;
		public int drawable_Disabled;

		public Item(String title, int textColor_Normal,
				int textColor_Selected, int textColor_Disabled,
				int drawable_Normal, int drawable_Selected,
				int drawable_Disabled) {
			this.title = title;
			this.textColor_Normal = textColor_Normal;
			this.textColor_Selected = textColor_Selected;
			this.textColor_Disabled = textColor_Disabled;

			this.drawable_Normal = drawable_Normal;
			this.drawable_Selected = drawable_Selected;
			this.drawable_Disabled = drawable_Disabled;
		}
	}

	public View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			LinearLayout smallLL = (LinearLayout) v;
			// The tag was set in add, so it equals the tab's index in the lists.
			myTabPosition = (Integer) smallLL.getTag();

			setMyTabPosition(myTabPosition);
		}
	};
}
