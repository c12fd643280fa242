/*
 * A row in the post list that records only which filter index is selected and uses the filter
 * layout.
 */
package gr.teltetec.noted.entity;

public class PostItemFilter extends PostItem {

    private int mSelectedIndex;

    public PostItemFilter(int selectedIndex) {
        mSelectedIndex = selectedIndex;
    }

    @Override
    public int viewType() {
        return VIEW_TYPE_POST_FILTER;
    }

    public int getSelectedIndex() {
        return mSelectedIndex;
    }

}
