package com.fenletor.common.ui.stickyrecyclerview;

/**
 * A header item of a sticky list.
 */
public interface StickyHeaderData extends StickyData {
    /**
     * The view type of the header.
     */
    int getHeaderType();

    /**
     * The layout drawn when this header sticks at the top.
     */
    int getHeaderLayout();
}
