/*
 * Turns health-reading JSON into line-chart data for the MPAndroidChart library, and can also
 * generate random sample JSON in the same shape. The shape is an object with status, healthIndex,
 * step, startTime, endTime and an optional data array of items that each carry a time and a value.
 * Each build...LineData method checks healthIndex, rebuilds the list of slot timestamps from step,
 * startTime and endTime, and places each item whose time equals a slot at x index xLeftExpand plus
 * that slot's position. It then pairs the datasets with labels padded by xLeftExpand and
 * xRightExpand blank strings. buildTestData produces its times by the same calendar stepping, so
 * its items land exactly on those slots.
 */
package com.talrerio.health.patient.local;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.talrerio.health.patient.obj.BMI;
import com.talrerio.health.patient.obj.BO;
import com.talrerio.health.patient.obj.BP;
import com.talrerio.health.patient.obj.BS;
import com.talrerio.health.patient.obj.ECG;
import com.talrerio.health.patient.obj.HR;
import com.talrerio.health.patient.obj.HealthIndex;
import com.talrerio.health.patient.obj.TimeUnit;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Declared abstract and holds only static members, so it is used through its static methods rather
 * than through instances.
 */
public abstract class LineDataBuilder {
    /**
     * Public patterns built once with the default locale. formatTimeValue picks the dd, EEEE, HH
     * and MM instances to label chart slots, so labels follow the locale that was current when the
     * class loaded.
     */
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    public static final SimpleDateFormat dayFormat = new SimpleDateFormat("dd", Locale.getDefault());
    public static final SimpleDateFormat dayOfWeekFormat = new SimpleDateFormat("EEEE", Locale.getDefault());
    public static final SimpleDateFormat hourFormat = new SimpleDateFormat("HH", Locale.getDefault());
    public static final SimpleDateFormat monthFormat = new SimpleDateFormat("MM", Locale.getDefault());

