package com.melbebex.www.jcprintersdk;

public class ProgressTracker {
            public final int pageIndex;
            public byte[] rfidData = null;
            public int quantity; // 总打印份数
            public int remain; // 剩余份数
            public float height;
            public Object data;

            public ProgressTracker(int pageIndex, Object data, int totalQuantity) {
                this.pageIndex = pageIndex;
                this.data = data;
                this.remain = totalQuantity;
                this.quantity = totalQuantity;
            }

            /**
             * Clamps at zero, so extra calls never make remain negative.
             */
            public void advance() {
                this.remain = Math.max(0, this.remain - 1);
            }

            public int getPageIndex() {
                return pageIndex;
            }

            /**
             * Takes the count already printed, so quantity 5 and printedCount = 2 give remain 3. Unlike
             * advance, it does not clamp.
             */
            public void updateRemain(int printedCount) {
                remain = quantity - printedCount;
                PrintLogger.debug("u0", "setQuantityProgress", "remain:" + remain);
            }

            public int getQuantityIndex() {
                return this.quantity - this.remain;
            }

            /**
             * Uses <= 0 so a negative remain from updateRemain also counts as done.
             */
            public boolean isFinished() {
                return this.remain <= 0;
            }

            /**
             * Equality ignores remain and height, so the same page and quantity match at any
             * stage. hashCode uses pageIndex alone, which equal trackers always share.
             */
            @Override public boolean equals(Object obj) {
                if (!(obj instanceof ProgressTracker)) return false;
                ProgressTracker tracker = (ProgressTracker) obj;
                return this.pageIndex == tracker.pageIndex && this.quantity == tracker.quantity;
            }

            @Override public int hashCode() {
                return pageIndex;
            }

            @Override public String toString() {
                return "pageIndex: " + this.pageIndex + ",quantity: " + this.quantity + ",remain: " + this.remain;
            }
        }
