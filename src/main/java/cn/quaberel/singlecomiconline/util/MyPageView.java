/*
 * Draws a row of page-indicator bitmaps, one per page, with the current page in the selected image
 * and the rest in the normal one. The setters only store state; setTotalPage and setCurrentPage
 * also request a redraw. onDraw lays the row out from the stored gravity, the spacing and the
 * normal bitmap's size.
 */
package cn.quaberel.singlecomiconline.util;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import cn.quaberel.singlecomiconline284.R;

public class MyPageView extends View {
	/** 当前页码 */
	private int mCurrentPage = -1;
	/** 总得页码 */
	private int mTotalPage = 0;
	/** 间距 */
	private int mSpace = 0;
	/** 在控件中的位置 */
	private int mCurrentGravity = Gravity.LEFT;
	/** 非当前页码的图片 */
	private int drawable_normal = R.drawable.gallery_unselected;
	/** 当前页码的图片 */
	private int drawable_pressed = R.drawable.gallery_selected;

	/** 构造函数 */
	public MyPageView(Context context, AttributeSet attr) {
		super(context, attr);
	}

	/** 设置页码总数 */
	public void setTotalPage(int total) {
		mTotalPage = total;
		// Keeps the current page inside the new range; for example, current 5 with a new total of
		// 3 becomes 2.
		if (mCurrentPage >= mTotalPage) {
			mCurrentPage = mTotalPage - 1;
		}
		invalidate();
	}

	/** 获取当前页码 */
	public int getCurrentPage() {
		return mCurrentPage;
	}

	/** 设置当前页码 */
	public void setCurrentPage(int current) {
		// Out-of-range or unchanged values are ignored, so they cause no redraw.
		if (current < 0 || current >= mTotalPage || mCurrentPage == current) {
			return;
		}
		mCurrentPage = current;
		invalidate();
	}

	/** 设置Gravity */
	public void setGravity(int gravity) {
		mCurrentGravity = gravity;
	}

	/** 设置两种图片 */
	public void setDrawable(int drawable_normal, int drawable_pressed) {
		this.drawable_normal = drawable_normal;
		this.drawable_pressed = drawable_pressed;
	}

	/** 设置图片间距 */
	public void setSpace(int space) {
		this.mSpace = space;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		p.setStyle(Paint.Style.FILL);
		p.setColor(Color.BLACK);

		// 得到控件区域
		Rect drawingRect = new Rect();
		getDrawingRect(drawingRect);

		// 得到图片的宽和高
		int width = BitmapFactory
				.decodeResource(getResources(), drawable_normal).getWidth();
		int height = BitmapFactory
				.decodeResource(getResources(), drawable_normal).getHeight();

		// 准备得到整体左起位置
		int left = 0;
		// Only exact LEFT, RIGHT and CENTER values match; anything else starts at 0. The row width
		// is total*width + space*(total-1): 3 pages of width 10 with space 4 give 38 px, so in a
		// 100 px view RIGHT starts at 62 and CENTER at 31.
		if (mCurrentGravity == Gravity.LEFT) {
			// 居左
			left = 0;
		} else if (mCurrentGravity == Gravity.RIGHT) {
			// 居右
			left = drawingRect.width()
					- (mTotalPage * width + mSpace * (mTotalPage - 1));
		} else if (mCurrentGravity == Gravity.CENTER) {
			// 居中
			left = (drawingRect.width() - (mTotalPage * width + mSpace
					* (mTotalPage - 1))) / 2;
		} else {
			left = 0;
		}

		int top = (drawingRect.height() - height) / 2;

		// 开始绘制
		for (int i = 0; i < mTotalPage; i++) {
			// Every bitmap is drawn into a rect sized from the normal image, so the selected image
			// is scaled to that size.
			canvas.drawBitmap((i == mCurrentPage ? BitmapFactory
					.decodeResource(getResources(), drawable_pressed)
					: BitmapFactory.decodeResource(getResources(),
							drawable_normal)), null, new Rect(left, top, left
					+ width, top + height), p);
			left = left + mSpace + width;
		}
	}
}
