/*
 * Counts blocked messages per calendar month and shows them as a line chart with a total-count
 * label. onCreateView keeps the chart and text views. Every onResume reapplies the theme
 * background and calls loadData, which reads all BlockedInfo rows on a worker thread and groups
 * them by YearMonth. It then builds the points and both axes through getXAxis and getYAxis and
 * posts the result to the chart. YearMonth is both the grouping key and, through get(), the X
 * coordinate, with months numbered consecutively.
 */
package ua.pp.formatbce.smsfilter.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.view.LineChartView;

import ua.pp.formatbce.smsfilter.R;
import ua.pp.formatbce.smsfilter.model.db.BlockedInfo;
import ua.pp.formatbce.smsfilter.ui.fragments.interfaces.IDrawerIdProvider;
import ua.pp.formatbce.smsfilter.ui.fragments.interfaces.IRoot;
import ua.pp.formatbce.smsfilter.utils.ThemeManager;
import ua.pp.formatbce.smsfilter.utils.ViewUtils;

public class StatisticsFragment extends TitleFragment implements IDrawerIdProvider, IRoot {

    /**
     * Set in onCreateView; the worker thread only calls post on it, and all real updates run in
     * the posted runnable.
     */
    private LineChartView mChart;
    private TextView mText;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_statistics, container, false);
        mChart = ViewUtils.findById(v, R.id.chart);
        mText = ViewUtils.findById(v, R.id.tv_statistics);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        View v = getView();
        // Reapplied on every resume rather than once at creation, so the current ThemeManager
        // background is used each time the fragment comes back.
        if (v != null) v.setBackgroundColor(
                ContextCompat.getColor(getContext(), ThemeManager.get().getColor(ThemeManager.COLOR_BACKGROUND)));
        // Runs on every resume, so the chart and total are recounted from the database each time
        // the fragment becomes visible again.
        loadData();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Makes the host activity rebuild its options menu once this fragment is attached.
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Reads every BlockedInfo row on a background thread. Only the final view updates are posted
     * back to the UI thread. The context is taken here, as the fragment may be detached by then.
     */
    private void loadData() {
        final Context context = getContext();
        new Thread(() -> {
            List<BlockedInfo> blocked = BlockedInfo.listAll(BlockedInfo.class);
            Map<YearMonth, Integer> map = new HashMap<>();
            // One Calendar in the default time zone is reused for every row, so each message is
            // bucketed by the device's local month.
            Calendar c = Calendar.getInstance();
            for (BlockedInfo i : blocked) {
                c.setTimeInMillis(i.date);
                // Calendar.MONTH is zero-based, so a message from March 2017 yields
                // YearMonth(2017, 2).
                YearMonth ym = new YearMonth(c.get(Calendar.YEAR), c.get(Calendar.MONTH));
                Integer count = map.get(ym);
                // The first row of a month stores 1 and later rows increment it; three rows in
                // March give a count of 3.
                map.put(ym, count == null ? 1 : count + 1);
            }

            //build chart
            List<YearMonth> axis = new ArrayList<>();
            int maxCount = 0;
            List<PointValue> points = new ArrayList<>();
            for (YearMonth ym : map.keySet()) {
                // Writing count onto a key already in the map is allowed because equals and
                // hashCode ignore count.
                ym.count = map.get(ym);
                // maxCount feeds getYAxis so the Y labels reach at least the busiest month.
                if (maxCount < ym.count) maxCount = ym.count;
                axis.add(ym);
            }
            // Sorting by get() puts months in chronological order; plain subtraction is enough
            // since the values are month indices around 24,000.
            Collections.sort(axis, (ym1, ym2) -> ym1.get() - ym2.get());
            for (int i = 0; i < axis.size(); i++) {
                YearMonth ym = axis.get(i);
                // X is the month index and Y the count, so consecutive months sit one unit apart:
                // December 2016 at 24203, January 2017 at 24204.
                points.add(new PointValue(ym.get(), ym.count));
            }
            Line line = new Line(points)
                    .setColor(ContextCompat.getColor(
                            context, ThemeManager.get().getColor(ThemeManager.COLOR_ACCENT)))
                    .setCubic(true)
                    .setHasLabels(true);
            List<Line> lines = new ArrayList<>();
            lines.add(line);
            //add dummy line to have axis printed from zero
            if (!axis.isEmpty()) {
                lines.add(new Line(Collections.singletonList(
                        new PointValue(axis.get(0).get(), 0f))));
            }
            LineChartData data = new LineChartData();
            data.setLines(lines);
            data.setAxisXBottom(getXAxis(axis));
            data.setAxisYLeft(getYAxis(maxCount));

            // View changes must run on the UI thread, so the finished data is handed over through
            // the chart's message queue.
            mChart.post(() -> {
                // The label shows the raw row count, which equals the sum of all monthly counts.
                mText.setText(context.getString(R.string.statistics_overall, blocked.size()));
                mChart.setLineChartData(data);
                mChart.setVisibility(View.VISIBLE);
            });
        }).start();
    }

    /**
     * Emits one label per month in the sorted list, placed at the same get() value as the matching
     * point so labels line up with points.
     */
    private Axis getXAxis(List<YearMonth> axis) {
        List<AxisValue> axisValues = new ArrayList<>();
        Calendar c = Calendar.getInstance();
        // The first day of the month exists in every month, so setting the month never rolls over.
        c.set(Calendar.DAY_OF_MONTH, 1);
        // Gives labels such as "03.`17" for March 2017; the backtick is not a pattern letter and
        // is printed as is.
        SimpleDateFormat format = new SimpleDateFormat("MM.`yy", Locale.getDefault());
        for (YearMonth ym : axis) {
            AxisValue value = new AxisValue(ym.get());
            c.set(Calendar.YEAR, ym.year);
            c.set(Calendar.MONTH, ym.month);
            value.setLabel(format.format(c.getTime()));
            axisValues.add(value);
        }
        Axis xAxis = new Axis(axisValues);
        xAxis.setHasLines(true);
        return xAxis;
    }

    /**
     * Emits labels in steps of 10 up to the first multiple of 10 at or above maxCount, and the
     * do-while always emits at least 10: maxCount 25 gives 10, 20, 30; 20 gives 10, 20; 0 gives
     * only 10.
     */
    private Axis getYAxis(int maxCount) {
        List<AxisValue> axisValues = new ArrayList<>();
        int i = 0;
        do {
            i += 10;
            AxisValue value = new AxisValue(i);
            axisValues.add(value);
        } while (i < maxCount);
        Axis yAxis = new Axis(axisValues);
        yAxis.setHasLines(true);
        return yAxis;
    }

    @NonNull
    @Override
    public String getTitle(@NonNull Context context) {
        return context.getString(R.string.statistics);
    }

    @IdRes
    @Override
    public int getDrawerMenuId() {
        return R.id.menu_statistics;
    }

    @Override
    public boolean isRootSMSFragment() {
        return false;
    }

    /**
     * One chart bucket holding a year, a zero-based month and the number of blocked messages
     * counted for it; equality and hashing use year and month only.
     */
    private class YearMonth {
        int year;
        int month;
        int count;

        private YearMonth(int year, int month) {
            this.year = year;
            this.month = month;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            YearMonth yearMonth = (YearMonth) o;

            if (year != yearMonth.year) return false;
            return month == yearMonth.month;
        }

        @Override
        public int hashCode() {
            int result = year;
            result = 31 * result + month;
            return result;
        }

        /**
         * Folds year and month into one consecutive month number, e.g. 2017 * 12 + 2 = 24206 for
         * March 2017, used both for sorting and as the X value.
         */
        public int get() {
            return year * 12 + month;
        }
    }
}
