/*
 * Sets the ListView's selector from the position of the row pressed, so the press highlight
 * matches that row's rounded corners. The first row gets rounded top corners, the last row rounded
 * bottom corners, a sole row full rounding, and other rows the plain shape. Interception itself is
 * left to ListView.
 */
package cn.quaberel.singlecomiconline.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.quaberel.singlecomiconline284.R;

public class MyListView extends ListView {

	public MyListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyListView(Context context) {
		super(context);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// 根据按下的项目位置选择圆角背景

			// pointToPosition()
			// 返回目前滑倒的项目索引(从0开始的索引)，ev.getX(),ev.getY()表示的是在容器组件里面的坐标
			int position = pointToPosition((int) ev.getX(), (int) ev.getY());

			// A press outside any row leaves the selector as it was. With five rows, 0 gets the
			// top shape, 4 the bottom shape and 1 to 3 the plain shape; a one-row list matches
			// position 0 and the last index together and gets full rounding.
			if (position != AdapterView.INVALID_POSITION) {
				if (position == 0) {
					if (position == getAdapter().getCount() - 1) {
						setSelector(R.drawable.cornerlistview_corner_round);
					} else {
						setSelector(R.drawable.cornerlistview_corner_round_top);
					}
				} else if (position == getAdapter().getCount() - 1) {
					setSelector(R.drawable.cornerlistview_corner_round_bottom);
				} else {
					setSelector(R.drawable.cornerlistview_corner_shape);
				}
			}
			break;
		}
		return super.onInterceptTouchEvent(ev);

	}
}
