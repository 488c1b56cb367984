/*
 * Lets data code switch between tabbed views and ask which views are visible. ViewTabType names
 * the IQ, FFT and TRACK tabs, each with a tag equal to its name.
 */
package com.telvovan.mobile.sa;

public interface MainViewController {
    public void showNext();
    public void showPrevious();
    public void showView(ViewTabType type);

    public enum ViewTabType {
        IQ("IQ"),
        FFT("FFT"),
        TRACK("TRACK"),;

        private final String tag;

        ViewTabType(String tag) {
            this.tag = tag;
        }

        public String getTag() {
            return tag;
        }
    }

    public boolean isIVQVisible();
    public boolean isTimeDomainVisible();
    public boolean isFFTVisible();
    public boolean isPowerTrackingVisible();
}
