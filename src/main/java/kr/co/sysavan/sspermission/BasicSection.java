package kr.co.sysavan.sspermission;

/**
 * Section that keeps its layouts, which SectionAdapter inflates for its rows.
 */
public abstract class BasicSection extends Section {
    private final int itemLayout;
    /**
     * Integer, so null can mean no header. The adapter adds a header row and view type only when
     * it is set.
     */
    private final Integer headerLayout;

    public BasicSection(SectionParams params) {
        super(params);
        this.itemLayout = params.itemLayout;
        this.headerLayout = params.headerLayout;
    }

    public final int getItemLayout() {
        return itemLayout;
    }

    /**
     * Null when the section has no header row.
     */
    public final Integer getHeaderLayout() {
        return headerLayout;
    }
}
