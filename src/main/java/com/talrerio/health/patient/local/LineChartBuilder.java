/*
 * Builds MPAndroidChart LineChart views for health readings, one static method per chart kind,
 * each following the same recipe. A builder sizes and colours a new chart, sets a fixed left-axis
 * range, hides the right axis, turns off touch interaction and reads the JSONArray under "data".
 * When that array has entries, buildLineData hands the whole JSONObject to LineDataBuilder,
 * choosing the series by the object's healthIndex string. getLineYDataMinMax then replaces the
 * fixed axis range with one fitted to the data. Otherwise buildBlankLineData supplies only x
 * labels for the TimeUnit, so the chart shows an empty grid; the only shared state is three
 * immutable formatters reused by every chart.
 */
package com.talrerio.health.patient.local;

import android.content.Context;
import android.view.ViewGroup.LayoutParams;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.utils.ValueFormatter;
import com.talrerio.health.patient.obj.TimeUnit;

import java.math.BigDecimal;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Declared abstract and holds only static members, so it works as a namespace of chart factories
 * rather than a type to instantiate.
 */
public abstract class LineChartBuilder {

    /**
     * Passed to every chart's setLogEnabled, so library logging stays off for all charts built
     * here.
     */
    private static final boolean logEnabled = false;

    /**
     * Truncates toward zero rather than rounding, so 72.9 prints as "72" and -0.5 as "0".
     */
    private static final ValueFormatter integerValueFormatter = new ValueFormatter() {

        @Override
        public String getFormattedValue(float v) {
            return String.valueOf((int) v);
        }

    };

    /**
     * Rounds half up to one decimal through BigDecimal, then prints the float, so 97.25 becomes
     * "97.3" and a whole value keeps one trailing zero, as in "98.0".
     */
    private static final ValueFormatter floatOneValueFormatter = new ValueFormatter() {

        @Override
        public String getFormattedValue(float v) {
            return String.valueOf(BigDecimal.valueOf(v).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue());
        }

    };

    /**
     * Same scheme at two decimals, so 0.456 becomes "0.46"; String.valueOf on the float drops
     * surplus trailing zeros, so 1.5 prints "1.5" rather than "1.50".
     */
    private static final ValueFormatter floatTwoValueFormatter = new ValueFormatter() {

        @Override
        public String getFormattedValue(float v) {
            return String.valueOf(BigDecimal.valueOf(v).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue());
        }

    };

