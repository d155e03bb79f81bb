// Stand-in for the Qiyu customer-service SDK: the product card shown in a consultation, as plain data.
package com.qiyukf.unicorn.api;

public class ProductDetail {
    private String title, picture, note, desc;
    private int show;

    public String getTitle() {
        return title;
    }

    public String getPicture() {
        return picture;
    }

    public String getNote() {
        return note;
    }

    public String getDesc() {
        return desc;
    }

    public static class Builder {
        private final ProductDetail detail = new ProductDetail();

        public Builder setTitle(String title) {
            detail.title = title;
            return this;
        }

        public Builder setPicture(String picture) {
            detail.picture = picture;
            return this;
        }

        public Builder setNote(String note) {
            detail.note = note;
            return this;
        }

        public Builder setDesc(String desc) {
            detail.desc = desc;
            return this;
        }

        /**
         * Stored but never read, so ServiceActivity shows any card that is set, while the Qiyu SDK
         * shows the card only when show is 1.
         */
        public Builder setShow(int show) {
            detail.show = show;
            return this;
        }

        public ProductDetail create() {
            return detail;
        }
    }
}
