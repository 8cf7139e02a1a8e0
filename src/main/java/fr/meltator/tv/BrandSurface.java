/*
 * The "signal" backdrop behind the intro and the home screens: the profile's dark base fading
 * into a deep tint of its accent colour.
 */
package fr.meltator.tv;

import android.graphics.drawable.GradientDrawable;

final class BrandSurface extends GradientDrawable {
    BrandSurface(MainActivity activity) {
        super(Orientation.TL_BR, new int[]{activity.BG, activity.BG, activity.tint(0xff0b3d24)});
    }
}