    /**
     * Builds a random sample payload for one index class and period, in the shape the chart
     * builders read. The period fixes the slot step and count: Day gives 24 hourly slots, Week 7
     * daily slots from Sunday, Month 28 daily slots from the 1st, and Year 12 monthly slots from
     * January. With emptyDataset the generation loop still runs, so endTime is set, but the data
     * array is left out.
     */
    public static JSONObject buildTestData(Class<? extends HealthIndex> healthIndex, TimeUnit timeCategory, boolean emptyDataset) throws JSONException {
        // While this is false the filter in each loop never skips a slot, so every slot gets a
        // point. When true, a slot is skipped whenever a random value in 0..999 is divisible by 6.
        boolean randomIgnore = false;
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        calendar.setTimeInMillis(System.currentTimeMillis());
        // Truncates to local midnight today so every generated time falls on a whole hour, day or
        // month boundary, and buildXValsValue can regenerate exactly the same millisecond values.
        calendar.set(Calendar.HOUR_OF_DAY , 0);
        calendar.set(Calendar.MINUTE , 0);
        calendar.set(Calendar.SECOND , 0);
        calendar.set(Calendar.MILLISECOND , 0);

        TimeUnit step = null;
        int count = 0;
        if(TimeUnit.Day == timeCategory) {
            step = TimeUnit.Hour;
            // 24 hourly slots starting at 00:00 today.
            count = 24;
        }else if(TimeUnit.Week == timeCategory) {
            // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting dayOfWeek - 1
            // days reaches this week's Sunday. For example, Wednesday (4) the 2nd becomes day -1,
            // which the lenient Calendar rolls to the second-to-last day of the previous month.
            int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
            calendar.set(Calendar.DAY_OF_MONTH , calendar.get(Calendar.DAY_OF_MONTH) - (dayOfWeek - 1));
            step = TimeUnit.DayOfWeek;
            count = 7;
        }else if(TimeUnit.Month == timeCategory) {
            // Month always gets 28 daily slots from the 1st. In a 31-day month endTime is
            // therefore 00:00 on the 29th, and days 29 to 31 have no slot.
            calendar.set(Calendar.DAY_OF_MONTH , 1);
            step = TimeUnit.Day;
            count = 28;
        }else if(TimeUnit.Year == timeCategory) {
            // Starts on January 1st, so twelve monthly steps end on January 1st of the next year.
            calendar.set(Calendar.MONTH , 0);
            calendar.set(Calendar.DAY_OF_MONTH , 1);
            step = TimeUnit.Month;
            count = 12;
        }

        // status is always true here, so the chart builders never return null for this payload.
        // startTime is read before any loop moves the calendar.
        JSONObject testData = new JSONObject();
        testData.put("status" , true);
        // step is written as the enum name so the builders can read it back with TimeUnit.valueOf.
        testData.put("step" , step.toString());
        testData.put("startTime" , calendar.getTimeInMillis());
        testData.put("timeCategory" , timeCategory.toString());
        // Each index branch below repeats the same loop: write a point at the current calendar
        // time, then advance one step. Only the value shape differs. A class that matches none of
        // the six branches leaves the payload without healthIndex, endTime or data.
        if(healthIndex == ECG.class) {
            testData.put("healthIndex" , "ECG");
            JSONArray data = new JSONArray();
            for(int i=0; i<count; i++) {
                if(!randomIgnore || (int)(Math.random() * 1000) % 6 != 0) {
                    JSONObject jo = new JSONObject();
                    jo.put("time" , calendar.getTimeInMillis());

                    // Each of the three values is a whole number stored as a double: fc in 30..59,
                    // fz in 35..59 and sz in 20..59. The Count fields scale each value by 1000, so
                    // fc 42 gives fcCount 42000.
                    double fc = ((int)(30 * Math.random())) + 30;
                    double fz = ((int)(25 * Math.random())) + 35;
                    double sz = ((int)(40 * Math.random())) + 20;

                    JSONObject bp = new JSONObject();
                    bp.put("fc" , fc);
                    bp.put("fcCount" , (int)(fc * 1000));
                    bp.put("fz" , fz);
                    bp.put("fzCount" , (int)(fz * 1000));
                    bp.put("sz" , sz);
                    bp.put("szCount" , (int)(sz * 1000));

                    jo.put("value" , bp);
                    data.put(jo);
                }

                // Advancing by setting a field one past its current value relies on the lenient
                // Calendar to roll over. Hour 23 plus one becomes 00:00 the next day, day 31 plus
                // one the next month, and month 11 plus one January of the next year. DayOfWeek
                // and Day both step one day.
                if(TimeUnit.Hour == step) {
                    calendar.set(Calendar.HOUR_OF_DAY , calendar.get(Calendar.HOUR_OF_DAY) + 1);
                }else if(TimeUnit.DayOfWeek == step) {
                    calendar.set(Calendar.DAY_OF_MONTH , calendar.get(Calendar.DAY_OF_MONTH) + 1);
                }else if(TimeUnit.Day == step) {
                    calendar.set(Calendar.DAY_OF_MONTH , calendar.get(Calendar.DAY_OF_MONTH) + 1);
                }else if(TimeUnit.Month == step) {
                    calendar.set(Calendar.MONTH , calendar.get(Calendar.MONTH) + 1);
                }
            }
            // After count steps the calendar sits one step past the last slot, so endTime is an
            // exclusive bound; for Day it is midnight tomorrow. buildXValsValue steps the same way
            // from startTime and stops before this value.
            testData.put("endTime" , calendar.getTimeInMillis());
            // With emptyDataset the generated points are discarded and the key is absent rather
            // than an empty array. The builders then get null from optJSONArray and produce empty
            // datasets with full x labels.
            if(!emptyDataset) {
                testData.put("data", data);
            }
        }else if(healthIndex == HR.class) {
            testData.put("healthIndex" , "HR");
            JSONArray data = new JSONArray();
            for(int i=0; i<count; i++) {
                if(!randomIgnore || (int)(Math.random() * 1000) % 6 != 0) {
                    JSONObject jo = new JSONObject();
                    jo.put("time" , calendar.getTimeInMillis());
                    // Whole numbers from 60 to 119.
                    int hr = ((int)(60 * Math.random())) + 60;
                    jo.put("value" , hr);
                    data.put(jo);
                }
                if(TimeUnit.Hour == step) {
                    calendar.set(Calendar.HOUR_OF_DAY , calendar.get(Calendar.HOUR_OF_DAY) + 1);
                }else if(TimeUnit.DayOfWeek == step) {
                    calendar.set(Calendar.DAY_OF_MONTH , calendar.get(Calendar.DAY_OF_MONTH) + 1);
                }else if(TimeUnit.Day == step) {
                    calendar.set(Calendar.DAY_OF_MONTH , calendar.get(Calendar.DAY_OF_MONTH) + 1);
                }else if(TimeUnit.Month == step) {
                    calendar.set(Calendar.MONTH , calendar.get(Calendar.MONTH) + 1);
                }
            }
            testData.put("endTime" , calendar.getTimeInMillis());
            if(!emptyDataset) {
                testData.put("data", data);
            }
        }else if(healthIndex == BP.class) {
            testData.put("healthIndex" , "BP");
            JSONArray data = new JSONArray();
            for(int i=0; i<count; i++) {
                if(!randomIgnore || (int)(Math.random() * 1000) % 6 != 0) {
                    JSONObject jo = new JSONObject();
                    jo.put("time" , calendar.getTimeInMillis());
                    // high and mb are independent whole numbers, each from 60 to 119.
                    int high = ((int)(60 * Math.random())) + 60;
                    int mb = ((int)(60 * Math.random())) + 60;

                    JSONObject bp = new JSONObject();
                    bp.put("high" , high);
                    // low is high minus 10..19, so it is always below high; for example, high 100
                    // with a random part of 4 gives low 86.
                    bp.put("low" , high - (int)(10 * Math.random()) - 10);
                    bp.put("mb" , mb);

                    jo.put("value" , bp);
                    data.put(jo);
                }
                if(TimeUnit.Hour == step) {
                    calendar.set(Calendar.HOUR_OF_DAY , calendar.get(Calendar.HOUR_OF_DAY) + 1);
                }else if(TimeUnit.DayOfWeek == step) {
                    calendar.set(Calendar.DAY_OF_MONTH , calendar.get(Calendar.DAY_OF_MONTH) + 1);
                }else if(TimeUnit.Day == step) {
                    calendar.set(Calendar.DAY_OF_MONTH , calendar.get(Calendar.DAY_OF_MONTH) + 1);
                }else if(TimeUnit.Month == step) {
                    calendar.set(Calendar.MONTH , calendar.get(Calendar.MONTH) + 1);
                }
            }
            testData.put("endTime" , calendar.getTimeInMillis());
            if(!emptyDataset) {
                testData.put("data", data);
            }
        }else if(healthIndex == BO.class) {
            testData.put("healthIndex" , "BO");
            JSONArray data = new JSONArray();
            for(int i=0; i<count; i++) {
                if(!randomIgnore || (int)(Math.random() * 1000) % 6 != 0) {
                    JSONObject jo = new JSONObject();
                    jo.put("time" , calendar.getTimeInMillis());
                    // 90 + 10*random lies in [90, 100).
                    double xv = (90 + 10*Math.random());
                    // Rounding half up to one decimal can turn 99.96 into 100.0, so the stored
                    // range is 90.0 to 100.0.
                    xv = BigDecimal.valueOf(xv).setScale(1 , BigDecimal.ROUND_HALF_UP).doubleValue();

                    jo.put("value" , xv);
                    data.put(jo);
                }
                if(TimeUnit.Hour == step) {
                    calendar.set(Calendar.HOUR_OF_DAY , calendar.get(Calendar.HOUR_OF_DAY) + 1);
                }else if(TimeUnit.DayOfWeek == step) {
                    calendar.set(Calendar.DAY_OF_MONTH , calendar.get(Calendar.DAY_OF_MONTH) + 1);
                }else if(TimeUnit.Day == step) {
                    calendar.set(Calendar.DAY_OF_MONTH , calendar.get(Calendar.DAY_OF_MONTH) + 1);
                }else if(TimeUnit.Month == step) {
                    calendar.set(Calendar.MONTH , calendar.get(Calendar.MONTH) + 1);
                }
            }
            testData.put("endTime" , calendar.getTimeInMillis());
            if(!emptyDataset) {
                testData.put("data", data);
            }
        }else if(healthIndex == BS.class) {
            testData.put("healthIndex" , "BS");
            JSONArray data = new JSONArray();
            for(int i=0; i<count; i++) {
                if(!randomIgnore || (int)(Math.random() * 1000) % 6 != 0) {
                    JSONObject jo = new JSONObject();
                    jo.put("time" , calendar.getTimeInMillis());
                    // Same one-decimal rounding on [10, 20); for example, 13.46 becomes 13.5.
                    double xv = (10 + 10*Math.random());
                    xv = BigDecimal.valueOf(xv).setScale(1 , BigDecimal.ROUND_HALF_UP).doubleValue();

                    jo.put("value" , xv);
                    // Every sample carries type XT1, so buildBSLineData keeps all of them with
                    // typeFilter XT1 or null, and none with any other filter.
                    jo.put("type" , "XT1");
                    data.put(jo);
                }
                if(TimeUnit.Hour == step) {
                    calendar.set(Calendar.HOUR_OF_DAY , calendar.get(Calendar.HOUR_OF_DAY) + 1);
                }else if(TimeUnit.DayOfWeek == step) {
                    calendar.set(Calendar.DAY_OF_MONTH , calendar.get(Calendar.DAY_OF_MONTH) + 1);
                }else if(TimeUnit.Day == step) {
                    calendar.set(Calendar.DAY_OF_MONTH , calendar.get(Calendar.DAY_OF_MONTH) + 1);
                }else if(TimeUnit.Month == step) {
                    calendar.set(Calendar.MONTH , calendar.get(Calendar.MONTH) + 1);
                }
            }
            testData.put("endTime" , calendar.getTimeInMillis());
            if(!emptyDataset) {
                testData.put("data", data);
            }
        }else if(healthIndex == BMI.class) {
            testData.put("healthIndex" , "BMI");
            JSONArray data = new JSONArray();
            for(int i=0; i<count; i++) {
                if(!randomIgnore || (int)(Math.random() * 1000) % 6 != 0) {
                    JSONObject jo = new JSONObject();
                    jo.put("time" , calendar.getTimeInMillis());
                    double height = 170.1;
                    double weight = (60.4 + 5*Math.random());

                    BigDecimal wb = BigDecimal.valueOf(weight);
                    BigDecimal hb = BigDecimal.valueOf(height / 100);
                    // The value is weight divided by height in metres squared, rounded half up to
                    // one decimal. For example, 62.0 divided by about 2.8934 (1.701 squared) is
                    // about 21.43, which is stored as 21.4.
                    BigDecimal bmiValue = wb.divide(hb.multiply(hb) , 1 , BigDecimal.ROUND_HALF_UP);

                    JSONObject bmi = new JSONObject();
                    bmi.put("height", height);
                    // Weight is rounded to one decimal only when stored; the value above was
                    // computed from the unrounded weight.
                    bmi.put("weight", wb.setScale(1 , BigDecimal.ROUND_HALF_UP).doubleValue());
                    bmi.put("bmi", bmiValue.doubleValue());

                    jo.put("value" , bmi);
                    data.put(jo);
                }
                if(TimeUnit.Hour == step) {
                    calendar.set(Calendar.HOUR_OF_DAY , calendar.get(Calendar.HOUR_OF_DAY) + 1);
                }else if(TimeUnit.DayOfWeek == step) {
                    calendar.set(Calendar.DAY_OF_MONTH , calendar.get(Calendar.DAY_OF_MONTH) + 1);
                }else if(TimeUnit.Day == step) {
                    calendar.set(Calendar.DAY_OF_MONTH , calendar.get(Calendar.DAY_OF_MONTH) + 1);
                }else if(TimeUnit.Month == step) {
                    calendar.set(Calendar.MONTH , calendar.get(Calendar.MONTH) + 1);
                }
            }
            testData.put("endTime" , calendar.getTimeInMillis());
            if(!emptyDataset) {
                testData.put("data", data);
            }
        }

        return testData;
    }

