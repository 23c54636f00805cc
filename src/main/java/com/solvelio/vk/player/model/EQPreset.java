/*
 * Equalizer preset that Gson reads and writes through the JSON names below, with a generated id, a
 * name and eight int slots. Slots 6 and 7 are read as bass boost and virtualizer strength. The
 * first six slots are the ones isValidToLoad checks.
 */
package com.solvelio.vk.player.model;

import com.solvelio.vk.player.api.Util;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class EQPreset implements Serializable {
	private static final long serialVersionUID = -2796889316596011006L;

	private static final String ID = "presetID";
	private static final String NAME = "name";
	private static final String FREQ = "frequencies";
	
	@SerializedName(ID)
	public String presetID;
	@SerializedName(NAME)
	public String name;
	@SerializedName(FREQ)
	public int freq[] = new int[8];

	public EQPreset() {
	}
	
	/**
	 * Copies pFreq slot by slot into the eight-slot array. A shorter array leaves the remaining
	 * slots at 0. An array longer than eight throws ArrayIndexOutOfBoundsException.
	 */
	public EQPreset(String pName, int[] pFreq) {
		presetID = Util.generateId();
		name = pName;
		for (int i = 0; i < pFreq.length; i++) {
			freq[i] = pFreq[i];
		}
	}

	public boolean hasBassBoost() {
		return freq[6] > 0;
	}
	
	public boolean hasVirtualizer() {
		return freq[7] > 0;
	}
	
	public int getBassBoost() {
		return freq[6];
	}

	public int getVirtualizer() {
		return freq[7];
	}

	/**
	 * Returns 0 for any index outside 0 to 7 instead of throwing.
	 */
	public int getFreq(int i) {
		int res = 0; 
		switch (i) {
		case 0:
			res = freq[0];
			break;
		case 1:
			res = freq[1];
			break;
		case 2:
			res = freq[2];
			break;
		case 3:
			res = freq[3];
			break;
		case 4:
			res = freq[4];
			break;
		case 5:
			res = freq[5];
			break;
		case 6:
			res = freq[6];
			break;
		case 7:
			res = freq[7];
			break;
		default:
			break;
		}
		return res;
	}

	public String getName() {
		return name;
	}

	/**
	 * Scans slots 0 to 5 only, since freq.length-2 is 6. A preset whose only non-zero values are
	 * bass boost or virtualizer is reported as not loadable.
	 */
	public boolean isValidToLoad() {
		boolean result = false;
		for (int i = 0; i < freq.length-2; i ++) {
			if (freq[i] > 0) {
				result = true;
				break;
			}
		}
		return result;
	}
}
