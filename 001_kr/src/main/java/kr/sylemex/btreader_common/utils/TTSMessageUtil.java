/*
 * Turns a notification's package name and text into a sentence for text-to-speech and queues it,
 * and also builds a spoken current-time sentence. makeTTSMsg first asks getIsReadChecked whether
 * the package is enabled in the saved read-app list, then resolves the app's label and icon and
 * picks a string-resource template by system language and package, filling the $app, $name, $msg
 * and $group placeholders. Several branches split the text at its first colon through getReadMsg.
 * After brackets are stripped, the sentence is pushed to PreferenceHelper's TTS queue with the
 * label and encoded icon only when all three are non-empty.
 */
package kr.sylemex.btreader_common.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import kr.sylemex.btreader_common.R;
import kr.sylemex.btreader_common.preference.AppsBean;
import kr.sylemex.btreader_common.preference.PreferenceHelper;

public class TTSMessageUtil {

    /**
     * Returns null when the package is not enabled for reading, or when the chosen branch decides
     * the text should not be spoken.
     */
    public static String makeTTSMsg(Context c, String packageName, String message) {
        String appName = null;
        String resId = null;
        String finalTTSMsg = null;

        if (getIsReadChecked(c, packageName)) {

            //PackageManager 에 해당 패키지명을 넣어 ApplicationinFo 가져옴
            PackageManager pm = c.getPackageManager();

            try {
                ApplicationInfo info = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);

                CharSequence label = pm.getApplicationLabel(info);
                appName = label.toString();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                // Read with the package name when the app's label cannot be looked up.
                appName = packageName;
            }
            try {
                // If this second lookup throws, resId stays null, so nothing is queued even though
                // the sentence is still returned.
                Drawable iconDrawable = pm.getApplicationIcon(c.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA));
                Bitmap bitmap;
                if (iconDrawable instanceof BitmapDrawable) {
                    bitmap = ((BitmapDrawable) iconDrawable).getBitmap();
                } else {
                    // Icons that are not bitmaps, such as adaptive or vector icons, are drawn into one.
                    bitmap = Bitmap.createBitmap(iconDrawable.getIntrinsicWidth(), iconDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    iconDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                    iconDrawable.draw(canvas);
                }
                resId = BitmapUtil.btimapToString(bitmap);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            // With a Chinese system language every package uses the generic app-and-message
            // template, so the per-package formats below apply only to other languages.
            if (SystemUtil.isChineseSystemLanguage(c)) {
                finalTTSMsg = c.getString(R.string.tts_read_message).replace("$app", appName).replace("$msg", message);
            } else {
                if (packageName.equals("com.facebook.katana")) {
                    try {
                        // In accessibility mode text without a colon yields null; under
                        // notification listener access the whole text goes into the template; with
                        // neither permission the result stays null.
                        if (SystemUtil.isContainedInAccessibility(c)) {
                            //Accessibility
                            if (!message.contains(":")) {
                                //메시지 없는 경우
                            } else {
                                //메시지 있는 경우
                                finalTTSMsg = getReadMsg(c, message, appName);
                            }
                        } else {
                            if (SystemUtil.isContainedInNotificationListeners(c)) {
                                //Notification listerner 권한
                                finalTTSMsg = c.getString(R.string.msg_read_facebook2).replace("$msg", message);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (packageName.equals("com.twitter.android")) {
                    try {
                        // The colon test takes precedence over the '@' test, and text containing
                        // neither yields null.
                        if (message.contains(":")) {
                            // @로그인 이름 : 글내용
                            finalTTSMsg = getReadMsg(c, message, appName);
                        } else if (message.contains("@")) {
                            finalTTSMsg = c.getString(R.string.msg_read_twitter).replace("$msg", message);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (packageName.equals("com.path")) {
                    try {
                        if (!message.contains(":")) {
                            // message no use
                        } else {
                            //이름: 메시지
                            int firstIndexOf = message.indexOf(":");
                            String name = message.substring(0, firstIndexOf);
                            String partMessage = message.substring(firstIndexOf + 1);
                            if (name.contains(" ")) {
                                //2명 이상 댓글
                                finalTTSMsg = c.getString(R.string.msg_read_path_comment).replace("$name", name).replace("$msg", partMessage);
                            } else {
                                //1명 댓글
                                finalTTSMsg = c.getString(R.string.msg_read_path).replace("$name", name).replace("$msg", partMessage);
                            }

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (packageName.equals("com.snapchat.android")) {
                    finalTTSMsg = c.getString(R.string.msg_read_snapchat).replace("$msg", message);
                } else if (packageName.equals("kr.co.vcnc.android.couple")) {
                    try {
                        if (!message.contains(":")) {
                            finalTTSMsg = c.getString(R.string.msg_read_between).replace("$msg", message);
                        } else {
                            finalTTSMsg = getReadMsg(c, message, appName);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (packageName.equals("com.kakao.story")) {
                    // This package's text is spoken exactly as received, with no template.
                    finalTTSMsg = message;
                } else if (packageName.equals("com.instagram.android")) {
                    finalTTSMsg = c.getString(R.string.msg_read_instagram).replace("$msg", message);
                } else if (packageName.equals("com.nhn.android.band")) {
                    try {
                        if (!message.contains(":")) {
                            finalTTSMsg = c.getString(R.string.msg_read_band).replace("$msg", message);
                        } else {
                            finalTTSMsg = getReadMsg(c, message, appName);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (packageName.equals("com.kakao.talk")) {
                    try {
                        if (!message.contains(":")) {
                            // Without a colon the text is split at its first comma: "Kim,hello"
                            // gives name "Kim" and message "hello"; text with neither a colon nor
                            // a comma yields null.
                            if (message.contains(",")) {
                                int firstIndexOf = message.indexOf(",");

                                String name = message.substring(0, firstIndexOf);
                                String partMessage = message.substring(firstIndexOf + 1);
                                finalTTSMsg = c.getString(R.string.msg_read_kakaotalk).replace("$name", name).replace("$msg", partMessage);
                            }
                        } else {
                            finalTTSMsg = getReadMsg(c, message, appName);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (packageName.equals("com.whatsapp")) {
                    finalTTSMsg = c.getString(R.string.msg_read_whatsapp).replace("$name", message);
                } else if (packageName.equals("com.tencent.mm")) {
                    //Wechat message
                    finalTTSMsg = c.getString(R.string.msg_read_wechat).replace("$msg", message);
                } else if (packageName.equals("kik.android")) {
                    //Kik
                    finalTTSMsg = c.getString(R.string.msg_read_kik).replace("$msg", message);
                } else if (packageName.equals("org.telegram.messenger")) {
                    if (!message.contains(":")) {
                        //메시지명 없을 경우 1개 메시지 받았습니다.
                        finalTTSMsg = c.getString(R.string.msg_read_telegram).replace("$msg", message);
                    } else {
                        //이름 : 메시지  또는 이름@그룹 : 메시지
                        if (message.substring(0, message.indexOf(":")).contains("@")) {
                            //그룹 채팅
                            int firstIndexOf = message.indexOf(":");
                            String nameAndGroupName = message.substring(0, firstIndexOf);
                            String readMessage = message.substring(firstIndexOf + 1);
                            int isGroupIndexOf = nameAndGroupName.indexOf("@");

                            String readName = nameAndGroupName.substring(0, isGroupIndexOf);
                            String readGroupName = nameAndGroupName.substring(isGroupIndexOf + 1);


                            finalTTSMsg = c.getString(R.string.msg_read_telegram_with_name_in_group_chat).replace("$name", readName).replace("$group", readGroupName).replace("$msg", readMessage);
                        } else {
                            finalTTSMsg = getReadMsg(c, message, appName);
                        }
                    }
                } else if (packageName.equals("com.groupme.android") || packageName.equals("com.bbm") || packageName.equals("com.google.android.talk")
                        || packageName.contains("com.tencent.mobileqq") || packageName.equals("jp.naver.line.android")
                        || packageName.equals("net.daum.android.air") || packageName.equals("com.facebook.orca")
                        || packageName.equals("com.sina.weibo")) {
                    // For this group of packages (one matched by substring, the rest exactly) only
                    // "name: text" notifications are spoken; text without a colon leaves the
                    // result null.
                    try {
                        if (!message.contains(":")) {
                        } else {
                            finalTTSMsg = getReadMsg(c, message, appName);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // Any package not listed above falls back to the generic template with the app
                    // label and the whole text.
                    finalTTSMsg = c.getString(R.string.tts_read_message).replace("$app", appName).replace("$msg", message);
                }

            }

            try {
                if (!TextUtils.isEmpty(finalTTSMsg)) {
                    // bracket 제거
                    finalTTSMsg = finalTTSMsg.replaceAll("\\[", "");
                    finalTTSMsg = finalTTSMsg.replaceAll("\\]", "");
                    finalTTSMsg = finalTTSMsg.replaceAll("  ", " ");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The queue entry needs the label, the encoded icon and the sentence.
            if (!TextUtils.isEmpty(appName) && !TextUtils.isEmpty(resId) && !TextUtils.isEmpty(finalTTSMsg)) {
                PreferenceHelper helper = PreferenceHelper.instance(c);
                helper.pushTTSQueue(appName, resId, finalTTSMsg);
            }
        }
        return finalTTSMsg;
    }


    /**
     * 현재시간 TTS 메시지
     */
    public static String currentTime(Context c) {
        String msg = null;

        Calendar cal = Calendar.getInstance();
        // Calendar.HOUR runs 0–11, so twelve o'clock reads as 0; AM_PM is 0 before noon and 1
        // after.
        int ampm = cal.get(Calendar.AM_PM);
        int hour = cal.get(Calendar.HOUR);
        int minute = cal.get(Calendar.MINUTE);

        //현재 언어
        String currentLan = Locale.getDefault().getLanguage();
        Logging.d("current language=" + currentLan);

        if (currentLan.equalsIgnoreCase("ko")) {
            //한국어일 경우
            String[] tts_hours = c.getResources().getStringArray(R.array.hour_names);
            String[] tts_minutes = c.getResources().getStringArray(R.array.munute_names);

            // Example: 12:35 PM gives HOUR 0 and AM_PM 1, so hour becomes 12 and tts_hours needs
            // at least 13 entries; midnight keeps index 0.
            if (ampm == 1 && hour == 0) {
                hour = hour + 12;   //12시
            }

            String readHour = tts_hours[hour];
            String readMinute = null;
            // Minute 0 reads tts_minutes[0] alone without the minute unit; minute 7 reads
            // tts_minutes[7] followed by the unit.
            if (minute < 10) {
                //0 ~ 9분
                readMinute = tts_minutes[minute];
                if (minute != 0)
                    readMinute = tts_minutes[minute] + c.getString(R.string.minute);
            } else {
                // Example: minute 35 gives firstNum 3 and twoNum 5, read as tts_minutes[3], the
                // tens word, tts_minutes[5] and then the unit; minutes 10–19 drop the leading
                // digit word.
                int firstNum = minute / 10;
                int twoNum = minute % 10;
                if (firstNum == 1) {
                    readMinute = c.getString(R.string.munute_10) + tts_minutes[twoNum];
                } else {
                    readMinute = tts_minutes[firstNum] + c.getString(R.string.munute_10) + tts_minutes[twoNum];
                }
                readMinute = readMinute + c.getString(R.string.minute);
            }

            msg = c.getString(R.string.current_time_tts_msg).replace("$hour", readHour).replace("$minute", readMinute);
            // The filled template is then passed with the calendar through DateFormatter.format.
            msg = DateFormatter.format(cal, msg);
        } else {
            //그 외 언어일 경우
            if (hour == 0 && minute == 0) {
                if (ampm == 0) {
                    msg = "midnight";
                } else {
                    msg = "noon";
                }
            } else {
                msg = DateFormatter.format(cal, c.getString(R.string.current_time_tts_msg));
            }
        }
        return msg;
    }

    /**
     * 소셜네트워크 서비스에서 왔는지
     */
    public static boolean isFromSNS(String packageName) {
        // These are substring tests, so a package such as "com.path.extra" also counts.
        return packageName.contains("com.facebook.katana")
                || packageName.contains("com.twitter.android")
                || packageName.contains("com.path")
                || packageName.contains("com.snapchat.android")
                || packageName.contains("kr.co.vcnc.android.couple")
                || packageName.contains("com.kakao.story")
                || packageName.contains("com.instagram.android")
                || packageName.contains("com.nhn.android.band")
                || packageName.contains("com.sina.weibo");
    }

    public static boolean getIsReadChecked(Context c, String packageName) {
        PreferenceHelper helper = PreferenceHelper.instance(c);
        ArrayList<AppsBean> beans = helper.getReadApps();
        boolean isCheck = false;
        // The first entry with a matching package decides. Its flag string is parsed with
        // Boolean.parseBoolean, so only "true" in any case gives true; a package with no entry
        // gives false.
        for (int i = 0; i < beans.size(); i++) {
            if (beans.get(i).getPackageName().equals(packageName)) {
                isCheck = Boolean.parseBoolean(beans.get(i).getIsCheck());
                break;
            }
        }

        return isCheck;
    }


    private static String getReadMsg(Context c, String message, String appName) {

        String finalMsg = null;

        // Callers check for a colon first, since without one indexOf returns -1 and substring
        // throws. Example: "Kim: hi" fills $name with "Kim" and $msg with " hi".
        int firstIndexOf = message.indexOf(":");
        String name = message.substring(0, firstIndexOf);
        String partMessage = message.substring(firstIndexOf + 1);

        finalMsg = c.getString(R.string.tts_read_message_with_name).replace("$name", name).replace("$app", appName).replace("$msg", partMessage);
        return finalMsg;
    }
}
