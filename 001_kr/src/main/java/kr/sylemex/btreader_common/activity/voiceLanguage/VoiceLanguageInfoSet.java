/*
 * Pairs a module's language numbers with their display strings by list position; out-of-range
 * lookups return -1.
 */
package kr.sylemex.btreader_common.activity.voiceLanguage;

import java.util.ArrayList;
import java.util.HashMap;

public class VoiceLanguageInfoSet {
	private ArrayList<Integer> mNumberList;
	private ArrayList<String> mStringList;
	private HashMap<Integer, Integer> mIndexList = new HashMap<Integer, Integer>();

	public VoiceLanguageInfoSet(ArrayList<Integer> $numberList, ArrayList<String> $stringList) {
		mNumberList = $numberList;
		mStringList = $stringList;

		int i = 0;

		for (Integer number : $numberList) {
			mIndexList.put(i, number);
			i++;
		}
	}

	public int getLanguageNumberByIndex(int $index) {
		return ($index<0 || $index >= mNumberList.size())? -1 : mNumberList.get($index);
	}

	/**
	 * Uses $languageNumber as a key into mIndexList, whose keys are positions; with numbers 0x0 to
	 * 0x3, number 2 gives 2.
	 */
	public int getIndexByLanguageNumber(int $languageNumber) {
		Integer index = mIndexList.get($languageNumber);
		return index == null ? -1 : index;
	}

	public ArrayList<String> getLanguageStringList() {
		return mStringList;
	}
}
