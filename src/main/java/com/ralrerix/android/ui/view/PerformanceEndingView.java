/*
 * On every draw, reports to the PerformanceDiagnosis singleton that a drawing event finished. Once
 * setEndPD(true) has been called, the next draw also ends the diagnosis, clears the flag and sets
 * a content description that marks completion.
 */
package com.ralrerix.android.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import com.ralrerix.android.ui.PerformanceDiagnosis;

public class PerformanceEndingView extends View {
    boolean endPD = false;
    
    public PerformanceEndingView(Context context) {
        super(context);
    }
    
    public void setEndPD(boolean flag){
        this.endPD = flag;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        PerformanceDiagnosis pd = PerformanceDiagnosis.getInstance();
        pd.performanceEventFinishes(PerformanceDiagnosis.PerformanceType.DRAWING, null);
        
        if (endPD) {
            pd.end();
            endPD = false;
            this.setContentDescription("PerformanceEndingViewDone!");
        }
    }
    
}
