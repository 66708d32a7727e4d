/*
 * Plain record of a saved reading place: comic, volume, page, time and whether it is local.
 */
package cn.quaberel.singlecomiconline.model;

public class Mark {
	public int Id;
	public int comicId;
	public String comicTitle;
	public int volumeId;
	public String volumeTitle;
	public int page;
	public String datetime;
	public boolean isLocal;
}
