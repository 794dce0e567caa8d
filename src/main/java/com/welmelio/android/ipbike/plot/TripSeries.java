package com.welmelio.android.ipbike.plot;

import com.androidplot.xy.XYSeries;

/**
 * Links data source and series id.
 */
public class TripSeries implements XYSeries {

    private String title;
    private TripXYSource datasource;
    private TripXYSource.TripPlotSeries seriesIndex;
    private boolean enabled;

    /**
     * 
     * @param datasource to use
     * @param seriesIndex series for this source.
     * @param title to use
     * @param show on plot or not
     */
    public TripSeries(TripXYSource datasource, TripXYSource.TripPlotSeries seriesIndex, String title, Boolean show) {
        this.datasource = datasource;
        this.seriesIndex = seriesIndex;
        this.title = title;
        this.enabled = show;
    }

    @Override
    public String getTitle() {
        return title;
    }
    
    /*
     * (non-Javadoc)
     * @see com.androidplot.xy.XYSeries#size()
     */
    @Override
    public int size() {
        // A disabled series reports size 0, so the plot draws no points for it. getX() and getY()
        // still answer for any index.
        if( enabled ) {
            return datasource.getItemCount(seriesIndex);
        } else {
            return 0;
        }
    }

    /*
     * (non-Javadoc)
     * @see com.androidplot.xy.XYSeries#getX(int)
     */
    @Override
    public Number getX(int index) {
        return datasource.getX(seriesIndex, index);
    }

    /*
     * (non-Javadoc)
     * @see com.androidplot.xy.XYSeries#getY(int)
     */
    @Override
    public Number getY(int index) {
        return datasource.getY(seriesIndex, index);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
    
}
