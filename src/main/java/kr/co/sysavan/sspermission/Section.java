/*
 * Serves as the base for one section of a sectioned RecyclerView list. It holds a state, header,
 * footer and "more" visibility, and optional resource ids taken from SectionParams. getTotalCount
 * gives the section's row count for that state, and bindState sends binding to the state's bind
 * method. Subclasses supply the item count, item holder and item binding; every other holder
 * factory defaults to SectionAdapter.EmptyViewHolder.
 */
package kr.co.sysavan.sspermission;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class Section {

    public enum State {
        LOADING, LOADED, FAILED, EMPTY
    }

    /**
     * Private and assigned nowhere else in this class, so the state stays LOADED here.
     */
    private State state = State.LOADED;

    boolean headerVisible = true;

    boolean footerVisible = false;

    boolean moreVisible = false;

    Integer headerTextRes;

    Integer footerTextRes;

    int iconRes;
    private Integer titleRes;

    private Integer messageRes;

    private Integer actionRes;

    public Section(SectionParams params) {
        this.headerTextRes = params.headerTextRes;
        this.footerTextRes = params.footerTextRes;
        this.iconRes = params.iconRes;
        this.titleRes = params.titleRes;
        this.messageRes = params.messageRes;
        this.actionRes = params.actionRes;

        // The footer row is shown when a header text resource is given, and the "more" row when a
        // footer text resource is given.
        footerVisible = headerTextRes != null;
        moreVisible = footerTextRes != null;
    }

    /**
     * Example: LOADED with 3 items, a header text resource and no footer text resource gives 3 + 1
     * + 0 = 4. Loading, failed and empty states take a single placeholder row instead of the
     * items.
     */
    public final int getTotalCount() {
        int base;

        switch (state) {
            case LOADING:
            case FAILED:
            case EMPTY:
                base = 1;
                break;
            case LOADED:
                base = getItemCount();
                break;
            default:
                throw new IllegalStateException("Invalid state");
        }

        // Append 1 if footer is to be displayed.
        return base + (footerVisible ? 1 : 0) + (moreVisible ? 1 : 0);
    }

    public abstract int getItemCount();

    public abstract RecyclerView.ViewHolder createViewHolder(View view);

    public RecyclerView.ViewHolder createDefaultHolder(View view){
        return new SectionAdapter.EmptyViewHolder(view);
    }

    public void onBindHeader(RecyclerView.ViewHolder holder) {
    }

    public abstract void bindItem(RecyclerView.ViewHolder holder, int pos);

    public final State getState() {
        return state;
    }

    public void onDetached(RecyclerView.ViewHolder holder) {
    }


    /**
     * Only the LOADED state uses pos; placeholder states bind without a position.
     */
    public final void bindState(RecyclerView.ViewHolder holder, int pos) {
        switch (state) {
            case LOADING:
                bindLoading(holder);
                break;
            case FAILED:
                bindFailed(holder);
                break;
            case EMPTY:
                bindEmpty(holder);
                break;
            case LOADED:
                bindItem(holder, pos);
                break;
            default:
                throw new IllegalStateException("Invalid state");
        }
    }

    public RecyclerView.ViewHolder createLoadingHolder(View view){
        return new SectionAdapter.EmptyViewHolder(view);
    }

    public void bindLoading(RecyclerView.ViewHolder holder) {

    }

    public final boolean isHeaderVisible() {
        return headerVisible;
    }

    public RecyclerView.ViewHolder createFailedHolder(View view){
        return new SectionAdapter.EmptyViewHolder(view);
    }


    public void bindFailed(RecyclerView.ViewHolder holder) {

    }

    public final boolean isFooterVisible() {
        return footerVisible;
    }


    public RecyclerView.ViewHolder createEmptyHolder(View view){
        return new SectionAdapter.EmptyViewHolder(view);
    }

    public void bindEmpty(RecyclerView.ViewHolder holder) {

    }

    public final boolean isMoreVisible() {
        return moreVisible;
    }

    public RecyclerView.ViewHolder createFooterHolder(View view) {
        return new SectionAdapter.EmptyViewHolder(view);
    }

    public final Integer getHeaderTextRes() {
        return headerTextRes;
    }

    public final Integer getFooterTextRes() {
        return footerTextRes;
    }

    public final int getIconRes() {
        return iconRes;
    }

    public final Integer getTitleRes() {
        return titleRes;
    }

    public final Integer getMessageRes() {
        return messageRes;
    }

    public final Integer getActionRes() {
        return actionRes;
    }
}
