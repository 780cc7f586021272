/*
 * Builds request timestamps as hex strings from the local calendar. getReqTime joins hex date and
 * time fields, unless SdkConfig's time format is 8, when it returns getHexTimeSeconds' six-digit
 * count of seconds into the current half year. formatDate renders epoch milliseconds as a decimal
 * yyyyMMddHHmmss string.
 */
package com.veltefen.idocr.net;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Time utils
 */

public class TimeUtil {

    /**
     * Get the current time as concatenated hex fields, down to ms
     * @return hex time string
     */
    public static String getReqTime(){
        if (SdkConfig.getTimeFormat() == 8){
            return getHexTimeSeconds();
        }
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH)+1;
        int day = c.get(Calendar.DAY_OF_MONTH);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);
        int second = c.get(Calendar.SECOND);
        int million = c.get(Calendar.MILLISECOND);

        // Year and month are not padded: month 12 gives "c", and a year from 256 to 4095 gives
        // three digits, making the whole string 16 characters. Day, hour, minute and second are
        // padded to two digits.
        String yearH = Integer.toHexString(year);
        String monthH = Integer.toHexString(month);
        DebugLog.log("年："+String.valueOf(monthH.length()),DebugLog.LEVEL_INFO);
        String dayH = Integer.toHexString(day);
        if (dayH.length()<2){
            dayH = "0"+dayH;
        }

        String hourH = Integer.toHexString(hour);
        if (hourH.length()<2){
            hourH = "0"+hourH;
        }

        String minuteH = Integer.toHexString(minute);
        if (minuteH.length()<2){
            minuteH = "0"+minuteH;
        }

        String secondH = Integer.toHexString(second);
        if (secondH.length()<2){
            secondH = "0"+secondH;
        }

        // Milliseconds reach at most 999, "3e7", so these branches pad every value to four digits:
        // 5 becomes "0005".
        String millisecondH = Integer.toHexString(million);
        if (millisecondH.length()==1){
            millisecondH = "000"+millisecondH;
        }
        if (millisecondH.length()==2){
            millisecondH = "00"+millisecondH;
        }
        if (millisecondH.length()==3){
            millisecondH = "0"+millisecondH;
        }

        StringBuilder time = new StringBuilder();
        time.append(yearH);
        time.append(monthH);
        time.append(dayH);
        time.append(hourH);
        time.append(minuteH);
        time.append(secondH);
        time.append(millisecondH);
        DebugLog.log("getReqTime："+time.toString(),DebugLog.LEVEL_INFO);
        return time.toString();
    }

    /**
     * 格式是8时使用：从本半年起点（1月1日或7月1日0点）到现在的秒数
     * @return 秒数转成16进制数，长度不足6位前面补零
     */
    public static String getHexTimeSeconds(){
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH)+1;
        int day = c.get(Calendar.DAY_OF_MONTH);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);
        int second = c.get(Calendar.SECOND);
        int million = c.get(Calendar.MILLISECOND);

        // Seconds since midnight of day 1 of month index 0 or 6, whichever starts the current
        // half, plus 86400 except on that first day. So 00:01:00 on the first day gives 60,
        // "00003c", and midnight of the next day gives 172800, "02a300".
        int dind;
        if (month<7){
            //上半年今年1月1日0点
            Calendar cs = Calendar.getInstance();
            cs.set(year,0,1,0,0,0);//月份从0起
            cs.set(Calendar.MILLISECOND, 0);
            dind = (int)((c.getTimeInMillis() - cs.getTimeInMillis())/1000) + 86400;
            if (month==1 && day == 1){
                dind = (int)((c.getTimeInMillis() - cs.getTimeInMillis())/1000);
            }
        }else {
            //下半年今年7月1日0点
            Calendar cs = Calendar.getInstance();
            cs.set(year,6,1,0,0,0);//月份从0起
            cs.set(Calendar.MILLISECOND, 0);
            dind = (int)((c.getTimeInMillis() - cs.getTimeInMillis())/1000) + 86400;
            if (month==7 && day == 1){
                dind = (int)((c.getTimeInMillis() - cs.getTimeInMillis())/1000);
            }
        }
        // The largest count, near the end of the 184-day second half, is about 15,984,000, below
        // 0xFFFFFF, so the loop only adds leading zeros.
        String H = Integer.toHexString(dind);
        int d = 6-H.length();
        StringBuilder dd = new StringBuilder();
        for (int i=0;i<d;i++){
            dd.append("0");
        }
        dd.append(H);
        DebugLog.log("getReqTime："+dd.toString(),DebugLog.LEVEL_INFO);
        return dd.toString();
    }

    public static String formatDate(long date){
        // A new formatter on each call, using the default time zone and 24-hour fields.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        return sdf.format(new Date(date));
    }
}
