package com.telvovan.worldwind;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class color {
        public static final int solid_blue=0x7f070001;
        public static final int solid_green=0x7f070002;
        public static final int solid_red=0x7f070000;
        public static final int solid_yellow=0x7f070003;
    }
    public static final class drawable {
        public static final int blue=0x7f020016;
        public static final int green=0x7f020017;
        public static final int ic_launcher=0x7f02000e;
        public static final int red=0x7f020015;
        public static final int screen_background_black=0x7f020019;
        public static final int translucent_background=0x7f02001a;
        public static final int transparent_background=0x7f02001b;
        public static final int yellow=0x7f020018;
    }
    public static final class id {
        public static final int dashboard;
        static {dashboard=0x7f0b0057;
        }
    }
    public static final class layout {
        public static final int main;
        static {main=0x7f030006;
        }
    }
    public static final class menu {
        public static final int options;
        static {options=0x7f0e0001;
        }
    }
    public static final class string {
        public static final int app_name=0x7f080001;
        public static final int dashboard=0x7f080002;
        public static final int hello=0x7f080000;
        public static final int latitude=0x7f080003;
        public static final int longitude=0x7f080004;
        public static final int offglobe=0x7f080005;
        public static final int spacer=0x7f080006;
    }
}