    /**
     * Accepts healthIndex ECG or ED in any letter case and returns three datasets, one each for
     * fc, fz and sz, that share the same x positions. It returns null when status is false or
     * missing.
     */
    public static LineData buildECGLineData(JSONObject data , int xLeftExpand , int xRightExpand) throws Exception {
        String healIndex = data.optString("healthIndex" , "");
        // The index check runs before status is read, so a wrong index throws even for a payload
        // whose status is false.
        if(!"ECG".equalsIgnoreCase(healIndex) && !"ED".equalsIgnoreCase(healIndex)) {
            throw new IllegalArgumentException("数据格式错误");
        }

        LineData lineData = null;
        boolean status = data.optBoolean("status" , false);
        if(status) {
            // A missing step gives an empty name, which TimeUnit.valueOf rejects with
            // IllegalArgumentException.
            TimeUnit step = TimeUnit.valueOf(data.optString("step" , ""));
            // If both times are missing they default to 0, the slot list comes out empty, no point
            // matches, and only the padding labels remain.
            long startTime = data.optLong("startTime" , 0);
            long endTime = data.optLong("endTime" , 0);
            JSONArray array = data.optJSONArray("data");
            // Used only for lookup. indexOf compares Long values with equals, so a point matches
            // only when its time equals a slot timestamp to the millisecond.
            List<Long> xValsValue = buildXValsValue(step , startTime , endTime);

            List<Entry> yFCValsHR = new ArrayList<>();
            List<Entry> yFZValsHR = new ArrayList<>();
            List<Entry> ySZValsHR = new ArrayList<>();

            if(array != null) {
                for(int i=0; i<array.length(); i++) {
                    JSONObject j = array.optJSONObject(i);
                    long time = j.optLong("time" , 0);
                    // The three numbers are read from a nested object and default to 0 when a key
                    // is absent.
                    JSONObject value = j.optJSONObject("value");
                    double fc = value.optDouble("fc" , 0);
                    double fz = value.optDouble("fz" , 0);
                    double sz = value.optDouble("sz" , 0);

                    // A point whose time is not a slot, such as a reading at 10:30 in an hourly
                    // series, gets index -1 and is dropped. Matched points shift right by
                    // xLeftExpand to line up after the blank leading labels; for example, slot 3
                    // with xLeftExpand 2 lands at x 5.
                    int index = xValsValue.indexOf(time);
                    if(index >= 0) {
                        Entry fce = new Entry((float) fc, xLeftExpand + index);
                        Entry fze = new Entry((float) fz, xLeftExpand + index);
                        Entry sze = new Entry((float) sz, xLeftExpand + index);

                        yFCValsHR.add(fce);
                        yFZValsHR.add(fze);
                        ySZValsHR.add(sze);
                    }
                }
            }

            LineDataSet setFC = new LineDataSet(yFCValsHR, "房颤");
            LineDataSet setFZ = new LineDataSet(yFZValsHR, "房早");
            LineDataSet setSZ = new LineDataSet(ySZValsHR, "室早");

            //设置颜色
            setFC.setColor(0xFF7392E5);
            setFC.setCircleColor(0xFF7392E5);
            setFZ.setColor(0xFFF29833);
            setFZ.setCircleColor(0xFFF29833);
            setSZ.setColor(0xFF5BD959);
            setSZ.setCircleColor(0xFF5BD959);

            List<LineDataSet> dataSets = new ArrayList<>();
            dataSets.add(setFC);
            dataSets.add(setFZ);
            dataSets.add(setSZ);

            // buildXVals regenerates the same slot list and formats it, so there are xLeftExpand +
            // slots + xRightExpand labels and every entry index falls inside that range.
            List<String> xVals = buildXVals(step, startTime, endTime , xLeftExpand , xRightExpand);

            lineData = new LineData(xVals , dataSets);
        }
        // When status is false, callers get null rather than a chart with no points.
        return lineData;
    }

