// Stand-in for the ads SDK's ad request, which no registry reached here serves. It carries
// nothing: no ad is ever requested from a network.
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
