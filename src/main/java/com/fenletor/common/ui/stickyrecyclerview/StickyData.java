package com.fenletor.common.ui.stickyrecyclerview;

/**
 * An item of a list drawn with StickyHeaderItemDecoration: a header (StickyHeaderData) or a row
 * under one.
 */
public interface StickyData {
}