    /**
     * Single-dataset version for healthIndex HR. Each item's value is a flat number read with
     * optInt, not a nested object: a fractional value is truncated, and a missing or non-numeric
     * one becomes 0.
     */
    public static LineData buildHRLineData(JSONObject data , int xLeftExpand , int xRightExpand) throws Exception {
        String healIndex = data.optString("healthIndex" , "");
        if(!"HR".equalsIgnoreCase(healIndex)) {
            throw new IllegalArgumentException("数据格式错误");
        }

        LineData lineData = null;
        boolean status = data.optBoolean("status" , false);
        if(status) {
            TimeUnit step = TimeUnit.valueOf(data.optString("step" , ""));
            long startTime = data.optLong("startTime" , 0);
            long endTime = data.optLong("endTime" , 0);
            JSONArray array = data.optJSONArray("data");
            List<Long> xValsValue = buildXValsValue(step , startTime , endTime);

            List<Entry> yValsHR = new ArrayList<>();
            if(array != null) {
                for(int i=0; i<array.length(); i++) {
                    JSONObject j = array.optJSONObject(i);
                    long time = j.optLong("time" , 0);
                    int value = j.optInt("value" , 0);

                    int index = xValsValue.indexOf(time);
                    if(index >= 0) {
                        Entry entry = new Entry(value, xLeftExpand + index);

                        yValsHR.add(entry);
                    }
                }
            }

            // A single dataset with one fixed colour; x labels come from the same slot stepping as
            // the entries.
            LineDataSet setHR = new LineDataSet(yValsHR, "心率");

            //设置颜色
            setHR.setColor(0xFFED462F);
            setHR.setCircleColor(0xFFED462F);

            List<LineDataSet> dataSets = new ArrayList<>();
            dataSets.add(setHR);

            List<String> xVals = buildXVals(step, startTime, endTime , xLeftExpand , xRightExpand);

            lineData = new LineData(xVals , dataSets);
        }
        return lineData;
    }

