// Stand-in for the Urban Airship push SDK, which no registry reachable here serves.
package com.urbanairship;

/**
 * Stand-in for the Urban Airship config options and their builder: keeps the values it is given.
 * The meaning of the three flags is not known from the callers; they keep their setters' names.
 */
public class AirshipConfigOptions {

    public final String gcmSender;
    public final String developmentAppKey;
    public final String developmentAppSecret;
    public final String productionAppKey;
    public final String productionAppSecret;
    public final boolean a;
    public final boolean b;
    public final boolean e;

    private AirshipConfigOptions(Builder builder) {
        gcmSender = builder.gcmSender;
        developmentAppKey = builder.developmentAppKey;
        developmentAppSecret = builder.developmentAppSecret;
        productionAppKey = builder.productionAppKey;
        productionAppSecret = builder.productionAppSecret;
        a = builder.a;
        b = builder.b;
        e = builder.e;
    }

    public static class Builder {

        private String gcmSender;
        private String developmentAppKey;
        private String developmentAppSecret;
        private String productionAppKey;
        private String productionAppSecret;
        private boolean a;
        private boolean b;
        private boolean e;

        public Builder setGcmSender(String gcmSender) {
            this.gcmSender = gcmSender;
            return this;
        }

        public Builder setDevelopmentAppKey(String developmentAppKey) {
            this.developmentAppKey = developmentAppKey;
            return this;
        }

        public Builder setDevelopmentAppSecret(String developmentAppSecret) {
            this.developmentAppSecret = developmentAppSecret;
            return this;
        }

        public Builder setProductionAppKey(String productionAppKey) {
            this.productionAppKey = productionAppKey;
            return this;
        }

        public Builder setProductionAppSecret(String productionAppSecret) {
            this.productionAppSecret = productionAppSecret;
            return this;
        }

        public Builder a(boolean flag) {
            this.a = flag;
            return this;
        }

        public Builder b(boolean flag) {
            this.b = flag;
            return this;
        }

        public Builder e(boolean flag) {
            this.e = flag;
            return this;
        }

        public AirshipConfigOptions build() {
            return new AirshipConfigOptions(this);
        }
    }
}
