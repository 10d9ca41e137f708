package com.prisaria.app;

/** The styleable attribute sets the app's custom views read. */
final class AttrResources {
    private AttrResources() {
    }

    static final class Styleable {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