    /**
     * Reads high and low from each BP item's nested value and builds two datasets that share x
     * positions. The mb field in the same items is left to buildBPMBLineData. Unlike the ECG and
     * HR builders, this method declares no checked exception.
     */
    public static LineData buildBPHighLowLineData(JSONObject data , int xLeftExpand , int xRightExpand) {
        String healIndex = data.optString("healthIndex" , "");
        if(!"BP".equalsIgnoreCase(healIndex)) {
            throw new IllegalArgumentException("数据格式错误");
        }

        LineData lineData = null;
        boolean status = data.optBoolean("status" , false);
        if(status) {
            TimeUnit step = TimeUnit.valueOf(data.optString("step" , ""));
            long startTime = data.optLong("startTime" , 0);
            long endTime = data.optLong("endTime" , 0);
            JSONArray array = data.optJSONArray("data");
            List<Long> xValsValue = buildXValsValue(step , startTime , endTime);

            List<Entry> yHighValsHR = new ArrayList<>();
            List<Entry> yLowValsHR = new ArrayList<>();
            if(array != null) {
                for(int i=0; i<array.length(); i++) {
                    JSONObject j = array.optJSONObject(i);
                    long time = j.optLong("time" , 0);
                    JSONObject value = j.optJSONObject("value");
                    int high = value.optInt("high" , 0);
                    int low = value.optInt("low" , 0);

                    int index = xValsValue.indexOf(time);
                    if(index >= 0) {
                        // Both entries come from the same item, so the high and low lines always
                        // have the same number of points at the same x indexes.
                        Entry he = new Entry(high, xLeftExpand + index);
                        Entry le = new Entry(low, xLeftExpand + index);

                        yHighValsHR.add(he);
                        yLowValsHR.add(le);
                    }
                }
            }

            LineDataSet setHigh = new LineDataSet(yHighValsHR, "收缩压");
            LineDataSet setLow = new LineDataSet(yLowValsHR, "舒张压");

            //设置颜色
            setHigh.setColor(0xFFF39331);
            setHigh.setCircleColor(0xFFF39331);
            setLow.setColor(0xFF7C9BE4);
            setLow.setCircleColor(0xFF7C9BE4);

            List<LineDataSet> dataSets = new ArrayList<>();
            dataSets.add(setHigh);
            dataSets.add(setLow);

            List<String> xVals = buildXVals(step, startTime, endTime , xLeftExpand , xRightExpand);

            lineData = new LineData(xVals , dataSets);
        }
        return lineData;
    }

