/*
 * ListView that registers itself as its own scroll listener and estimates a vertical scroll offset
 * from its first child. When that offset moves beyond the touch slop, it reports up or down to an
 * OnScrollDirectionListener. Any scroll listener a caller sets is held aside and still receives
 * every raw callback. The last reported offset is saved and restored with the view's instance
 * state.
 */
package nz.co.cyvirix.plate.view;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * ListView wrapper that provides scroll direction information
 */
public class ObservableListView extends ListView implements AbsListView.OnScrollListener {

    private OnScrollDirectionListener mOnScrollDirectionListener;
    /**
     * Holds the caller's listener, because the real listener slot is taken by this view itself.
     */
    private AbsListView.OnScrollListener mOnScrollListener;
    /**
     * The offset at the last reported direction, used as the baseline for the next delta.
     */
    private int mLastScrollY;
    private int mTouchSlop;


    public ObservableListView(Context context) {
        this(context, null);
    }


    public ObservableListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public ObservableListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The overridden setOnScrollListener sends this call to super, so the view receives its
        // own scroll events.
        setOnScrollListener(this);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }


    @Override
    public void setOnScrollListener(OnScrollListener l) {
        // Any other listener, including null, only replaces the forwarded one, so callers cannot
        // remove the direction tracking.
        if (l == this) {
            super.setOnScrollListener(this);
        } else {
            mOnScrollListener = l;
        }
    }


    public void setOnScrollDirectionListener(OnScrollDirectionListener l) {
        mOnScrollDirectionListener = l;
    }


    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (mOnScrollListener != null) {
            mOnScrollListener.onScrollStateChanged(view, scrollState);
        }
    }


    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (mOnScrollDirectionListener != null) {
            // While the first item is visible, onScrollHeader fires instead of a direction, and
            // mLastScrollY stays unchanged.
            if (getFirstVisiblePosition() == 0) { // if the first list item is visible
                mOnScrollDirectionListener.onScrollHeader();
            } else {
                int scrollY = getScrollY(view);
                // Example with slop 16 and baseline 100: offset 120 gives delta 20, which fires
                // onScrollDown and moves the baseline to 120; then offset 110 gives delta -10 and
                // fires nothing, keeping the baseline.
                int deltaY = scrollY - mLastScrollY;

                if (deltaY > mTouchSlop) {
                    mOnScrollDirectionListener.onScrollDown();
                    mLastScrollY = scrollY;
                } else if (-deltaY > mTouchSlop) {
                    mOnScrollDirectionListener.onScrollUp();
                    mLastScrollY = scrollY;
                }
            }
        }

        // The caller's listener is called after the direction callbacks, on every scroll event.
        if (mOnScrollListener != null) {
            mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }


    private static int getScrollY(AbsListView listView) {
        View c = listView.getChildAt(0);
        // Assumes every row is as tall as the first visible child; for example, position 3, height
        // 50 and top -20 give 20 + 150 = 170. With no children the offset is 0.
        return c == null ? 0 : (-c.getTop()) + listView.getFirstVisiblePosition()
                * c.getHeight();
    }


    @Override
    public Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        // Wraps the parent's state so that both can be restored together.
        final SavedState customState = new SavedState(superState);
        customState.mLastScrollY = mLastScrollY;
        return customState;
    }


    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // State that this view did not save goes straight to the parent, and the baseline is left
        // as it is.
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        final SavedState customState = (SavedState) state;
        super.onRestoreInstanceState(customState.getSuperState());
        mLastScrollY = customState.mLastScrollY;
    }


    public interface OnScrollDirectionListener {
        void onScrollUp();

        void onScrollDown();

        void onScrollHeader(); // called while the first item is visible
    }


    /**
     * Parcel layout: the parent's state first, then the baseline int; the Parcel constructor reads
     * them in that same order.
     */
    private static class SavedState extends BaseSavedState {
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }


            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
        private int mLastScrollY;


        private SavedState(Parcelable superState) {
            super(superState);
        }


        private SavedState(Parcel in) {
            super(in);
            mLastScrollY = in.readInt();
        }


        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(mLastScrollY);
        }
    }
}
