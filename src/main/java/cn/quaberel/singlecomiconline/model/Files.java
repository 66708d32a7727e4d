/*
 * Pairs a page number with its bitmap and an x,y offset that starts at 0,0.
 */
package cn.quaberel.singlecomiconline.model;

import android.graphics.Bitmap;

public class Files {
	public int page;
	public Bitmap bitmap;
	public int x;
	public int y;

	public Files(int page, Bitmap bitmap) {
		this.page = page;
		this.bitmap = bitmap;
		this.x = 0;
		this.y = 0;
	}
}
