package com.romainpiel.shimmer;

public final class R {

    public static final class styleable {

        public static final int ShimmerView_reflectionColor = 0x00000000;

        public static final int[] ShimmerView = { 0x7f01023a };

    }

}
