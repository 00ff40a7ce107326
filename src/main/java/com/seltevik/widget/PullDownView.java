/*
 * A list with pull-to-refresh and load-more. A touch listener tracks how far the user pulls at the
 * top of the list and moves the header through none, pull, release and refreshing states by
 * changing its top padding. Releasing past the header's height calls onRefresh. The footer, or
 * reaching the end of the list when auto-fetch is on, calls onMore. The caller must end each load
 * with notifyDidLoad, notifyDidRefresh or notifyDidMore, because no new pull or load-more starts
 * until it does.
 */
package com.seltevik.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.seltevik.zcf.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 下拉刷新列表: a ListView with a header that a pull past its height turns into a refresh, and a
 * footer that loads more when tapped or when the end of the list shows.
 */
public class PullDownView extends LinearLayout {

	public interface OnPullDownListener {
		void onRefresh();

		void onMore();
	}

	private static final int STATE_NONE = 0, STATE_PULL = 1, STATE_RELEASE = 2,
			STATE_REFRESHING = 3;

	private ListView mListView;
	private View mHeader, mFooter;
	private ImageView mArrow;
	private ProgressBar mHeaderLoading, mFooterLoading;
	private TextView mHeaderText, mHeaderDate, mFooterText;
	private OnPullDownListener mListener;
	/**
	 * mStartY is -1 while no pull is being tracked.
	 */
	private int mHeaderHeight, mState = STATE_NONE, mStartY = -1;
	private boolean mAutoFetchMore, mLoaded, mLoadingMore, mNoMore;
	/**
	 * mCountAtMore is the row count when load-more began; notifyDidMore compares against it to
	 * detect that nothing came.
	 */
	private int mMinCount = 1, mCountAtMore;

	public PullDownView(Context context) {
		super(context);
		init(context);
	}

