package kr.co.sysavan.sspermission;

/**
 * Layouts and texts of one Section, made through Builder. The text fields stay unset (null or 0)
 * as long as no builder call sets them.
 */
public class SectionParams {
    final int itemLayout;
    final Integer headerLayout;

    Integer headerTextRes;
    Integer footerTextRes;
    /**
     * An int, so unset reads as 0 rather than null.
     */
    int iconRes;
    Integer titleRes;
    Integer messageRes;
    Integer actionRes;

    private SectionParams(Builder builder) {
        this.itemLayout = builder.itemLayout;
        this.headerLayout = builder.headerLayout;
    }

    public static class Builder {
        private final int itemLayout;
        /**
         * Stays null unless setHeader is called, and the section then has no header row. Calling
         * setHeader twice keeps the last layout.
         */
        private Integer headerLayout;

        /**
         * itemLayout is inflated for every row of the section.
         */
        public Builder(int itemLayout) {
            this.itemLayout = itemLayout;
        }

        /**
         * Gives the section a header row, inflated from headerLayout.
         */
        public Builder setHeader(int headerLayout) {
            this.headerLayout = headerLayout;
            return this;
        }

        public SectionParams build() {
            return new SectionParams(this);
        }
    }
}