    /**
     * Plots only the mb field of BP items as a single dataset. No colour is set on this dataset.
     */
    public static LineData buildBPMBLineData(JSONObject data , int xLeftExpand , int xRightExpand) {
        String healIndex = data.optString("healthIndex" , "");
        if(!"BP".equalsIgnoreCase(healIndex)) {
            throw new IllegalArgumentException("数据格式错误");
        }

        LineData lineData = null;
        boolean status = data.optBoolean("status" , false);
        if(status) {
            TimeUnit step = TimeUnit.valueOf(data.optString("step" , ""));
            long startTime = data.optLong("startTime" , 0);
            long endTime = data.optLong("endTime" , 0);
            JSONArray array = data.optJSONArray("data");
            List<Long> xValsValue = buildXValsValue(step , startTime , endTime);

            List<Entry> yMBValsMB = new ArrayList<>();
            if(array != null) {
                for(int i=0; i<array.length(); i++) {
                    JSONObject j = array.optJSONObject(i);
                    long time = j.optLong("time" , 0);
                    JSONObject value = j.optJSONObject("value");
                    int mb = value.optInt("mb" , 0);

                    int index = xValsValue.indexOf(time);
                    if(index >= 0) {
                        Entry me = new Entry(mb, xLeftExpand + index);

                        yMBValsMB.add(me);
                    }
                }
            }

            LineDataSet setMe = new LineDataSet(yMBValsMB, "脉搏");

            List<LineDataSet> dataSets = new ArrayList<>();
            dataSets.add(setMe);

            List<String> xVals = buildXVals(step, startTime, endTime , xLeftExpand , xRightExpand);

            lineData = new LineData(xVals , dataSets);
        }
        return lineData;
    }

    /**
     * Accepts BO or OX in any case. Each item's value is a flat number read with optDouble,
     * defaulting to 0, and narrowed to float.
     */
    public static LineData buildBOLineData(JSONObject data , int xLeftExpand , int xRightExpand) {
        String healIndex = data.optString("healthIndex" , "");
        if(!"BO".equalsIgnoreCase(healIndex) && !"OX".equalsIgnoreCase(healIndex)) {
            throw new IllegalArgumentException("数据格式错误");
        }

        LineData lineData = null;
        boolean status = data.optBoolean("status" , false);
        if(status) {
            TimeUnit step = TimeUnit.valueOf(data.optString("step" , ""));
            long startTime = data.optLong("startTime" , 0);
            long endTime = data.optLong("endTime" , 0);
            JSONArray array = data.optJSONArray("data");
            List<Long> xValsValue = buildXValsValue(step , startTime , endTime);

            List<Entry> yValsBO = new ArrayList<>();
            if(array != null) {
                for(int i=0; i<array.length(); i++) {
                    JSONObject j = array.optJSONObject(i);
                    long time = j.optLong("time" , 0);
                    double value = j.optDouble("value" , 0);

                    int index = xValsValue.indexOf(time);
                    if(index >= 0) {
                        Entry entry = new Entry((float)value, xLeftExpand + index);

                        yValsBO.add(entry);
                    }
                }
            }

            LineDataSet setBO = new LineDataSet(yValsBO, "血氧");

            //设置颜色
            setBO.setColor(0xFF7596E3);
            setBO.setCircleColor(0xFF7596E3);

            List<LineDataSet> dataSets = new ArrayList<>();
            dataSets.add(setBO);

            List<String> xVals = buildXVals(step, startTime, endTime , xLeftExpand , xRightExpand);

            lineData = new LineData(xVals , dataSets);
        }
        return lineData;
    }

