package jallavo.mootor.heliumdemo;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
    }
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class raw {
        public static final int dropballoon=0x7f040000;
        public static final int explosion1=0x7f040001;
        public static final int fullballoon=0x7f040002;
        public static final int jump=0x7f040003;
        public static final int jump2=0x7f040004;
        public static final int jump3=0x7f040005;
        public static final int jumpjump=0x7f040006;
        public static final int jumpjump2=0x7f040007;
        public static final int music2=0x7f040008;
        public static final int plask=0x7f040009;
        public static final int plask2=0x7f04000a;
        public static final int popballoon=0x7f04000b;
        public static final int pump1=0x7f04000c;
        public static final int pump2=0x7f04000d;
        public static final int pump3=0x7f04000e;
        public static final int star=0x7f04000f;
        public static final int stomp1=0x7f040010;
        public static final int stomp2=0x7f040011;
        public static final int sword=0x7f040012;
        public static final int wing=0x7f040013;
        public static final int wing2=0x7f040014;
    }
    public static final class string {
        public static final int app_name=0x7f050001;
        public static final int hello=0x7f050000;
    }
}
