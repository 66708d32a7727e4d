/*
 * Shows the settings screen and keeps Config in step with it. On create the read-ahead and storage
 * lists are filled from Config; while the screen is visible, changes saved to the shared
 * preferences are copied back into Config. Choosing the SD card is refused when none is detected,
 * and the storage summary shows free space on the chosen medium.
 */
package cn.quaberel.singlecomiconline.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.Toast;

import cn.quaberel.singlecomiconline.util.Config;
import cn.quaberel.singlecomiconline.util.MemoryStatus;
import cn.quaberel.singlecomiconline284.R;

public class PreferenceActivity_Setting extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceChangeListener {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.setting);

		init();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registering on resume and unregistering on pause means changes are copied into Config
		// only while this screen is in front.
		sp.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		sp.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Set in init during onCreate, so it already exists when onResume registers the listener.
	 */
	SharedPreferences sp;
	ListPreference lp_volumelistpagesize;
	ListPreference lp_comiclistpagesize;
	ListPreference lp_readaheadpagesize;
	CheckBoxPreference cb_isshowpreviewreadahead;
	CheckBoxPreference cb_iswifidown;
	CheckBoxPreference cb_isshownetworktips;
	ListPreference lp_savemedia;
	Preference p_clearcomicpic;

	private void init() {
		sp = PreferenceManager.getDefaultSharedPreferences(this);
		lp_readaheadpagesize = (ListPreference) findPreference("lp_readaheadpagesize");
		// Fills the list from Config; the listener is not registered yet, so this write does not
		// call back into onSharedPreferenceChanged.
		lp_readaheadpagesize.setValue(Integer.toString(Config.readAheadPageSize));

		lp_savemedia = (ListPreference) findPreference("lp_savemedia");
		lp_savemedia.setValue(Config.saveMedia);
		// The summary shows free space on the chosen medium: external storage for "sdcard",
		// internal storage for any other value.
		if (Config.saveMedia.equals("sdcard"))
			lp_savemedia.setSummary("可用空间:" + MemoryStatus.fileSize(MemoryStatus.getAvailableExternalMemorySize()));
		else
			lp_savemedia.setSummary("可用空间:" + MemoryStatus.fileSize(MemoryStatus.getAvailableInternalMemorySize()));

		// Only the storage list gets the veto check in onPreferenceChange; other preferences save
		// without one.
		lp_savemedia.setOnPreferenceChangeListener(this);
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		if (preference.getKey().equals("lp_savemedia")) {
			String value = (String) newValue;

			// Returning false rejects the choice, so the stored value and Config keep the previous
			// medium.
			if (value.equals("sdcard") && !Config.isHaveSDCard) {
				Toast.makeText(getApplication(), "检测不到SD卡", Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		return true;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		if (key.equals("lp_readaheadpagesize"))
			Config.readAheadPageSize = Integer.valueOf(lp_readaheadpagesize.getValue());
		else if (key.equals("lp_savemedia")) {
			Config.saveMedia = lp_savemedia.getValue();
			// The SD-card flag is derived from the medium value, so the two always change together
			// here.
			Config.isSaveInSDCard = Config.saveMedia.equals("sdcard");
			if (Config.saveMedia.equals("sdcard"))
				lp_savemedia.setSummary("可用空间:" + MemoryStatus.fileSize(MemoryStatus.getAvailableExternalMemorySize()));
			else
				lp_savemedia.setSummary("可用空间:" + MemoryStatus.fileSize(MemoryStatus.getAvailableInternalMemorySize()));
		}
	}
}