	public PullDownView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setOrientation(VERTICAL);
		LayoutInflater inflater = LayoutInflater.from(context);
		mHeader = inflater.inflate(R.layout.pulldown_header, null);
		mArrow = (ImageView) mHeader.findViewById(R.id.pulldown_header_arrow);
		mHeaderLoading = (ProgressBar) mHeader.findViewById(R.id.pulldown_header_loading);
		mHeaderText = (TextView) mHeader.findViewById(R.id.pulldown_header_text);
		mHeaderDate = (TextView) mHeader.findViewById(R.id.pulldown_header_date);
		mFooter = inflater.inflate(R.layout.pulldown_footer, null);
		mFooterText = (TextView) mFooter.findViewById(R.id.pulldown_footer_text);
		mFooterLoading = (ProgressBar) mFooter.findViewById(R.id.pulldown_footer_loading);
		mFooter.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				fetchMore();
			}
		});

		mListView = new ListView(context);
		// Header and footer are added as not selectable, so they are not counted as data rows (see
		// dataCount).
		mListView.addHeaderView(mHeader, null, false);
		mListView.addFooterView(mFooter, null, false);
		addView(mListView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		// Measured by hand because the view is not laid out yet; the height sets how far the
		// header is hidden and the release threshold.
		mHeader.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		mHeaderHeight = mHeader.getMeasuredHeight();
		// Hides the header by giving it a top padding of minus its height.
		setState(STATE_NONE);
		mFooterLoading.setVisibility(View.GONE);
		mFooterText.setText(R.string.drop_down_list_footer_default_text);

		mListView.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent ev) {
				// While a refresh or load-more is running, touches only scroll the list.
				if (mState == STATE_REFRESHING || mLoadingMore)
					return false;
				int y = (int) ev.getY();
				switch (ev.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mStartY = atTop() ? y : -1;
					break;
				case MotionEvent.ACTION_MOVE:
					// A drag that began lower down starts tracking once the list reaches its top,
					// so scrolling up and then pulling also works.
					if (mStartY < 0) {
						if (atTop())
							mStartY = y;
						break;
					}
					// Halving gives resistance. With a 120 px header, a 200 px drag gives d = 100
					// (PULL, top padding -20); a 300 px drag gives d = 150 (RELEASE, padding +30).
					int d = (y - mStartY) / 2; // 拉动阻力
					// Moving back above the start point snaps the header shut again.
					if (d <= 0) {
						if (mState != STATE_NONE)
							setState(STATE_NONE);
						break;
					}
					mHeader.setPadding(mHeader.getPaddingLeft(), d - mHeaderHeight,
							mHeader.getPaddingRight(), mHeader.getPaddingBottom());
					setState(d > mHeaderHeight ? STATE_RELEASE : STATE_PULL);
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					// Only a release in STATE_RELEASE refreshes; the header stays open at padding
					// 0 until notifyDidRefresh.
					if (mState == STATE_RELEASE) {
						setState(STATE_REFRESHING);
						if (mListener != null)
							mListener.onRefresh();
					} else if (mState == STATE_PULL) {
						setState(STATE_NONE);
					}
					mStartY = -1;
					break;
				}
				// The event is never consumed, so the ListView still scrolls and handles clicks
				// normally.
				return false;
			}
		});

		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			public void onScroll(AbsListView view, int first, int visible, int total) {
				// Fires when the last row shows, but only after the first load, while more may
				// exist, and with at least mMinCount data rows; fetchMore itself blocks repeat
				// calls.
				if (mAutoFetchMore && mLoaded && !mNoMore && first + visible >= total
						&& dataCount() >= mMinCount)
					fetchMore();
			}
		});
	}

	private boolean atTop() {
		// At the top means the first item is the header and it is not scrolled up; an empty list
		// counts as at the top.
		return mListView.getFirstVisiblePosition() == 0
				&& (mListView.getChildCount() == 0 || mListView.getChildAt(0).getTop() >= 0);
	}

	private int dataCount() {
		// Rows from the adapter only, without the header and footer.
		return mListView.getCount() - mListView.getHeaderViewsCount()
				- mListView.getFooterViewsCount();
	}

	private void setState(int state) {
		mState = state;
		mArrow.setVisibility(state == STATE_REFRESHING ? View.GONE : View.VISIBLE);
		// The arrow turns 180 degrees when releasing would refresh.
		mArrow.setRotation(state == STATE_RELEASE ? 180 : 0);
		mHeaderLoading.setVisibility(state == STATE_REFRESHING ? View.VISIBLE : View.GONE);
		switch (state) {
		case STATE_NONE:
			mHeader.setPadding(mHeader.getPaddingLeft(), -mHeaderHeight,
					mHeader.getPaddingRight(), mHeader.getPaddingBottom());
			mHeaderText.setText(R.string.drop_down_list_header_default_text);
			break;
		case STATE_PULL:
			mHeaderText.setText(R.string.drop_down_list_header_pull_text);
			break;
		case STATE_RELEASE:
			mHeaderText.setText(R.string.drop_down_list_header_release_text);
			break;
		case STATE_REFRESHING:
			mHeader.setPadding(mHeader.getPaddingLeft(), 0, mHeader.getPaddingRight(),
					mHeader.getPaddingBottom());
			mHeaderText.setText(R.string.drop_down_list_header_loading_text);
			break;
		}
	}

	private void fetchMore() {
		// A load-more never starts during a refresh or another load-more.
		if (mLoadingMore || mState == STATE_REFRESHING)
			return;
		mLoadingMore = true;
		mCountAtMore = dataCount();
		mFooterLoading.setVisibility(View.VISIBLE);
		mFooterText.setText(R.string.drop_down_list_footer_loading_text);
		if (mListener != null)
			mListener.onMore();
	}

	private void updateDate() {
		mHeaderDate.setText("更新于：" + new SimpleDateFormat("MM-dd HH:mm").format(new Date()));
	}

	public void setOnPullDownListener(OnPullDownListener listener) {
		mListener = listener;
	}

	public ListView getListView() {
		return mListView;
	}

	/**
	 * @param enable load more by itself when the end of the list shows
	 * @param index  the fewest rows the list must hold for that
	 */
	public void enableAutoFetchMore(boolean enable, int index) {
		mAutoFetchMore = enable;
		mMinCount = index;
	}

	/** 首次加载完成 */
	public void notifyDidLoad() {
		// A caller that ends a load-more with this method gets the load-more handling, including
		// the no-more check.
		if (mLoadingMore) { // a caller that ends its load-more this way
			notifyDidMore();
			return;
		}
		mLoaded = true;
		mNoMore = false;
		mLoadingMore = false;
		// Also closes any open header and resets the no-more flag, so the list starts fresh.
		setState(STATE_NONE);
		mFooterLoading.setVisibility(View.GONE);
		mFooterText.setText(R.string.drop_down_list_footer_default_text);
		updateDate();
	}

	/** 刷新完成 */
	public void notifyDidRefresh() {
		// The no-more flag is cleared, since a refresh can bring new rows; a load-more in progress
		// is left to notifyDidMore.
		mNoMore = false;
		setState(STATE_NONE);
		mFooterText.setText(R.string.drop_down_list_footer_default_text);
		updateDate();
	}

	/** 加载更多完成: the footer says there is no more when nothing was added */
	public void notifyDidMore() {
		if (mLoadingMore)
			mNoMore = dataCount() <= mCountAtMore;
		mLoadingMore = false;
		mFooterLoading.setVisibility(View.GONE);
		mFooterText.setText(mNoMore ? R.string.drop_down_list_footer_no_more_text
				: R.string.drop_down_list_footer_default_text);
	}
}
