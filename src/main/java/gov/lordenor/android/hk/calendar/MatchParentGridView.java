/*
 * A GridView that, on tablets with an adapter set, records the height it is offered as totalHeight
 * and passes any positive value to a single listener during each measure pass, then measures as a
 * normal GridView; elsewhere it measures as a plain GridView.
 */
package gov.lordenor.android.hk.calendar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

import com.lordenor.starhoppers3.R;

public class MatchParentGridView extends GridView {

    int rowHeight = 0;
    /**
     * -1 until the first tablet measure pass, after which it holds the last height given by the
     * measure spec.
     */
    private int totalHeight = -1;
    HeightListener heightListener;
    Context context;

    public int getTotalHeight() {
        return totalHeight;
    }

    public MatchParentGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if(getAdapter() == null || !context.getResources().getBoolean(R.bool.isTablet)) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // Counts rows of seven cells, so 42 days give 6 rows.
        int totalRow = getAdapter().getCount()/7;
        // Only the tablet path reaches here, and isTablet repeats the same resource check, so
        // the else branch below never runs.
        boolean fillParent = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED;
        // Under an UNSPECIFIED spec this size can be 0, and the positive check below then skips
        // the listener.
        int height = MeasureSpec.getSize(heightMeasureSpec);
        boolean isTablet = context.getResources().getBoolean(R.bool.isTablet) ;
        if(isTablet) {
            // report the available height so the adapter can size its cells
            totalHeight = height;
            // Measuring may run several times per layout, so the listener can receive the same
            // height repeatedly.
            if(heightListener != null && totalHeight > 0) {
                heightListener.onHeightMeasured(totalHeight);
            }
        }else {
            if (fillParent && rowHeight == 0) {
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
                if (getChildCount() > 0) {
                    View view = getChildAt(0);
                    view.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));
                    rowHeight = view.getMeasuredHeight() / totalRow;
                }
            }
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(rowHeight * totalRow + 3, MeasureSpec.EXACTLY);
        }
        // The tablet path passes the original specs, so reporting the height does not change how
        // the grid itself is sized.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public interface HeightListener {
        public void onHeightMeasured(int height);
    }

    /**
     * Keeps a single listener; a new call replaces the previous one.
     */
    public void setOnHaveHeightListener(HeightListener heightListener) {
        this.heightListener = heightListener;
    }
}
