/*
 * String checks for callers: substring matching against a list, an integer-parse test, and spacing
 * characters apart.
 */
package kr.sylemex.btreader_common.utils;

import android.text.TextUtils;

public class StringUtil {

    /**
     * String에 array의 문자열들중 하나라도 포함되어있는지 확인
     *
     * @param findString 비교할 문자열
     * @param array      명령어 배열
     * @return
     */
    public static boolean indexOfAny(final String findString, final String[] array) {
        // Returns true at the first array element contained in findString; for example, "call mom"
        // with {"text", "call"} stops at index 1. An empty element matches any non-empty
        // findString.
        boolean isAnyMatcheString = false;
        String stringTemp = "";

        if (TextUtils.isEmpty(findString)) {
            return isAnyMatcheString;
        }

        if (array == null || array.length == 0) {
            return isAnyMatcheString;
        }

        for (int i = 0; i < array.length; i++) {
            stringTemp = array[i];
            if (findString.contains(stringTemp)) {
                isAnyMatcheString = true;

                break;
            }
        }

        return isAnyMatcheString;

    }

    /**
     * String이 정수로 변환될수 있는 문자열인지 아닌지 확인
     *
     * @param value 확인할 문자열
     * @return
     */
    public static boolean isNumeric(String value) {
        boolean numeric = true;
        try {
            // Accepts an optional sign and only values in int range, so "-12" is true, while
            // "2147483648", "1.5", "" and null are false.
            int number = Integer.parseInt(value);
        } catch (NumberFormatException err) {
            numeric = false;
        }
        return numeric;
    }

    public static String digitByDigit(String call){

        String digitStr = "";
        // "123" becomes "1 2 3 ", with a trailing space; a null argument throws.
        for(int i=0; i<call.length(); i++){
            Character character = call.charAt(i);
            digitStr += character + " ";
        }
        return digitStr;
    }

}
