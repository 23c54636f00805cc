/*
 * Lets the user shape playback with a five-band equalizer and a virtualizer shared with the
 * AudioService player, and load, save and delete presets. onCreate builds the views, lists the
 * bars in arraySeekBar, reads built-in presets from an XML resource plus saved ones from
 * LocalDataProvider, and shows the first saved entry. Bar moves reach the audio effects through
 * onProgressChanged, which turns a bar position into millibels as progress minus maxEQLevel.
 * Presets travel as eight-slot int arrays: slots 1 to 5 hold the five band bars and slot 7 the
 * virtualizer strength. onDestroy saves the bars as a preset with ID "0".
 */
package com.solvelio.vk.player.views.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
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

@SuppressLint("NewApi")
public class EqualizerActivityFiveBends extends SherlockActivity implements SeekBar.OnSeekBarChangeListener, View.OnClickListener
{
	private CheckBox eqEnabled;
	private CheckBox virtualizer;
	private EQPreset current;
	private SeekBar freq60Hz;
	private SeekBar freq230Hz;
	private SeekBar freq910Hz;
	private SeekBar freq3KHz;
	private SeekBar freq14KHz;
	private SeekBar virtualizeLevel;
	/**
	 * Both effects come from the running AudioService when the activity object is built, before
	 * onCreate, so the service and its player wrapper must already exist by then.
	 */
	private Equalizer mEqualizer = AudioService.getAudioPlayerService().getPlayerWrapper().getEqualizer();
	private Virtualizer mVirtualizer = AudioService.getAudioPlayerService().getPlayerWrapper().getVirtualizer();
	private ArrayAdapter<String> presetAdapter;
	/**
	 * Order matters: indexes 0 to 4 are the band bars for equalizer bands 0 to 4, and index 5 is
	 * the virtualizer bar. The loops over bands index it by band number.
	 */
	private List<SeekBar> arraySeekBar = new ArrayList<SeekBar>(0);
	/**
	 * Built-in presets first, then saved ones; dialog rows and pick indexes follow this order.
	 */
	private List<EQPreset> presets = new ArrayList<EQPreset>(0);
	private boolean delete = false;
	public static final int CURRENT_PRESET = 0;
	public static final int SAVE_PRESET = 1;
	public static final int LOAD_PRESET = 2;
	public static final int DELETE_PRESET = 3;
	/**
	 * Band level limits in millibels. Bars run from 0 to maxEQLevel - minEQLevel, with flat at
	 * maxEQLevel. With a range of -1500 to 1500, a bar runs 0 to 3000, and progress 1500 gives 0
	 * mB.
	 */
	final short minEQLevel = mEqualizer.getBandLevelRange()[0];
	final short maxEQLevel = mEqualizer.getBandLevelRange()[1];
	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		// Orientation is fixed by the caller's "bigActivity" extra: landscape when true, portrait
		// otherwise or when it is absent.
		if(getIntent().getBooleanExtra("bigActivity", false))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);		
		// setUpUI must run first so the bars exist before they are listed, and the list must exist
		// before any preset is shown.
		setUpUI();
		setUpSeekBarArray();
		getPresets();
		showCurrentPreset();
		
	}

	public void setUpUI()
	{
		setContentView(R.layout.equalizer_five_freq);
		freq60Hz = (SeekBar) findViewById(R.id.seekBar2);
		freq230Hz = (SeekBar) findViewById(R.id.seekBar3);
		freq910Hz = (SeekBar) findViewById(R.id.seekBar4);
		freq3KHz = (SeekBar) findViewById(R.id.seekBar5);
		freq14KHz = (SeekBar) findViewById(R.id.seekBar6);
		virtualizeLevel = (SeekBar) findViewById(R.id.seekBar8);
		// 1000 matches the Android Virtualizer strength range of 0 to 1000, so the bar position is
		// passed on as strength unchanged.
		virtualizeLevel.setMax(1000);
		virtualizeLevel.setOnSeekBarChangeListener(this);
		// Bars stay disabled until setupEqualizerUI or the virtualizer box turns them on.
		freq60Hz.setEnabled(false);
		freq230Hz.setEnabled(false);
		freq910Hz.setEnabled(false);
		freq3KHz.setEnabled(false);
		freq14KHz.setEnabled(false);
		virtualizeLevel.setEnabled(false);
		eqEnabled = (CheckBox) findViewById(R.id.eq);
		eqEnabled.setOnClickListener(this);
		virtualizer = (CheckBox) findViewById(R.id.virtualizer);
		virtualizer.setOnClickListener(this);
	}

	private void setUpSeekBarArray()
	{
		arraySeekBar.add(freq60Hz);
		arraySeekBar.add(freq230Hz);
		arraySeekBar.add(freq910Hz);
		arraySeekBar.add(freq3KHz);
		arraySeekBar.add(freq14KHz);
		arraySeekBar.add(virtualizeLevel);
	}
	
	public void getPresets()
	{
		presets.clear();
		XmlPullParser parser;
		EQPreset currEQPreset = null;
		try
		{	
			// Walks the XML events by hand. A "preset" start tag opens a new preset, child tags
			// fill it, and the matching end tag adds it to the list.
			parser = getResources().getXml(R.xml.equalizer_presets);
			int eventType = parser.getEventType();
			while (parser.getEventType()!= XmlPullParser.END_DOCUMENT)
			{
				switch (parser.getEventType())
				{
					case XmlPullParser.START_TAG :
						String name = parser.getName();
						// Child tags before the first "preset" tag are ignored because
						// currEQPreset is still null.
						if (name.equals("preset")) 
							currEQPreset = new EQPreset();
						else if(currEQPreset != null)
						{	
							if(name.equals("name"))
							{
								currEQPreset.name = parser.nextText();
							}else if(name.equals("genreId"))
								currEQPreset.presetID = parser.nextText();
							else if (name.equals("genreId")) 
								currEQPreset.presetID = parser.nextText();
							else if (name.equals("freq15Hz")) 
								currEQPreset.freq[0] = Integer.parseInt(parser.nextText());
							else if (name.equals("freq62Hz")) 
								currEQPreset.freq[1] = Integer.parseInt(parser.nextText());
							else if (name.equals("freq250Hz")) 
								currEQPreset.freq[2] = Integer.parseInt(parser.nextText());
							else if (name.equals("freq1KHz")) 
								currEQPreset.freq[3] = Integer.parseInt(parser.nextText());
							else if (name.equals("freq4KHz")) 
								currEQPreset.freq[4] = Integer.parseInt(parser.nextText());
							else if (name.equals("weight16KHz")) 
								currEQPreset.freq[5] = Integer.parseInt(parser.nextText());
							else if (name.equals("bass")) 
								currEQPreset.freq[6] = Integer.parseInt(parser.nextText());
							else if (name.equals("virtualizer")) 
								currEQPreset.freq[7] = Integer.parseInt(parser.nextText());
						}
						break;
					case XmlPullParser.END_TAG :
						name = parser.getName();
						if (name.equalsIgnoreCase("preset") && currEQPreset != null)
							presets.add(currEQPreset);
						break;
				}
				parser.next();
			}	
		} catch (XmlPullParserException e) {
				e.printStackTrace();
		} catch (IOException e) {
				e.printStackTrace();
		}
		// Saved presets are appended after the built-in ones. A parse error only prints a trace,
		// so the list keeps what was read before it.
		presets = addSavedPresets(presets);
	}
	
	public void loadPreset(EQPreset preset)
	{	
		// Band values are applied only for a valid preset, but the virtualizer part below runs
		// either way.
		if(preset.isValidToLoad())
		{	
			// Resets every band to flat and attaches the listener, so each setProgress below also
			// reaches onProgressChanged.
			setupEqualizerUI();
			short bands = mEqualizer.getNumberOfBands();
			for (short i = 0; i < bands; i++)
			{
				final short band = i;
				//band + 1 = f(band) + 1 cause
				//F15Hz = 0, F60Hz = 1, F230Hz = 2,F910HZ = 3, F3KHz = 4, F14KHz = 5
				arraySeekBar.get(i).setProgress(preset.getFreq(band+1));
				//sizeChanged is for verticalSeekBar
				((VerticalSeekBar) arraySeekBar.get(i)).sizeChanged();
				// Sets the level directly too, because setProgress does not call the listener when
				// the value is unchanged. Example: with maxEQLevel 1500, slot value 2000 gives
				// +500 mB.
				mEqualizer.setBandLevel(band, (short)(preset.getFreq(band+1) - maxEQLevel));
			}
		}
		//Virtualizer
		boolean hasVirtualizer = preset.hasVirtualizer();
		virtualizer.setChecked(hasVirtualizer);
		
		mVirtualizer.setEnabled(hasVirtualizer);
		virtualizeLevel.setEnabled(hasVirtualizer);
		// With the box off, the strength is still set and the bar then forced to 0. That change
		// reaches onProgressChanged and sets strength 0.
		mVirtualizer.setStrength((short)preset.getVirtualizer());
		virtualizeLevel.setProgress(preset.getVirtualizer());
		virtualizeLevel.setEnabled(hasVirtualizer);
		if(!preset.hasVirtualizer())
			virtualizeLevel.setProgress(0);
	}
	
	public void showCurrentPreset()
	{
		EQPreset preset = getCurrentPreset();
		if(preset != null && preset.isValidToLoad())
		{	
			// Unlike loadPreset, levels are applied only through the listener that
			// setupEqualizerUI attaches. A slot equal to maxEQLevel causes no callback, but that
			// band was already reset to 0 mB.
			setupEqualizerUI();
			short bands = mEqualizer.getNumberOfBands();
			for (short i = 0; i < bands; i++)
			{
				final short band = i;
				//band + 1 = f(band) + 1 cause
				//F15Hz = 0, F60Hz = 1, F230Hz = 2,F910HZ = 3, F3KHz = 4, F14KHz = 5
				arraySeekBar.get(i).setProgress(preset.getFreq(band+1));
				//sizeChanged is for verticalSeekBar
				((VerticalSeekBar) arraySeekBar.get(i)).sizeChanged();
			}
		}
		// Without a saved preset the check boxes and bars keep the state setUpUI gave them.
		if(preset == null)
			return;
		//Virtualizer
		boolean hasVirtualizer = preset.hasVirtualizer();
		virtualizer.setChecked(hasVirtualizer);
		virtualizeLevel.setEnabled(hasVirtualizer);
		virtualizeLevel.setProgress(preset.getVirtualizer());
		virtualizeLevel.setEnabled(hasVirtualizer);
		if(!preset.hasVirtualizer())
			virtualizeLevel.setProgress(0);
	}
	
	public EQPreset getCurrentPreset()
	{
		EQPreset currentPreset = null;
		try
		{			
			// Element CURRENT_PRESET of the saved list is read as the current state. Any failure,
			// including an empty store, yields null.
			List<EQPreset> list = LocalDataProvider.getInstance().getSavedEQPresets(LocalDataProvider.createCacheDirectory(this));
			if(list.size() > 0)
				currentPreset = list.get(CURRENT_PRESET);
		} catch (Exception error)
		{
			error.printStackTrace();
		}
		return currentPreset;
	}

	public List<EQPreset> addSavedPresets(List<EQPreset> presets)
	{
		try
		{			
			List<EQPreset> list = LocalDataProvider.getInstance().getSavedEQPresets(LocalDataProvider.createCacheDirectory(this));
			// Drops the current-state entry so it does not show as a choosable preset.
			if(list.size() > 0 )
				list.remove(CURRENT_PRESET);
			presets.addAll(list);
		} catch (Exception error)
		{
			error.printStackTrace();
		}
		return presets; 
	}
	
	private void setupEqualizerUI()
	{
		// Called before every preset is shown, so loading always starts from a flat, enabled
		// equalizer.
		if(!mEqualizer.getEnabled())
			mEqualizer.setEnabled(true);	
		eqEnabled.setChecked(true);
		for (int i = 0; i < mEqualizer.getNumberOfBands(); i++)
		{
			// Bands are reset to 0 mB, and the bars to the matching flat position maxEQLevel, after
			// the bar range is set. The listener is attached last, so the first reset does not call it.
			mEqualizer.setBandLevel((short) i, (short) 0);
			arraySeekBar.get(i).setEnabled(true);
			// The range is set before the progress so that maxEQLevel fits inside it and is not
			// clipped.
			arraySeekBar.get(i).setMax(maxEQLevel - minEQLevel);
			arraySeekBar.get(i).setProgress(maxEQLevel); 
			arraySeekBar.get(i).setOnSeekBarChangeListener(this);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		getSupportMenuInflater().inflate(R.menu.equalizer_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.save_preset:
			{
				new AddPresetDialog().showAddPresetDialog();				
				break;
			}	
			case R.id.load_preset:
			{
				// A delete dialog closed without a pick leaves the flag set, so loading clears it.
				delete = false;
				createPresetDialog();
				break;
			}
			case R.id.delete_preset:
			{				
				// The flag makes the next pick in the dialog delete instead of load. It is cleared
				// in the pick handler and when the load dialog is opened.
				delete = true;
				createPresetDialog();
				break;
			}
			
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * The positive button is given a null listener and then rewired in onShow, so a tap with an
	 * empty name shows a toast and leaves the dialog open.
	 */
	private class AddPresetDialog implements View.OnClickListener, DialogInterface.OnShowListener
	{
		AlertDialog dialog;
		EditText name;
		
		public void showAddPresetDialog()
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(EqualizerActivityFiveBends.this);
			builder.setTitle(R.string.sAddEQPreset);
			View localView = LayoutInflater.from(EqualizerActivityFiveBends.this).inflate(R.layout.add_eq_preset, null);
			name = (EditText) localView.findViewById(R.id.presetname);
			builder.setView(localView);
			builder.setPositiveButton(R.string.addRadio, null);
			builder.setNegativeButton(R.string.cancelAddRadio, null);
			dialog = builder.create();
			dialog.setOnShowListener(this);
			dialog.setCanceledOnTouchOutside(false); 
			dialog.setVolumeControlStream(AudioManager.STREAM_MUSIC); 
			dialog.show();	
		}

		@Override
		public void onClick(View v)
		{
			if(name.length() == 0)
				Toast.makeText(getApplicationContext(), R.string.addRadioInvalidName, Toast.LENGTH_LONG).show();
			else
			{	
				String presetName = name.getText().toString();
				getPreset().name = presetName;
				savePreset(presetName);
				Toast.makeText(getApplicationContext(), R.string.sAddPresetSuccess, Toast.LENGTH_SHORT).show();
				// Reloads the preset list so the new entry appears the next time the pick dialog
				// opens.
				getPresets();
				dialog.dismiss();
			}		
		}

		@Override
		public void onShow(DialogInterface dialog)
		{
			Button localButton = this.dialog.getButton(AlertDialog.BUTTON_POSITIVE);
			localButton.setOnClickListener(this);
		}
	}
	
	public void savePreset(String name)
	{
		// Reads all six bars, the virtualizer bar last, so freq[5] is the strength.
		int[] freq = new int[arraySeekBar.size()];
		for (short i = 0; i < arraySeekBar.size(); i++)
		{
			final short band = i;
			freq[band] = arraySeekBar.get(band).getProgress();
		}
		try
		{			
			// same layout as getPreset(): bands at 1..5, virtualizer at 7
			LocalDataProvider.getInstance().addEQPreset(LocalDataProvider.createCacheDirectory(this),
			new EQPreset(name, new int[]{0,freq[0],freq[1],freq[2],freq[3],freq[4],0,freq[5]}));
		} catch (Exception error)
		{
			error.printStackTrace();
		}
	}
	
	//If we want to keep the LAST Preset
	public void savePreset(EQPreset myPreset)
	{
		try
		{			
			LocalDataProvider.getInstance().addEQPreset(LocalDataProvider.createCacheDirectory(this),
			myPreset);
		} catch (Exception error)
		{
			error.printStackTrace();
		}
	}
	
	/**
	 * Row order in the adapter matches presets, so the picked index selects the same preset in
	 * both lists.
	 */
	public void createPresetDialog()
	{
		AlertDialog.Builder builderSingle = new AlertDialog.Builder(EqualizerActivityFiveBends.this);
		builderSingle.setIcon(R.drawable.logo);
		builderSingle.setTitle(R.string.sChooseEQPreset);
		presetAdapter = new ArrayAdapter<String>(EqualizerActivityFiveBends.this, android.R.layout.select_dialog_singlechoice);
		for (int i=0; i < presets.size(); i++)
			presetAdapter.add(presets.get(i).getName());
		
		builderSingle.setNegativeButton(R.string.sCancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
		builderSingle.setAdapter(presetAdapter, new DialogInterface.OnClickListener()
		{	
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				current = presets.get(which);
				if(!delete)
				{
					if(!eqEnabled.isChecked())
					{
						// Only when the equalizer is off; loadPreset calls setupEqualizerUI itself
						// anyway.
						setupEqualizerUI();
						eqEnabled.setChecked(true);
					}	
					loadPreset(current);
				}
				else
				{
					delete = false;
					if(checkPresetIsCustom(current.presetID))
					{	
						deletePreset(current.presetID);
						// The adapter keeps its own copy of the names, so this changes only the
						// list used for later picks.
						presets.remove(which);
						presetAdapter.notifyDataSetChanged();
						Toast.makeText(getApplicationContext(), R.string.sDeletePresetSuccess, Toast.LENGTH_SHORT).show();
					}
					else
						Toast.makeText(getApplicationContext(), R.string.sDeletePresetFail, Toast.LENGTH_SHORT).show();
				}		   
			}
	    });
		builderSingle.show();
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.eq:
			{
				if (eqEnabled.isChecked())
					setupEqualizerUI();
				else
				{
					// Turning the equalizer off zeroes and disables the five band bars, but not
					// the virtualizer bar at index 5.
					for (int i = 0; i < 5; i++)
					{
						mEqualizer.setBandLevel((short) i, (short) 0);
						arraySeekBar.get(i).setProgress(0); 
						arraySeekBar.get(i).setEnabled(false);
					}
					eqEnabled.setChecked(false);
					mEqualizer.setEnabled(false);
				}
				break;
			}
		
			case R.id.virtualizer:
			{
				if (virtualizer.isChecked())
				{
					// Enabling starts at strength 0; the bar then sets the strength through
					// onProgressChanged.
					mVirtualizer.setStrength((short) 0);
					mVirtualizer.setEnabled(true);
					virtualizeLevel.setEnabled(true);
				}
				else
				{
					virtualizer.setChecked(false);
					mVirtualizer.setStrength((short) 0);
					mVirtualizer.setEnabled(false);
					virtualizeLevel.setProgress(0);
					virtualizeLevel.setEnabled(false);
				}
			break;
			}
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
	{
		switch (seekBar.getId())
		{
			case R.id.seekBar2:
			{
				// Each band bar turns its position into millibels. Example: with a range of -1500
				// to 1500, progress 0 gives -1500 and progress 3000 gives +1500.
				mEqualizer.setBandLevel((short) 0, (short)(progress - maxEQLevel));
				break;
			}
			case R.id.seekBar3:
			{
				mEqualizer.setBandLevel((short)1, (short)(progress - maxEQLevel));
				break;
			}
			case R.id.seekBar4:
			{
				mEqualizer.setBandLevel((short)2, (short)(progress - maxEQLevel));
				break;
			}
			case R.id.seekBar5:
			{
				mEqualizer.setBandLevel((short)3, (short)(progress - maxEQLevel));
				break;
			}
			case R.id.seekBar6:
			{
				mEqualizer.setBandLevel((short)4, (short)(progress - maxEQLevel));
				break;
			}
			case R.id.seekBar8:
			{
				// Bar position 0 to 1000 is used as the strength as is.
				mVirtualizer.setStrength((short)progress);
				break;
			}
		} 
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
	}
	
	@Override
	protected void onDestroy()
	{
		// Snapshots the bar positions as the "current" preset with ID "0" before the activity goes
		// away.
		current = getPreset();
		current.presetID = "0";
		savePreset(current);
		super.onDestroy();
	}

	public EQPreset getPreset()
	{
		int[] freq = new int[arraySeekBar.size()];
		for (short i = 0; i < arraySeekBar.size(); i++)
		{
			final short band = i;
			freq[band] = arraySeekBar.get(band).getProgress();
		}
		// Slots 0 and 6 stay 0. This is the same eight-slot layout that loadPreset and the XML
		// parser use.
		int[] prop = new int[8];
		prop[1] = freq[0];
		prop[2] = freq[1];
		prop[3] = freq[2];
		prop[4] = freq[3];
		prop[5] = freq[4];
		prop[7] = freq[5];
		return new EQPreset("current", prop);
	}

	private void deletePreset(String presetID)
	{
		try
		{			
			LocalDataProvider.getInstance().deleteEQPreset(LocalDataProvider.createCacheDirectory(this), presetID);
		} catch (Exception error)
		{
			error.printStackTrace();
		}	
	}
	
	/**
	 * Example: "12" and any ID that is not all digits pass; "5" and "0", the ID of the saved
	 * current state, do not.
	 */
	public boolean checkPresetIsCustom(String presetID)
	{
		// IDs above 8 count as user-made and may be deleted, and so do the generated (non-numeric)
		// IDs of saved presets.
		return !presetID.matches("\\d+") || Integer.parseInt(presetID) > 8;
	}	
}
