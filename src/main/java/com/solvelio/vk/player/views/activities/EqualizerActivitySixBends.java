/*
 * Equalizer screen that drives the player service's Equalizer, BassBoost and Virtualizer effects
 * from eight seek bars (six band bars, then bass, then virtualizer) and three checkboxes. onCreate
 * builds the views and collects the bars into a list in a fixed order. It then gathers bundled
 * presets from an XML resource plus presets kept in the local cache, and loads the first cached
 * entry if there is one. A preset is an array of eight raw bar progress values in that same list
 * order; band values become millibels by subtracting maxEQLevel. When the screen is destroyed, the
 * bar positions are written back to the cache with id "0", and the options menu opens dialogs to
 * save, load or delete presets.
 */
package com.solvelio.vk.player.views.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.solvelio.vk.player.R;
import com.solvelio.vk.player.core.cache.LocalDataProvider;
import com.solvelio.vk.player.model.EQPreset;
import com.solvelio.vk.player.service.AudioService;
import com.solvelio.vk.player.views.widgets.VerticalSeekBar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 6-bend Equalizer activity.
 */
@SuppressLint("NewApi")
public class EqualizerActivitySixBends extends SherlockActivity implements
		SeekBar.OnSeekBarChangeListener, View.OnClickListener {
	/**
	 * Preset last picked in the preset dialog, or the snapshot built in onDestroy.
	 */
	private EQPreset current;
	/**
	 * Built anew each time createPresetDialog runs, so its positions line up with the presets
	 * list.
	 */
	private ArrayAdapter<String> presetAdapter;

	/**
	 * The effects are fetched while the activity object is constructed, before onCreate, so the
	 * service and its player wrapper must already exist at that point.
	 */
	private Equalizer mEqualizer = AudioService.getAudioPlayerService()
			.getPlayerWrapper().getEqualizer();

	private BassBoost mBassBoost = AudioService.getAudioPlayerService()
			.getPlayerWrapper().getBassBoost();

	private Virtualizer mVirtualizer = AudioService.getAudioPlayerService()
			.getPlayerWrapper().getVirtualizer();

	private SeekBar freq10Hz, freq62Hz, freq200Hz, freq1KHz, freq4KHz,
			freq16KHz, bassLevel, virtualizeLevel;

	private CheckBox eqEnabled, bassBoost, virtualizer;

	/**
	 * Index 0..5 is equalizer band 0..5, 6 is bass strength and 7 is virtualizer strength;
	 * loadPreset, getPreset and savePreset all rely on this order.
	 */
	private List<SeekBar> arraySeekBar = new ArrayList<SeekBar>(0);
	/**
	 * Bundled XML presets first, then cached user presets, in the order the load and delete
	 * dialogs show them.
	 */
	private List<EQPreset> presets = new ArrayList<EQPreset>(0);

	/**
	 * Band level limits in millibels, read once at construction; they define the bar range and the
	 * progress-to-level offset.
	 */
	final short minEQLevel = mEqualizer.getBandLevelRange()[0];
	final short maxEQLevel = mEqualizer.getBandLevelRange()[1];

	/**
	 * Turns the next pick in the preset dialog into a delete instead of a load.
	 */
	private boolean delete = false;

	public static final int CURRENT_PRESET = 0;
	public static final int SAVE_PRESET = 1;
	public static final int LOAD_PRESET = 2;
	public static final int DELETE_PRESET = 3;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// The caller's "bigActivity" extra locks the screen to landscape; otherwise it is locked
		// to portrait.
		if (getIntent().getBooleanExtra("bigActivity", false)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// setUpUI must run first, because setUpSeekBarArray stores the bar references it finds.
		// Presets are gathered before the cached one is restored.
		setUpUI();
		setUpSeekBarArray();
		getPresets();
		// The cache is read twice here, once for the null check and once for the load; a null
		// result leaves all bars disabled.
		if ( getCurrentPreset() != null ) {
			loadPreset(getCurrentPreset());
		}
	}

	/**
	 * Init UI elements.
	 */
	public void setUpUI() {
		setContentView(R.layout.equalizer_six_freq);
		freq10Hz = (SeekBar) findViewById(R.id.seekBar1);
		freq62Hz = (SeekBar) findViewById(R.id.seekBar2);
		freq200Hz = (SeekBar) findViewById(R.id.seekBar3);
		freq1KHz = (SeekBar) findViewById(R.id.seekBar4);
		freq4KHz = (SeekBar) findViewById(R.id.seekBar5);
		freq16KHz = (SeekBar) findViewById(R.id.seekBar6);
		bassLevel = (SeekBar) findViewById(R.id.seekBar7);
		// Bass boost strength runs 0..1000 per mille, so progress is passed through unchanged.
		bassLevel.setMax(1000);
		// Bass and virtualizer bars get their listener here, but band bars get theirs only in
		// setupEqualizer.
		bassLevel.setOnSeekBarChangeListener(this);
		virtualizeLevel = (SeekBar) findViewById(R.id.seekBar8);
		virtualizeLevel.setMax(1000);
		virtualizeLevel.setOnSeekBarChangeListener(this);

		// Every bar starts disabled and is enabled only by setupEqualizer or by its checkbox.
		freq10Hz.setEnabled(false);
		freq62Hz.setEnabled(false);
		freq200Hz.setEnabled(false);
		freq1KHz.setEnabled(false);
		freq4KHz.setEnabled(false);
		freq16KHz.setEnabled(false);
		bassLevel.setEnabled(false);
		virtualizeLevel.setEnabled(false);

		eqEnabled = (CheckBox) findViewById(R.id.eq);
		eqEnabled.setOnClickListener(this);
		bassBoost = (CheckBox) findViewById(R.id.bassBoost);
		bassBoost.setOnClickListener(this);
		virtualizer = (CheckBox) findViewById(R.id.virtualizer);
		virtualizer.setOnClickListener(this);
	}

	/* Make array of seek bars*/
	private void setUpSeekBarArray() {
		arraySeekBar.add(freq10Hz);
		arraySeekBar.add(freq62Hz);
		arraySeekBar.add(freq200Hz);
		arraySeekBar.add(freq1KHz);
		arraySeekBar.add(freq4KHz);
		arraySeekBar.add(freq16KHz);
		arraySeekBar.add(bassLevel);
		arraySeekBar.add(virtualizeLevel);
	}

	/* Get presets from xml storage */
	public void getPresets() {
		// Cleared first, because a save calls this again and would otherwise duplicate every
		// entry.
		presets.clear();
		EQPreset preset = null;
		try {
			XmlPullParser xpp = getResources().getXml(R.xml.equalizer_presets);
			xpp.getEventType();
			while (xpp.getEventType() != XmlPullParser.END_DOCUMENT) {

				switch (xpp.getEventType()) {
				case XmlPullParser.START_DOCUMENT:
					break;

				case XmlPullParser.START_TAG:
					String startTag = xpp.getName();
					// A "preset" start tag opens a new object; child tags fill it only after one
					// is open, and unknown tags are ignored.
					if (startTag.equals("preset"))
						preset = new EQPreset();
					else if (preset != null) {
						if (startTag.equals("name"))
							preset.name = xpp.nextText();
						else if (startTag.equals("genreId"))
							preset.presetID = xpp.nextText();
						else if (startTag.equals("genreId"))
							preset.presetID = xpp.nextText();
						else if (startTag.equals("freq15Hz"))
							preset.freq[0] = Integer.parseInt(xpp.nextText());
						else if (startTag.equals("freq62Hz"))
							preset.freq[1] = Integer.parseInt(xpp.nextText());
						else if (startTag.equals("freq250Hz"))
							preset.freq[2] = Integer.parseInt(xpp.nextText());
						else if (startTag.equals("freq1KHz"))
							preset.freq[3] = Integer.parseInt(xpp.nextText());
						else if (startTag.equals("freq4KHz"))
							preset.freq[4] = Integer.parseInt(xpp.nextText());
						else if (startTag.equals("weight16KHz"))
							preset.freq[5] = Integer.parseInt(xpp.nextText());
						else if (startTag.equals("bass"))
							preset.freq[6] = Integer.parseInt(xpp.nextText());
						else if (startTag.equals("virtualizer"))
							preset.freq[7] = Integer.parseInt(xpp.nextText());
					}
					break;
				case XmlPullParser.END_TAG:
					String endTag = xpp.getName();
					// The preset is added only at its closing tag, so a preset still open when
					// parsing fails is dropped.
					if (endTag.equalsIgnoreCase("preset")) {
						if (preset != null) {
							presets.add(preset);
						}
					}
					break;

				}
				// nextText() leaves the parser on the child's end tag, so this step moves past it
				// and the switch only sees end tags of elements without text, such as "preset".
				xpp.next();
			}
		} catch (XmlPullParserException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Cached presets are appended even when XML parsing failed part way, after any presets
		// already read.
		addSavedPresets(presets);
	}

	/* Append presets saved in the local cache. Mainly user equalizers presets */
	public List<EQPreset> addSavedPresets(List<EQPreset> presets) {
		try {
			// Any failure reading the cache is caught here, leaving the list holding only the
			// bundled presets.
			List<EQPreset> savedPresets = LocalDataProvider.getInstance()
					.getSavedEQPresets(
							LocalDataProvider.createCacheDirectory(this));

			/* Skip current preset */
			if (savedPresets.size() > 0)
				savedPresets.remove(0);

			// The list passed in is changed in place and also returned.
			presets.addAll(savedPresets);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return presets;
	}

	// Load preset into equalizer and seek bars
	public void loadPreset(EQPreset preset) {

		// A preset that is not valid to load changes nothing at all.
		if (preset.isValidToLoad()) {
			// Runs first so the bars already have their range and listener before the stored
			// progress values are applied.
			setupEqualizer();
			short bands = mEqualizer.getNumberOfBands();

			// Band i takes both bar i and stored value i.
			for (short i = 0; i < bands; i++) {
				short band = i;
				int k = i;
				arraySeekBar.get(i).setProgress(preset.getFreq(k));
				((VerticalSeekBar) arraySeekBar.get(i)).sizeChanged();
				// Presets store raw progress, and maxEQLevel is taken off for millibels as in the
				// band bar listener, e.g. a stored 1500 becomes 0 mB with a -1500..1500 range.
				mEqualizer.setBandLevel(band,
						(short) (preset.getFreq(k) - maxEQLevel));
			}

				// Strength is set on the effect even when it stays disabled, and the stored value
				// is used directly as progress on the 0..1000 bar.
				boolean hasBassBoost = preset.hasBassBoost();
				bassBoost.setChecked(hasBassBoost);
				mBassBoost.setEnabled(hasBassBoost);
				mBassBoost.setStrength((short) preset.getBassBoost());
				bassLevel.setProgress(preset.getBassBoost());
				bassLevel.setEnabled(hasBassBoost);

				boolean hasVirtualizer = preset.hasVirtualizer();
				virtualizer.setChecked(hasVirtualizer);
				mVirtualizer.setEnabled(hasVirtualizer);
				virtualizeLevel.setEnabled(hasVirtualizer);
				mVirtualizer.setStrength((short) preset.getVirtualizer());
				virtualizeLevel.setProgress(preset.getVirtualizer());
				virtualizeLevel.setEnabled(hasVirtualizer);

				// A disabled effect shows its bar at 0 while the effect keeps the stored strength;
				// the bar's listener then sets strength to 0.
				if (!preset.hasBassBoost()) {
					bassLevel.setProgress(0);
				}
				if (!preset.hasVirtualizer()) {
					virtualizeLevel.setProgress(0);
				}

		} else {
			return;
		}

	}

	private void setupEqualizer() {
		// Enables the effect and resets every band to 0 mB, dropping any earlier band levels.
		if (!mEqualizer.getEnabled())
			mEqualizer.setEnabled(true);
		eqEnabled.setChecked(true);
		for (int i = 0; i < mEqualizer.getNumberOfBands(); i++) {
			mEqualizer.setBandLevel((short) i, (short) 0);
			arraySeekBar.get(i).setEnabled(true);
			// setMax must come before setProgress, since progress is clamped to max. The width of
			// the range is used, e.g. -1500..1500 gives a max of 3000. Progress maxEQLevel is the
			// flat position that matches the 0 mB set above.
			arraySeekBar.get(i).setMax(maxEQLevel - minEQLevel);
			arraySeekBar.get(i).setProgress(maxEQLevel);
			arraySeekBar.get(i).setOnSeekBarChangeListener(this);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.equalizer_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		switch (id) {
		case R.id.save_preset:
			// The dialog saves through its own button handler, not here.
			new AddPresetDialog().showAddPresetDialog();
			break;

		case R.id.load_preset:
			// A delete dialog closed without a pick leaves the flag set, so loading clears it.
			delete = false;
			createPresetDialog();
			break;

		case R.id.delete_preset:
			// The flag turns the next list choice in createPresetDialog() into a delete. It is
			// cleared when an item is picked or the load dialog is opened.
			delete = true;
			createPresetDialog();
			break;

		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	// Save preset to the local cache
	public void savePreset(String name) {
		// Snapshot of all eight bar positions, stored as raw progress so loadPreset can restore
		// them unchanged.
		int[] freq = new int[arraySeekBar.size()];
		for (short i = 0; i < arraySeekBar.size(); i++) {
			int k = i;
			freq[k] = arraySeekBar.get(k).getProgress();
		}
		try {
			// Cache errors are only printed; the caller is not told the save failed.
			LocalDataProvider.getInstance().addEQPreset(
					LocalDataProvider.createCacheDirectory(this),
					new EQPreset(name, new int[] { freq[0], freq[1], freq[2],
							freq[3], freq[4], freq[5], freq[6], freq[7] }));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Save preset to the local cache
	public void savePreset(EQPreset myPreset) {
		// Used by onDestroy to store the current snapshot.
		try {
			LocalDataProvider.getInstance().addEQPreset(
					LocalDataProvider.createCacheDirectory(this), myPreset);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Create dialog window to pick preset
	public void createPresetDialog() {

		AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
		builderSingle.setIcon(R.drawable.logo);
		builderSingle.setTitle(R.string.sChooseEQPreset);

		presetAdapter = new ArrayAdapter<String>(this,
				android.R.layout.select_dialog_singlechoice);

		// Names are added in list order, so the clicked position indexes the same entry in
		// presets.
		for (int i = 0; i < presets.size(); i++)
			presetAdapter.add(presets.get(i).getName());

		builderSingle.setNegativeButton(R.string.sCancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		builderSingle.setAdapter(presetAdapter,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Kept in the field so it survives into the branch below.
						current = presets.get(which);

						/* Only custom presets (preset ID > 8) can be deleted */
						if (!delete) {
							// Turns the equalizer on when it is off; loadPreset then runs
							// setupEqualizer again anyway.
							if (!eqEnabled.isChecked()) {
								setupEqualizer();
								eqEnabled.setChecked(true);
							}
							loadPreset(current);
						} else {
							// Cleared before the check, so one delete request covers only one
							// pick.
							delete = false;

							if ( checkPresetIsCustom(current.presetID) ) {
								deletePreset(current.presetID);
								// Removed from memory too, keeping the list in step with the cache
								// without a reload.
								presets.remove(which);
								presetAdapter.notifyDataSetChanged();
								Toast.makeText(getApplicationContext(),
										R.string.sDeletePresetSuccess,
										Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(getApplicationContext(),
										R.string.sDeletePresetFail,
										Toast.LENGTH_SHORT).show();
							}
						}
					}
				});
		builderSingle.show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.eq:
			// If EQ is enabled, setup seekbar numbers and freq
			if (eqEnabled.isChecked()) {
				setupEqualizer();
			} else {
				eqEnabled.setChecked(false);
				mEqualizer.setEnabled(false);
				// Only the band bars are reset here; bass and virtualizer keep their own
				// state.
				for (int i = 0; i < mEqualizer.getNumberOfBands(); i++) {
					mEqualizer.setBandLevel((short) i, (short) 0);
					// Once setupEqualizer has attached the listener, setProgress(0) fires
					// onProgressChanged, so each band ends at 0 - maxEQLevel, e.g. -1500 mB, while
					// the effect is off.
					arraySeekBar.get(i).setProgress(0);
					arraySeekBar.get(i).setEnabled(false);
				}
			}

			break;

		case R.id.virtualizer:
			if (virtualizer.isChecked()) {
				mVirtualizer.setEnabled(true);
				virtualizeLevel.setEnabled(true);
			} else {
				virtualizer.setChecked(false);
				mVirtualizer.setEnabled(false);
				// The bar's listener then sets the effect strength to 0 as well.
				virtualizeLevel.setProgress(0);
				virtualizeLevel.setEnabled(false);
			}

			break;
		case R.id.bassBoost:
			if (bassBoost.isChecked()) {
				mBassBoost.setEnabled(true);
				bassLevel.setEnabled(true);
			} else {
				bassBoost.setChecked(false);
				mBassBoost.setEnabled(false);
				// Also fires the listener, setting bass strength to 0.
				bassLevel.setProgress(0);
				bassLevel.setEnabled(false);
			}
			break;

		default:
			break;
		}

	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Runs for programmatic setProgress calls too, since fromUser is ignored, so loading or
		// resetting bars also updates the effects.
		switch (seekBar.getId()) {
		case R.id.seekBar1:
			// Progress 0..(max-min) maps to millibels by subtracting maxEQLevel, e.g. with
			// -1500..1500, progress 0 gives -1500 and 3000 gives 1500.
			mEqualizer.setBandLevel((short) 0, (short) (progress - maxEQLevel));
			break;
		case R.id.seekBar2:
			mEqualizer.setBandLevel((short) 1, (short) (progress - maxEQLevel));
			break;
		case R.id.seekBar3:
			mEqualizer.setBandLevel((short) 2, (short) (progress - maxEQLevel));
			break;
		case R.id.seekBar4:
			mEqualizer.setBandLevel((short) 3, (short) (progress - maxEQLevel));
			break;
		case R.id.seekBar5:
			mEqualizer.setBandLevel((short) 4, (short) (progress - maxEQLevel));
			break;
		case R.id.seekBar6:
			mEqualizer.setBandLevel((short) 5, (short) (progress - maxEQLevel));
			break;

		case R.id.seekBar8:
			// Progress 0..1000 is used directly as strength per mille.
			mVirtualizer.setStrength((short) (progress));
			break;

		case R.id.seekBar7:
			mBassBoost.setStrength((short) progress);
			break;
		default:
			break;
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}

	@Override
	protected void onDestroy() {
		// The id "0" marks this snapshot as the current state; on the next start, getCurrentPreset
		// reads the first cached entry and addSavedPresets hides it.
		current = getPreset();
		current.presetID = "0";
		// Saved before super.onDestroy, while the bars still hold their last positions.
		savePreset(current);
		super.onDestroy();
	}

	public EQPreset getPreset() {
		int[] freq = new int[arraySeekBar.size()];
		for (short i = 0; i < arraySeekBar.size(); i++) {
			int k = i;
			freq[k] = arraySeekBar.get(k).getProgress();
		}
		// Always named "current"; callers set the id and decide whether to store it.
		return new EQPreset("current", new int[] { freq[0],
				freq[1], freq[2], freq[3], freq[4], freq[5], freq[6], freq[7], });
	}

	public EQPreset getCurrentPreset() {
		try {
			List<EQPreset> savedPresets = LocalDataProvider.getInstance()
					.getSavedEQPresets(
							LocalDataProvider.createCacheDirectory(this));

			// Returns null when the cache is empty or cannot be read.
			if (savedPresets.size() > 0) {
				return savedPresets.get(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	private void deletePreset(String presetID) {
		try {
            LocalDataProvider.getInstance().deleteEQPreset(LocalDataProvider.createCacheDirectory(this), presetID);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
	
	/**
	 * IDs above 8, and the generated (non-numeric) IDs of saved presets, are custom.
	 */
	public boolean checkPresetIsCustom(String presetID) {
		// Non-numeric ids count as custom; numeric ones only above 8, e.g. "5" and "0" are not
		// custom, while "12" and "abc" are.
		return (!presetID.matches("\\d+") || Integer.parseInt(presetID) > 8);
	}

	/**
	 * Shows the name dialog and takes over its positive button so an empty name can keep the
	 * dialog open.
	 */
	private class AddPresetDialog implements View.OnClickListener,
			DialogInterface.OnShowListener {
		EditText name;
		AlertDialog dialog;

		public void showAddPresetDialog() {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					EqualizerActivitySixBends.this);
			builder.setTitle(R.string.sAddEQPreset);
			LayoutInflater layoutInflater = LayoutInflater
					.from(EqualizerActivitySixBends.this);
			View localView = layoutInflater.inflate(R.layout.add_eq_preset,
					null);
			name = (EditText) localView.findViewById(R.id.presetname);
			builder.setView(localView);
			// The null listener is replaced in onShow, so a tap no longer closes the dialog
			// automatically.
			builder.setPositiveButton(R.string.addRadio, null);
			builder.setNegativeButton(R.string.cancelAddRadio, null);
			dialog = builder.create();
			dialog.setOnShowListener(this);
			dialog.setCanceledOnTouchOutside(false);
			dialog.setVolumeControlStream(AudioManager.STREAM_MUSIC);
			dialog.show();
		}

		@Override
		public void onClick(View v) {
			// An empty name shows a warning and leaves the dialog open for another try.
			if (name.length() == 0) {
				Toast.makeText(
						EqualizerActivitySixBends.this.getApplicationContext(),
						R.string.addRadioInvalidName, Toast.LENGTH_LONG).show();
			} else {
				String presetName = name.getText().toString();
				EqualizerActivitySixBends.this.getPreset().name = presetName;
				// Saves the live bar positions under the typed name.
				savePreset(presetName);
				Toast.makeText(getApplicationContext(),
						R.string.sAddPresetSuccess, Toast.LENGTH_SHORT).show();
				// Reloads the presets so the new entry appears in the next load or delete dialog.
				getPresets();
				dialog.dismiss();
			}
		}

		@Override
		public void onShow(DialogInterface dialog) {
			// Buttons exist only after the dialog is shown, hence this lookup in onShow; BUTTON1
			// is the older constant for the positive button.
			Button localButton = this.dialog.getButton(AlertDialog.BUTTON1);
			localButton.setOnClickListener(this);
		}
	}

}