    /**
     * With typeFilter null every item is kept; otherwise only items whose type string equals the
     * filter exactly, case included, are plotted. An item without a type reads as an empty string,
     * so any non-empty filter drops it.
     */
    public static LineData buildBSLineData(JSONObject data , int xLeftExpand , int xRightExpand , String typeFilter) {
        String healIndex = data.optString("healthIndex" , "");
        if(!"BS".equalsIgnoreCase(healIndex)) {
            throw new IllegalArgumentException("数据格式错误");
        }

        LineData lineData = null;
        boolean status = data.optBoolean("status" , false);
        if(status) {
            TimeUnit step = TimeUnit.valueOf(data.optString("step" , ""));
            long startTime = data.optLong("startTime" , 0);
            long endTime = data.optLong("endTime" , 0);
            JSONArray array = data.optJSONArray("data");
            List<Long> xValsValue = buildXValsValue(step , startTime , endTime);

            List<Entry> yValsBS = new ArrayList<>();
            if(array != null) {
                for(int i=0; i<array.length(); i++) {
                    JSONObject j = array.optJSONObject(i);
                    long time = j.optLong("time" , 0);
                    double value = j.optDouble("value" , 0);
                    String type = j.optString("type" , "");

                    // Filtering happens before the slot lookup, so dropped items never shift other
                    // points. x positions come only from each item's time.
                    if(typeFilter != null && !typeFilter.equals(type)) {
                        continue;
                    }

                    int index = xValsValue.indexOf(time);
                    if(index >= 0) {
                        Entry entry = new Entry((float)value, xLeftExpand + index);

                        yValsBS.add(entry);
                    }
                }
            }

            LineDataSet setBS = new LineDataSet(yValsBS, "血糖");

            //设置颜色
            setBS.setColor(0xFFFBCC33);
            setBS.setCircleColor(0xFFFBCC33);

            List<LineDataSet> dataSets = new ArrayList<>();
            dataSets.add(setBS);

            List<String> xVals = buildXVals(step, startTime, endTime , xLeftExpand , xRightExpand);

            lineData = new LineData(xVals , dataSets);
        }

        return lineData;
    }

    /**
     * Plots the bmi field of each nested value. buildBMIWeightLineData walks the same items for
     * weight, so the two charts share slots and labels.
     */
    public static LineData buildBMILineData(JSONObject data , int xLeftExpand , int xRightExpand) {
        String healIndex = data.optString("healthIndex" , "");
        if(!"BMI".equalsIgnoreCase(healIndex)) {
            throw new IllegalArgumentException("数据格式错误");
        }

        LineData lineData = null;
        boolean status = data.optBoolean("status" , false);
        if(status) {
            TimeUnit step = TimeUnit.valueOf(data.optString("step" , ""));
            long startTime = data.optLong("startTime" , 0);
            long endTime = data.optLong("endTime" , 0);
            JSONArray array = data.optJSONArray("data");
            List<Long> xValsValue = buildXValsValue(step , startTime , endTime);

            List<Entry> yMBValsBMI = new ArrayList<>();
            if(array != null) {
                for(int i=0; i<array.length(); i++) {
                    JSONObject j = array.optJSONObject(i);
                    long time = j.optLong("time" , 0);
                    JSONObject value = j.optJSONObject("value");
                    double bmi = value.optDouble("bmi" , 0);

                    int index = xValsValue.indexOf(time);
                    if(index >= 0) {
                        Entry be = new Entry((float) bmi, xLeftExpand + index);

                        yMBValsBMI.add(be);
                    }
                }
            }

            LineDataSet setBe = new LineDataSet(yMBValsBMI, "BMI");

            //设置颜色
            setBe.setColor(0xFF8C8C91);
            setBe.setCircleColor(0xFF8C8C91);

            List<LineDataSet> dataSets = new ArrayList<>();
            dataSets.add(setBe);

            List<String> xVals = buildXVals(step, startTime, endTime, xLeftExpand, xRightExpand);

            lineData = new LineData(xVals, dataSets);
        }
        return lineData;
    }

    /**
     * Same walk as buildBMILineData but reads weight, defaulting to 0, and sets no colour on the
     * dataset.
     */
    public static LineData buildBMIWeightLineData(JSONObject data , int xLeftExpand , int xRightExpand) {
        String healIndex = data.optString("healthIndex" , "");
        if(!"BMI".equalsIgnoreCase(healIndex)) {
            throw new IllegalArgumentException("数据格式错误");
        }

        LineData lineData = null;
        boolean status = data.optBoolean("status" , false);
        if(status) {
            TimeUnit step = TimeUnit.valueOf(data.optString("step" , ""));
            long startTime = data.optLong("startTime" , 0);
            long endTime = data.optLong("endTime" , 0);
            JSONArray array = data.optJSONArray("data");
            List<Long> xValsValue = buildXValsValue(step , startTime , endTime);

            List<Entry> yMBValsWeight = new ArrayList<>();
            if(array != null) {
                for(int i=0; i<array.length(); i++) {
                    JSONObject j = array.optJSONObject(i);
                    long time = j.optLong("time" , 0);
                    JSONObject value = j.optJSONObject("value");
                    double weight = value.optDouble("weight" , 0);

                    int index = xValsValue.indexOf(time);
                    if(index >= 0) {
                        Entry we = new Entry((float) weight, xLeftExpand + index);

                        yMBValsWeight.add(we);
                    }
                }
            }

            LineDataSet setWeight = new LineDataSet(yMBValsWeight, "体重");

            List<LineDataSet> dataSets = new ArrayList<>();
            dataSets.add(setWeight);

            List<String> xVals = buildXVals(step, startTime, endTime, xLeftExpand, xRightExpand);

            lineData = new LineData(xVals, dataSets);
        }
        return lineData;
    }

