package eu.quamera.baxi.ingenicowrapper;

public final class R {
    public static final class string {
        public static final int lib_name = 2131755096;
    }
}
