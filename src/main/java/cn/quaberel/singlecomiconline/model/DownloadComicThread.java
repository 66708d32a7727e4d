/*
 * Pairs a comic and volume with a run status that is volatile, so a write made on one thread is
 * seen by reads on others.
 */
package cn.quaberel.singlecomiconline.model;

public class DownloadComicThread {
	public int comicId;
	public int volumeId;
	public volatile int runStatus;

	public DownloadComicThread(int comicId, int volumeId, int runStatus) {
		this.comicId = comicId;
		this.volumeId = volumeId;
		this.runStatus = runStatus;
	}
}
