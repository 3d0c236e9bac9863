/*
 * Page indicator bound to a ViewPager that receives page-change callbacks itself, can start at a
 * given page, and lets another listener be set.
 */
package com.caltetor.pcassist.indicator;

import android.support.v4.view.ViewPager;

public interface PageIndicator extends ViewPager.OnPageChangeListener {
    
    public void setViewPager(ViewPager view);    
    
    public void setViewPager(ViewPager view, int initialPosition);   
    
    public void setCurrentItem(int item);  
    
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);   
    
    public void notifyDataSetChanged();  
}