    /**
     * 生成心电图表对象
     *
     * @param context
     * @param data
     * @param timeCategory
     * @param height
     * @return
     * @throws Exception
     */
    public static LineChart buildECGLineChart(Context context, JSONObject data, TimeUnit timeCategory, int height) throws Exception {
        // 心电图表
        LineChart lineCharECG = new LineChart(context);

        // Width fills the parent and height is the caller's value in pixels, since LayoutParams
        // takes pixel sizes; every builder below repeats this styling block with only colours,
        // range and formatter changed.
        lineCharECG.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, height));
        lineCharECG.setLogEnabled(logEnabled);
        // Shown by the library only when no LineData is set on the chart, which here happens when
        // buildBlankLineData returns null.
        lineCharECG.setNoDataText("未找到符合条件的数据");
        lineCharECG.setNoDataTextDescription("");
        lineCharECG.setDescription("");
        lineCharECG.setBackgroundColor(0xfff7fdf7);
        lineCharECG.setGridBackgroundColor(0xfff7fdf7);

        YAxis left = lineCharECG.getAxisLeft();
        left.setStartAtZero(false);
        // Starting range of 0 to 5 survives only on the blank path; the data path overwrites it
        // with the range getLineYDataMinMax fits to the readings.
        left.setAxisMinValue(0);
        left.setAxisMaxValue(5);
        left.setValueFormatter(floatTwoValueFormatter);

        YAxis right = lineCharECG.getAxisRight();
        right.setEnabled(false);  // 是否显示右边线坐标

        XAxis xAxis = lineCharECG.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);

        // Highlight, drag and scale are all off, so the chart only displays; every builder in this
        // class uses the same three settings.
        lineCharECG.setHighlightEnabled(false);  // 是否启用高亮显示
        lineCharECG.setDragEnabled(false);  // 是否允许拖拽
        lineCharECG.setScaleEnabled(false);  // 是否允许缩放

        // 隐藏竖网格
        xAxis.setDrawGridLines(false);

        // 显示横网格
        left.setDrawGridLines(true);

        // Used only to choose between the data and blank paths; buildLineData reads the full
        // JSONObject again itself, so a null data never reaches it.
        JSONArray ecgHrArray = null;

        if (data != null) {
            ecgHrArray = data.optJSONArray("data");
        }

        // A null data, a missing "data" key, a value that is not an array (optJSONArray gives
        // null) or an empty array all lead to the blank branch.
        if (ecgHrArray != null && ecgHrArray.length() > 0) {
            // 设置数据源
            LineData lineDataECG = buildLineData(data, timeCategory, null);

            // Two-decimal labels; unlike the other charts, drawValues is not turned off on this
            // path, so whether point values are drawn follows the library default.
            lineDataECG.setValueFormatter(floatTwoValueFormatter);

            if (lineDataECG != null) {
                lineCharECG.setData(lineDataECG);
            }

            // Two decimal digits match the two-decimal formatter, so the axis bounds are rounded
            // outward to steps of 0.01 and the label count is counted in hundredths before
            // halving.
            float[] yAxisLeftMinMax = getLineYDataMinMax(lineDataECG, 2);

            left.setStartAtZero(false);
            // getLineYDataMinMax returns {max, min, labelCount}, so index 1 feeds the minimum and
            // index 0 the maximum.
            left.setAxisMinValue(yAxisLeftMinMax[1]);
            left.setAxisMaxValue(yAxisLeftMinMax[0]);
            left.setLabelCount((int) yAxisLeftMinMax[2]);
        } else {

            // Blank data carries only x labels for the period; it is null for any TimeUnit other
            // than Day, Week, Month or Year, and then nothing is set and the no-data text shows.
            LineData lineDataECG = buildBlankLineData(data, timeCategory);

            if (lineDataECG != null) {
                lineDataECG.setDrawValues(false);
                lineDataECG.setValueFormatter(floatOneValueFormatter);
                lineCharECG.setData(lineDataECG);
            }
        }

        return lineCharECG;
    }

    /**
     * 生成脉率图表对象
     *
     * @param context
     * @param data
     * @param timeCategory
     * @param height
     * @return
     * @throws Exception
     */
    public static LineChart buildHRLineChart(Context context, JSONObject data, TimeUnit timeCategory, int height) throws Exception {
        // 脉率 折线图表
        LineChart lineCharHR = new LineChart(context);

        lineCharHR.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, height));
        lineCharHR.setLogEnabled(logEnabled);
        lineCharHR.setNoDataText("未找到符合条件的数据");
        lineCharHR.setNoDataTextDescription("");
        lineCharHR.setDescription("");
        lineCharHR.setBackgroundColor(0xfffef6f4);  // 背景颜色
        lineCharHR.setGridBackgroundColor(0xfffef6f4);  // 网格背景色

        YAxis left = lineCharHR.getAxisLeft();
        left.setStartAtZero(false);  // 注意,是 setStartAtZero
        // Fallback range 60 to 100 with whole-number labels, used only when the blank branch runs.
        left.setAxisMinValue(60);
        left.setAxisMaxValue(100);
        left.setValueFormatter(integerValueFormatter);

        YAxis right = lineCharHR.getAxisRight();
        right.setEnabled(false);  // 是否显示右边线坐标

        XAxis xAxis = lineCharHR.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);

        lineCharHR.setHighlightEnabled(false);  // 是否启用高亮显示
        lineCharHR.setDragEnabled(false);  // 是否允许拖拽
        lineCharHR.setScaleEnabled(false);  // 是否允许缩放

        // 隐藏竖网格
        xAxis.setDrawGridLines(false);

        // 显示横网格
        left.setDrawGridLines(true);

        JSONArray ecgHrArray = null;

        if (data != null) {
            ecgHrArray = data.optJSONArray("data");
        }

        if (ecgHrArray != null && ecgHrArray.length() > 0) {
            // 设置数据源
            LineData lineDataHR = buildLineData(data, timeCategory, null);

            // Whole-number labels pair with zero decimal digits below, so the fitted axis bounds
            // land on integers.
            lineDataHR.setValueFormatter(integerValueFormatter);

            if (lineDataHR != null) {
                lineDataHR.setDrawValues(false);

                // Y轴数轴范围
                float[] yAxisLeftMinMax = getLineYDataMinMax(lineDataHR, 0);

                left.setStartAtZero(false);
                // Worked case: readings spanning 60 to 100 give a minimum of 52, a maximum of 108
                // and 3 labels, as traced in getLineYDataMinMax.
                left.setAxisMinValue(yAxisLeftMinMax[1]);
                left.setAxisMaxValue(yAxisLeftMinMax[0]);
                left.setLabelCount((int) yAxisLeftMinMax[2]);

                lineCharHR.setData(lineDataHR);
            }
        } else {

            // Same blank fallback as the ECG chart, keeping the integer formatter so any drawn
            // labels match the data path.
            LineData lineDataHR = buildBlankLineData(data, timeCategory);

            if (lineDataHR != null) {
                lineDataHR.setDrawValues(false);
                lineDataHR.setValueFormatter(integerValueFormatter);
                lineCharHR.setData(lineDataHR);
            }
        }

        return lineCharHR;
    }

    /**
     * 生成血压图表对象
     *
     * @param context
     * @param data
     * @param timeCategory
     * @param height
     * @return
     * @throws Exception
     */
    public static LineChart buildBPLineChart(Context context, JSONObject data, TimeUnit timeCategory, int height) throws Exception {

        // 血压 折线图表
        LineChart lineCharBP = new LineChart(context);

        lineCharBP.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, height));
        lineCharBP.setLogEnabled(logEnabled);
        lineCharBP.setNoDataText("未找到符合条件的数据");
        lineCharBP.setNoDataTextDescription("");
        lineCharBP.setDescription("");
        lineCharBP.setBackgroundColor(0xfffefaf5);  // 背景颜色
        lineCharBP.setGridBackgroundColor(0xfffefaf5);  // 网格背景色

        YAxis left = lineCharBP.getAxisLeft();
        left.setStartAtZero(false);  // 注意,是 setStartAtZero
        left.setAxisMinValue(60);
        // Fallback range 60 to 130, wider than the other integer charts, applies only when the
        // blank branch runs.
        left.setAxisMaxValue(130);
        left.setValueFormatter(integerValueFormatter);

        YAxis right = lineCharBP.getAxisRight();
        right.setEnabled(false);  // 是否显示右边线坐标

        XAxis xAxis = lineCharBP.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);

        lineCharBP.setHighlightEnabled(false);  // 是否启用高亮显示
        lineCharBP.setDragEnabled(false);  // 是否允许拖拽
        lineCharBP.setScaleEnabled(false);  // 是否允许缩放

        // 隐藏竖网格
        xAxis.setDrawGridLines(false);

        // 显示横网格
        left.setDrawGridLines(true);

        JSONArray ecgHrArray = null;

        if (data != null) {
            ecgHrArray = data.optJSONArray("data");
        }

        if (ecgHrArray != null && ecgHrArray.length() > 0) {
            // 设置数据源
            LineData lineDataBP = buildLineData(data, timeCategory, null);

            // buildLineData gets a null typeArg here, so for a BP healthIndex it picks
            // buildBPHighLowLineData rather than the mean series.
            lineDataBP.setValueFormatter(integerValueFormatter);

            if (lineDataBP != null) {
                lineDataBP.setDrawValues(false);
                float[] yAxisLeftMinMax = getLineYDataMinMax(lineDataBP, 0);
                left.setStartAtZero(false);
                left.setAxisMinValue(yAxisLeftMinMax[1]);
                left.setAxisMaxValue(yAxisLeftMinMax[0]);
                left.setLabelCount((int) yAxisLeftMinMax[2]);
                lineCharBP.setData(lineDataBP);
            }
        } else {
            LineData lineDataBP = buildBlankLineData(data, timeCategory);

            if (lineDataBP != null) {
                lineDataBP.setDrawValues(false);
                lineDataBP.setValueFormatter(integerValueFormatter);
                lineCharBP.setData(lineDataBP);
            }
        }

        return lineCharBP;
    }

    /**
     * 生成平均血压图表对象
     *
     * @param context
     * @param data
     * @param timeCategory
     * @param height
     * @return
     * @throws Exception
     */
    public static LineChart buildBPMBLineChart(Context context, JSONObject data, TimeUnit timeCategory, int height) throws Exception {

        // 平均血压 折线图表
        LineChart lineCharBP = new LineChart(context);

        lineCharBP.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, height));
        lineCharBP.setLogEnabled(logEnabled);
        lineCharBP.setNoDataText("未找到符合条件的数据");
        lineCharBP.setNoDataTextDescription("");
        lineCharBP.setDescription("");
        lineCharBP.setBackgroundColor(0xfffefaf5);  // 背景颜色
        lineCharBP.setGridBackgroundColor(0xfffefaf5);  // 网格背景色

        YAxis left = lineCharBP.getAxisLeft();
        left.setStartAtZero(false);  // 注意,是 setStartAtZero
        // Same as buildBPLineChart apart from this 60 to 100 fallback range and the "MB" typeArg
        // passed below.
        left.setAxisMinValue(60);
        left.setAxisMaxValue(100);
        left.setValueFormatter(integerValueFormatter);

        YAxis right = lineCharBP.getAxisRight();
        right.setEnabled(false);  // 是否显示右边线坐标

        XAxis xAxis = lineCharBP.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);

        lineCharBP.setHighlightEnabled(false);  // 是否启用高亮显示
        lineCharBP.setDragEnabled(false);  // 是否允许拖拽
        lineCharBP.setScaleEnabled(false);  // 是否允许缩放

        // 隐藏竖网格
        xAxis.setDrawGridLines(false);

        // 显示横网格
        left.setDrawGridLines(true);

        JSONArray ecgHrArray = null;

        if (data != null) {
            ecgHrArray = data.optJSONArray("data");
        }

        if (ecgHrArray != null && ecgHrArray.length() > 0) {
            // 设置数据源
            LineData lineDataBP = buildLineData(data, timeCategory, "MB");

            // The "MB" typeArg given to buildLineData makes a BP healthIndex choose
            // buildBPMBLineData; for other healthIndex values only BS passes it further, to
            // buildBSLineData.
            lineDataBP.setValueFormatter(integerValueFormatter);

            if (lineDataBP != null) {
                lineDataBP.setDrawValues(false);
                float[] yAxisLeftMinMax = getLineYDataMinMax(lineDataBP, 0);
                left.setStartAtZero(false);
                left.setAxisMinValue(yAxisLeftMinMax[1]);
                left.setAxisMaxValue(yAxisLeftMinMax[0]);
                left.setLabelCount((int) yAxisLeftMinMax[2]);
                lineCharBP.setData(lineDataBP);
            }
        } else {
            LineData lineDataBP = buildBlankLineData(data, timeCategory);

            if (lineDataBP != null) {
                lineDataBP.setDrawValues(false);
                lineDataBP.setValueFormatter(integerValueFormatter);
                lineCharBP.setData(lineDataBP);
            }
        }

        return lineCharBP;
    }

    /**
     * 生成血氧图表对象
     *
     * @param context
     * @param data
     * @param timeCategory
     * @param height
     * @return
     * @throws Exception
     */
    public static LineChart buildBOLineChart(Context context, JSONObject data, TimeUnit timeCategory, int height) throws Exception {

        // 血氧 折线图表
        LineChart lineCharBO = new LineChart(context);

        lineCharBO.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, height));
        lineCharBO.setLogEnabled(logEnabled);
        lineCharBO.setNoDataText("未找到符合条件的数据");
        lineCharBO.setNoDataTextDescription("");
        lineCharBO.setDescription("");
        lineCharBO.setBackgroundColor(0xfff8fafe);  // 背景颜色
        lineCharBO.setGridBackgroundColor(0xfff8fafe);  // 网格背景色

        YAxis left = lineCharBO.getAxisLeft();
        left.setStartAtZero(false);  // 注意,是 setStartAtZero
        // Fallback range 93 to 100 with one-decimal labels, used only on the blank path.
        left.setAxisMinValue(93);
        left.setAxisMaxValue(100);
        left.setValueFormatter(floatOneValueFormatter);

        YAxis right = lineCharBO.getAxisRight();
        right.setEnabled(false);  // 是否显示右边线坐标

        XAxis xAxis = lineCharBO.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);

        lineCharBO.setHighlightEnabled(false);  // 是否启用高亮显示
        lineCharBO.setDragEnabled(false);  // 是否允许拖拽
        lineCharBO.setScaleEnabled(false);  // 是否允许缩放

        // 隐藏竖网格
        xAxis.setDrawGridLines(false);

        // 显示横网格
        left.setDrawGridLines(true);

        JSONArray ecgHrArray = null;

        if (data != null) {
            ecgHrArray = data.optJSONArray("data");
        }

        if (ecgHrArray != null && ecgHrArray.length() > 0) {
            // 设置数据源
            LineData lineDataBO = buildLineData(data, timeCategory, null);

            lineDataBO.setValueFormatter(floatOneValueFormatter);

            if (lineDataBO != null) {
                lineDataBO.setDrawValues(false);
                // One decimal digit: bounds are rounded outward to steps of 0.1 and labels counted
                // in tenths, so a fitted spread of 5.6 gives 56, halved to 28, 14, 7 and then 3
                // labels.
                float[] yAxisLeftMinMax = getLineYDataMinMax(lineDataBO, 1);
                left.setStartAtZero(false);
                left.setAxisMinValue(yAxisLeftMinMax[1]);
                left.setAxisMaxValue(yAxisLeftMinMax[0]);
                left.setLabelCount((int) yAxisLeftMinMax[2]);
                lineCharBO.setData(lineDataBO);
            }
        } else {
            LineData lineDataBO = buildBlankLineData(data, timeCategory);

            if (lineDataBO != null) {
                lineDataBO.setDrawValues(false);
                lineDataBO.setValueFormatter(floatOneValueFormatter);
                lineCharBO.setData(lineDataBO);
            }
        }

        return lineCharBO;
    }

    /**
     * 生成血糖图表对象
     *
     * @param context
     * @param data
     * @param timeCategory
     * @param height
     * @param typeArg      空腹/餐后
     * @return
     * @throws Exception
     */
    public static LineChart buildBSLineChart(Context context, JSONObject data, TimeUnit timeCategory, int height, String typeArg) throws Exception {

        // 血糖 折线图表
        LineChart lineCharBS = new LineChart(context);

        lineCharBS.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, height));
        lineCharBS.setLogEnabled(logEnabled);
        lineCharBS.setNoDataText("未找到符合条件的数据");
        lineCharBS.setNoDataTextDescription("");
        lineCharBS.setDescription("");
        lineCharBS.setBackgroundColor(0xfffffff5);  // 背景颜色
        lineCharBS.setGridBackgroundColor(0xfffffff5);  // 网格背景色

        YAxis left = lineCharBS.getAxisLeft();
        left.setStartAtZero(false);  // 注意,是 setStartAtZero
        // Fallback range 3.9 to 7.0 with one-decimal labels, used only when no entry of the
        // requested type exists.
        left.setAxisMinValue(3.9f);
        left.setAxisMaxValue(7.0f);
        left.setValueFormatter(floatOneValueFormatter);

        YAxis right = lineCharBS.getAxisRight();
        right.setEnabled(false);  // 是否显示右边线坐标

        XAxis xAxis = lineCharBS.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);

        lineCharBS.setHighlightEnabled(false);  // 是否启用高亮显示
        lineCharBS.setDragEnabled(false);  // 是否允许拖拽
        lineCharBS.setScaleEnabled(false);  // 是否允许缩放

        // 隐藏竖网格
        xAxis.setDrawGridLines(false);

        // 显示横网格
        left.setDrawGridLines(true);

        // Unlike the other builders, the choice between data and blank paths counts only the
        // entries whose "type" matches typeArg.
        JSONArray bsArray = null;

        if (data != null) {
            bsArray = data.optJSONArray("data");
        }

        // Filtered copy used only for its length; buildLineData still receives the original data
        // together with typeArg.
        JSONArray filterBSArray = new JSONArray();

        if (bsArray != null && bsArray.length() > 0) {
            for (int i = 0; i < bsArray.length(); i++) {
                JSONObject bsObject = bsArray.optJSONObject(i);

                // The type match ignores case, an entry without "type" compares as an empty
                // string, and a null typeArg keeps every entry.
                if (typeArg == null || bsObject.optString("type", "").equalsIgnoreCase(typeArg)) {
                    filterBSArray.put(bsObject);
                }
            }
        }

        // If every entry has another type, for example typeArg "A" while all rows carry type "B",
        // the chart falls back to blank x labels even though "data" is not empty.
        if (filterBSArray.length() > 0) {

            LineData lineDataBS;

            if (TimeUnit.Day == timeCategory) {
                // typeArg goes on to LineDataBuilder.buildBSLineData, which receives the
                // unfiltered JSONObject.
                lineDataBS = buildLineData(data, timeCategory, typeArg);
                lineDataBS.setValueFormatter(floatOneValueFormatter);
            } else {
                lineDataBS = buildLineData(data, timeCategory, typeArg);
                lineDataBS.setValueFormatter(floatOneValueFormatter);
            }

            if (lineDataBS != null) {
                lineDataBS.setDrawValues(false);
                // One decimal digit, matching the one-decimal formatter, for both the rounded
                // bounds and the label count.
                float[] yAxisLeftMinMax = getLineYDataMinMax(lineDataBS, 1);
                left.setStartAtZero(false);
                left.setAxisMinValue(yAxisLeftMinMax[1]);
                left.setAxisMaxValue(yAxisLeftMinMax[0]);
                left.setLabelCount((int) yAxisLeftMinMax[2]);
                lineCharBS.setData(lineDataBS);
            }

        } else {

            LineData lineDataBS = buildBlankLineData(data, timeCategory);

            if (lineDataBS != null) {
                lineDataBS.setDrawValues(false);
                lineDataBS.setValueFormatter(floatOneValueFormatter);
                lineCharBS.setData(lineDataBS);
            }
        }

        return lineCharBS;
    }

    /**
     * 生成BMI图表对象
     *
     * @param context
     * @param data
     * @param timeCategory
     * @param height
     * @return
     * @throws Exception
     */
    public static LineChart buildBMILineChart(Context context, JSONObject data, TimeUnit timeCategory, int height) throws Exception {

        // BMI 折线图表
        LineChart lineCharBMI = new LineChart(context);

        lineCharBMI.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, height));
        lineCharBMI.setLogEnabled(logEnabled);
        lineCharBMI.setNoDataText("未找到符合条件的数据");
        lineCharBMI.setNoDataTextDescription("");
        lineCharBMI.setDescription("");
        lineCharBMI.setBackgroundColor(0xfff9f9f9);  // 背景颜色
        lineCharBMI.setGridBackgroundColor(0xfff9f9f9);  // 网格背景色

        YAxis left = lineCharBMI.getAxisLeft();
        left.setStartAtZero(false);  // 注意,是 setStartAtZero
        // Fallback range 18.5 to 24.0 with one-decimal labels, used only on the blank path.
        left.setAxisMinValue(18.5f);
        left.setAxisMaxValue(24.0f);
        left.setValueFormatter(floatOneValueFormatter);

        YAxis right = lineCharBMI.getAxisRight();
        right.setEnabled(false);  // 是否显示右边线坐标

        XAxis xAxis = lineCharBMI.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);

        lineCharBMI.setHighlightEnabled(false);  // 是否启用高亮显示
        lineCharBMI.setDragEnabled(false);  // 是否允许拖拽
        lineCharBMI.setScaleEnabled(false);  // 是否允许缩放

        // 隐藏竖网格
        xAxis.setDrawGridLines(false);

        // 显示横网格
        left.setDrawGridLines(true);

        JSONArray ecgHrArray = null;

        if (data != null) {
            ecgHrArray = data.optJSONArray("data");
        }

        if (ecgHrArray != null && ecgHrArray.length() > 0) {
            // 设置数据源
            LineData lineDataBMI = buildLineData(data, timeCategory, null);

            // A null typeArg keeps buildLineData on buildBMILineData for a BMI healthIndex.
            lineDataBMI.setValueFormatter(floatOneValueFormatter);

            if (lineDataBMI != null) {
                lineDataBMI.setDrawValues(false);
                float[] yAxisLeftMinMax = getLineYDataMinMax(lineDataBMI, 1);
                left.setStartAtZero(false);
                left.setAxisMinValue(yAxisLeftMinMax[1]);
                left.setAxisMaxValue(yAxisLeftMinMax[0]);
                left.setLabelCount((int) yAxisLeftMinMax[2]);
                lineCharBMI.setData(lineDataBMI);
            }
        } else {
            LineData lineDataBMI = buildBlankLineData(data, timeCategory);

            if (lineDataBMI != null) {
                lineDataBMI.setDrawValues(false);
                lineDataBMI.setValueFormatter(floatOneValueFormatter);
                lineCharBMI.setData(lineDataBMI);
            }
        }

        return lineCharBMI;
    }

    /**
     * 生成体重图表对象
     *
     * @param context
     * @param data
     * @param timeCategory
     * @param height
     * @return
     * @throws Exception
     */
    public static LineChart buildBMIWeightLineChart(Context context, JSONObject data, TimeUnit timeCategory, int height) throws Exception {

        // 体重 折线图表
        LineChart lineCharWeight = new LineChart(context);

        lineCharWeight.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, height));
        lineCharWeight.setLogEnabled(logEnabled);
        lineCharWeight.setNoDataText("未找到符合条件的数据");
        lineCharWeight.setNoDataTextDescription("");
        lineCharWeight.setDescription("");
        lineCharWeight.setBackgroundColor(0xfff9f9f9);  // 背景颜色
        lineCharWeight.setGridBackgroundColor(0xfff9f9f9);  // 网格背景色

        YAxis left = lineCharWeight.getAxisLeft();
        left.setStartAtZero(false);  // 注意,是 setStartAtZero
        // Fallback range 0 to 50, used only when the blank branch runs.
        left.setAxisMinValue(0f);
        left.setAxisMaxValue(50f);
        left.setValueFormatter(floatOneValueFormatter);

        YAxis right = lineCharWeight.getAxisRight();
        right.setEnabled(false);  // 是否显示右边线坐标

        XAxis xAxis = lineCharWeight.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);

        lineCharWeight.setHighlightEnabled(false);  // 是否启用高亮显示
        lineCharWeight.setDragEnabled(false);  // 是否允许拖拽
        lineCharWeight.setScaleEnabled(false);  // 是否允许缩放

        // 隐藏竖网格
        xAxis.setDrawGridLines(false);

        // 显示横网格
        left.setDrawGridLines(true);

        JSONArray ecgHrArray = null;

        if (data != null) {
            ecgHrArray = data.optJSONArray("data");
        }

        if (ecgHrArray != null && ecgHrArray.length() > 0) {
            // 设置数据源
            LineData lineDataWeight = buildLineData(data, timeCategory, "WEIGHT");

            // The "WEIGHT" typeArg passed to buildLineData makes a BMI healthIndex choose
            // buildBMIWeightLineData instead of buildBMILineData.
            lineDataWeight.setValueFormatter(floatOneValueFormatter);

            if (lineDataWeight != null) {
                lineDataWeight.setDrawValues(false);
                float[] yAxisLeftMinMax = getLineYDataMinMax(lineDataWeight, 1);
                left.setStartAtZero(false);
                left.setAxisMinValue(yAxisLeftMinMax[1]);
                left.setAxisMaxValue(yAxisLeftMinMax[0]);
                left.setLabelCount((int) yAxisLeftMinMax[2]);
                lineCharWeight.setData(lineDataWeight);
            }
        } else {
            // Null for an unsupported TimeUnit, which leaves the chart without data so the no-data
            // text shows.
            LineData lineDataWeight = buildBlankLineData(data, timeCategory);
            if (lineDataWeight != null) {
                lineDataWeight.setValueFormatter(floatOneValueFormatter);
                lineCharWeight.setData(lineDataWeight);
            }
        }

        return lineCharWeight;
    }

    /**
     * 获取图表Y轴最大值、最小值及刻度数量
     *
     * @return 数组, 第一个为最大值, 第二个为最小值, 第三个为刻度数量
     */
    private static float[] getLineYDataMinMax(LineData lineData, int decimalDigits) {
        // Extremes are taken by the library over every data set held in lineData, so all series in
        // one chart share a single fitted range.
        float yMax = lineData.getYMax();
        float yMin = lineData.getYMin();
        float yMaxMinDiff = yMax - yMin;

        // A spread above zero pads each end by 20% of it, so 60 to 100 (spread 40) becomes 52 to
        // 108.
        if (yMaxMinDiff > 0) {
            // 多扩大竖轴刻度
            yMax += yMaxMinDiff * 0.2f;
            yMin -= yMaxMinDiff * 0.2f;
        } else {
            // Equal extremes are widened by scaling instead: 72 becomes 79.2 and 64.8; at zero
            // both stay 0, and for negative values these multipliers leave yMax below yMin.
            yMax *= 1.1f;
            yMin *= 0.9f;
        }

        // ROUND_UP and ROUND_DOWN round away from and toward zero, so for positive values the max
        // moves up and the min moves down to the decimalDigits step; at 0 digits 79.2 and 64.8
        // become 80 and 64.
        yMax = BigDecimal.valueOf(yMax).setScale(decimalDigits, BigDecimal.ROUND_UP).floatValue();
        yMin = BigDecimal.valueOf(yMin).setScale(decimalDigits, BigDecimal.ROUND_DOWN).floatValue();

        // Rounded span, for example 56 for 52 to 108 or 16 for 64 to 80.
        float diff = yMax - yMin;
        float scale = 1;

        // Builds the step size 10 to the power of minus decimalDigits by repeated float
        // multiplication: 1, 0.1 or 0.01.
        for (int i = 0; i < decimalDigits; i++) {
            scale *= 0.1f;
        }

        // Number of whole steps the span covers, truncated by the cast; a span of 0 gives 0.
        int labelCount = (int) (diff / scale);

        // 获取刻度大于6时的半值
        while (labelCount > 6) {
            // Integer halving until the count is at most 6: 56 runs 28, 14, 7, 3 and 16 runs 8, 4;
            // counts of 6 or less, including 0, pass through unchanged.
            labelCount = labelCount / 2;
        }

        // Order is {max, min, labelCount}, and callers cast the count back to int for
        // setLabelCount.
        return new float[]{yMax, yMin, labelCount};
    }

    /**
     * 构建图表数据
     *
     * @param data
     * @param timeCategory
     * @param typeArg      类型过滤
     * @return
     */
    private static LineData buildLineData(JSONObject data, TimeUnit timeCategory, String typeArg) throws Exception {

        // Day uses 2 on the left and every other unit 1 on each side, the same pairs
        // buildBlankLineData passes to LineDataBuilder.buildXVals.
        int leftExpands = 1;
        int rightExpands = 1;

        if (TimeUnit.Day == timeCategory) {
            leftExpands = 2;
        }

        /**
         * 医疗健康数据表的名称,如心电ecg、脉率hr
         */
        final String healthIndex = data.optString("healthIndex", "");

        LineData lineData;

        // The series comes from healthIndex in the data, compared ignoring case, not from which
        // build*LineChart method called; ECG and ED are aliases, as are BO and OX. A missing
        // healthIndex reads as empty and falls through to the exception.
        if ("ECG".equalsIgnoreCase(healthIndex) || "ED".equalsIgnoreCase(healthIndex)) {
            // 心电图
            lineData = LineDataBuilder.buildECGLineData(data, leftExpands, rightExpands);
        } else if ("HR".equalsIgnoreCase(healthIndex)) {
            // 脉率(心率)
            lineData = LineDataBuilder.buildHRLineData(data, leftExpands, rightExpands);
        } else if ("BP".equalsIgnoreCase(healthIndex)) {
            // 血压
            if ("MB".equalsIgnoreCase(typeArg)) {
                // 平均血压
                lineData = LineDataBuilder.buildBPMBLineData(data, leftExpands, rightExpands);
            } else {
                // 收缩压/舒张压
                lineData = LineDataBuilder.buildBPHighLowLineData(data, leftExpands, rightExpands);
            }
        } else if ("BO".equalsIgnoreCase(healthIndex) || "OX".equalsIgnoreCase(healthIndex)) {
            // 血氧
            lineData = LineDataBuilder.buildBOLineData(data, leftExpands, rightExpands);
        } else if ("BS".equalsIgnoreCase(healthIndex)) {
            // 血糖
            lineData = LineDataBuilder.buildBSLineData(data, leftExpands, rightExpands, typeArg);
        } else if ("BMI".equalsIgnoreCase(healthIndex)) {
            // BMI
            if ("WEIGHT".equalsIgnoreCase(typeArg)) {
                // 体重
                lineData = LineDataBuilder.buildBMIWeightLineData(data, leftExpands, rightExpands);
            } else {
                lineData = LineDataBuilder.buildBMILineData(data, leftExpands, rightExpands);
            }
        } else {
            // Propagates out of every public builder, which all declare throws Exception, so an
            // unknown healthIndex fails the whole chart instead of giving a blank one.
            throw new IllegalArgumentException("无效的参数");
        }

        // Returned as LineDataBuilder produced it; callers then set the formatter, drawValues and
        // axis range on it.
        return lineData;
    }

    /**
     * 构建空白图表数据
     *
     * @param data
     * @param timeCategory
     * @return
     */
    private static LineData buildBlankLineData(JSONObject data, TimeUnit timeCategory) {

        // Stays null for any TimeUnit other than the four handled, including a null one; every
        // caller checks for null before setData.
        LineData lineData = null;

        if (TimeUnit.Day == timeCategory) {
            // Day takes 2 and 1, matching buildLineData's expand values; Week, Month and Year each
            // take 1 and 1, and the LineData holds x labels with no data sets.
            List<String> xVals = LineDataBuilder.buildXVals(data, 2, 1);
            lineData = new LineData(xVals);
        } else if (TimeUnit.Week == timeCategory) {
            List<String> xVals = LineDataBuilder.buildXVals(data, 1, 1);
            lineData = new LineData(xVals);
        } else if (TimeUnit.Month == timeCategory) {
            List<String> xVals = LineDataBuilder.buildXVals(data, 1, 1);
            lineData = new LineData(xVals);
        } else if (TimeUnit.Year == timeCategory) {
            List<String> xVals = LineDataBuilder.buildXVals(data, 1, 1);
            lineData = new LineData(xVals);
        }

        return lineData;
    }
}
