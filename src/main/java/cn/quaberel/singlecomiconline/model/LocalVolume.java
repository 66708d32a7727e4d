/*
 * Plain record of a volume kept on the device, with its progress and download status.
 */
package cn.quaberel.singlecomiconline.model;

public class LocalVolume {
	public int Id;
	public int comicId;
	public int volumeId;
	public String volumeTitle;
	public int cropFilesCount;
	public int progress;
	public int downStatus;
}