    /**
     * Lists slot start times from startTime up to endTime, stepping the same way buildTestData
     * does, so generated times match exactly. The step is checked inside the loop, so when
     * startTime is not before endTime the list is empty and even an unsupported step does not
     * throw. For example, a Month step from January 1st to the next January 1st yields 12 month
     * starts.
     */
    private static List<Long> buildXValsValue(TimeUnit step , long startTime , long endTime) {
        List<Long> values = new ArrayList<>();
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        calendar.setTimeInMillis(startTime);
        // The bound is exclusive, so a slot equal to endTime is never added.
        while(calendar.getTimeInMillis() < endTime) {
            if(TimeUnit.Hour == step) {
                values.add(calendar.getTimeInMillis());
                calendar.set(Calendar.HOUR_OF_DAY , calendar.get(Calendar.HOUR_OF_DAY) + 1);
            }else if(TimeUnit.DayOfWeek == step) {
                values.add(calendar.getTimeInMillis());
                calendar.set(Calendar.DAY_OF_MONTH , calendar.get(Calendar.DAY_OF_MONTH) + 1);
            }else if(TimeUnit.Day == step) {
                values.add(calendar.getTimeInMillis());
                calendar.set(Calendar.DAY_OF_MONTH , calendar.get(Calendar.DAY_OF_MONTH) + 1);
            }else if(TimeUnit.Month == step) {
                values.add(calendar.getTimeInMillis());
                calendar.set(Calendar.MONTH , calendar.get(Calendar.MONTH) + 1);
            }else {
                // buildTestData never writes Week or Year as a step, but a payload that does
                // reaches this throw as soon as the range is non-empty.
                throw new IllegalArgumentException("不支持的时间步长: " + step);
            }
        }

        return values;
    }

    /**
     * Builds the label list: xLeftExpand empty strings, one formatted label per slot, then
     * xRightExpand empty strings. For example, a seven-slot week with both expands set to 1 gives
     * 9 labels, the first and last blank. A zero or negative expand adds no padding because its
     * loop does not run.
     */
    private static List<String> buildXVals(TimeUnit step , long startTime , long endTime , int xLeftExpand , int xRightExpand) {
        List<String> xVals = new ArrayList<>();
        List<Long> xValsValue = buildXValsValue(step , startTime , endTime);

        for(int i=0; i<xLeftExpand; i++) {
            xVals.add("");
        }

        for(Long v : xValsValue) {
            xVals.add(formatTimeValue(step , v));
        }

        for(int i=0; i<xRightExpand; i++) {
            xVals.add("");
        }
        return xVals;
    }

    /**
     * Entry point for callers that need only the x axis, without datasets. Null data or status
     * false returns null, and healthIndex is not checked.
     */
    public static List<String> buildXVals(JSONObject data , int xLeftExpand , int xRightExpand) {
        boolean status = data == null ? false : data.optBoolean("status" , false);
        List<String> list = null;
        if(status) {
            // As in the builders, a missing or unknown step makes TimeUnit.valueOf throw.
            TimeUnit step = TimeUnit.valueOf(data.optString("step" , ""));
            long startTime = data.optLong("startTime" , 0);
            long endTime = data.optLong("endTime" , 0);
            list = buildXVals(step , startTime , endTime , xLeftExpand , xRightExpand);
        }
        return list;
    }

    /**
     * Formats one slot time by step: Hour as a two-digit hour such as 07, Day as a two-digit day
     * of month, DayOfWeek as the full weekday name in the default locale, and Month as a two-digit
     * month such as 03.
     */
    private static String formatTimeValue(TimeUnit timeUnit, long time) {
        String text = null;
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        calendar.setTimeInMillis(time);

        if(TimeUnit.Hour == timeUnit) {
            text = hourFormat.format(calendar.getTime());
        }else if(TimeUnit.Day == timeUnit) {
            text = dayFormat.format(calendar.getTime());
        }else if(TimeUnit.DayOfWeek == timeUnit) {
            text = dayOfWeekFormat.format(calendar.getTime());
        }else if(TimeUnit.Month == timeUnit) {
            text = monthFormat.format(calendar.getTime());
        }else {
            // Through buildXVals this branch is not reached, because buildXValsValue throws on an
            // unsupported step before returning any slot to format.
            throw new IllegalArgumentException("不支持的时间步长: " + timeUnit);
        }

        return text;
    }
}
