// Stand-in for the Instreamatic Adman SDK (voice ads), which no registry serves: what an Adman
// loads: the account's site and player, its region and the kind of ad. Only the members the app calls.
package com.instreamatic.adman;

public class AdmanRequest {

    private AdmanRequest() {
    }

    public static class Builder {

        public Builder setSiteId(int siteId) {
            return this;
        }

        public Builder setPlayerId(int playerId) {
            return this;
        }

        public Builder setRegion(Region region) {
            return this;
        }

        public Builder setType(Type type) {
            return this;
        }

        public AdmanRequest build() {
            return new AdmanRequest();
        }
    }
}
