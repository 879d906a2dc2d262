// Stand-in for the Urban Airship push SDK, which no registry serves under these names.
package com.urbanairship;

/**
 * Stand-in for the Urban Airship config options and their builder: keeps the values it is given.
 * The meaning of the three flags is not known from the callers; they keep their setters' names.
 */
public class c_2 {

    public final String gcmSender;
    public final String developmentAppKey;
    public final String developmentAppSecret;
    public final String productionAppKey;
    public final String productionAppSecret;
    public final boolean a;
    public final boolean b;
    public final boolean e;

    private c_2(a_2 builder) {
        gcmSender = builder.gcmSender;
        developmentAppKey = builder.developmentAppKey;
        developmentAppSecret = builder.developmentAppSecret;
        productionAppKey = builder.productionAppKey;
        productionAppSecret = builder.productionAppSecret;
        a = builder.a;
        b = builder.b;
        e = builder.e;
    }

    public static class a_2 {

        private String gcmSender;
        private String developmentAppKey;
        private String developmentAppSecret;
        private String productionAppKey;
        private String productionAppSecret;
        private boolean a;
        private boolean b;
        private boolean e;

        public a_2 i(String gcmSender) {
            this.gcmSender = gcmSender;
            return this;
        }

        public a_2 d(String developmentAppKey) {
            this.developmentAppKey = developmentAppKey;
            return this;
        }

        public a_2 e(String developmentAppSecret) {
            this.developmentAppSecret = developmentAppSecret;
            return this;
        }

        public a_2 b(String productionAppKey) {
            this.productionAppKey = productionAppKey;
            return this;
        }

        public a_2 c(String productionAppSecret) {
            this.productionAppSecret = productionAppSecret;
            return this;
        }

        public a_2 a(boolean flag) {
            this.a = flag;
            return this;
        }

        public a_2 b(boolean flag) {
            this.b = flag;
            return this;
        }

        public a_2 e(boolean flag) {
            this.e = flag;
            return this;
        }

        public c_2 a() {
            return new c_2(this);
        }
    }
}
