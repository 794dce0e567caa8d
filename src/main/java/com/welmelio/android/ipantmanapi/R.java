package com.welmelio.android.ipantmanapi;

public final class R {
    private R() {}

   public static final class drawable {
        public static final int icon = 0x7f070094;

        private drawable() {}
    }
    public static final class layout {
        public static final int main = 0x7f0b0039;

        private layout() {}
    }
    public static final class string {

    	public static final int hello = 0x7f0f03c0;
        public static final int app_name = 0x7f0f0055;

        public static final int anemometer = 0x7f0f0052;
        public static final int audio_control = 0x7f0f0064;
        public static final int bike_cadence = 0x7f0f00ee;
        public static final int bike_light = 0x7f0f00f0;
        public static final int bike_light_shared = 0x7f0f00f1;
        public static final int bike_radar = 0x7f0f00f4;
        public static final int bike_speed = 0x7f0f00f5;
        public static final int bike_speed_cadence = 0x7f0f00f6;
        public static final int blood_pressure = 0x7f0f00fd;
        public static final int core_temperature = 0x7f0f018c;
        public static final int dropper = 0x7f0f0334;
        public static final int environment = 0x7f0f033f;
        public static final int fittness_equipment = 0x7f0f035c;
        public static final int geo_cache = 0x7f0f0395;
        public static final int heart_rate = 0x7f0f03bf;
        public static final int lev = 0x7f0f05e0;
        public static final int ms_speed_distance = 0x7f0f06ab;
        public static final int multi_type_device = 0x7f0f06b4;
        public static final int muscle_oxygen = 0x7f0f06b5;
        public static final int power = 0x7f0f0724;
        public static final int running_dynamics = 0x7f0f080e;
        public static final int shifting = 0x7f0f0867;
        public static final int stride_speed_distance = 0x7f0f08ab;
        public static final int suspension = 0x7f0f0a52;
        public static final int tyre_pressure = 0x7f0f0c1d;
        public static final int unknowen = 0x7f0f0c5d;
        public static final int weight_scales = 0x7f0f0cb8;
        public static final int btle = 0x7f0f014c;
        public static final int btle_long = 0x7f0f014f;

        private string() {}
    }
}
