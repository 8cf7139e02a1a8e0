/*
 * Builds a tinted copy of a drawable logo when the view is created. Opaque or partly opaque pixels
 * whose hue is between 25 and 75 and whose saturation is above 0.25 take the active profile
 * colour's hue. Their saturation and brightness are scaled by that colour's own. A missing
 * resource or failed decode leaves the view with no image.
 */
package fr.meltator.tv;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.widget.ImageView;

/** Logo whose orange-yellow areas take the active profile's hue. */
final class ProfileLogo extends ImageView {
    final int profileColor;
    ProfileLogo(MainActivity activity) {
        super(activity);
        profileColor = activity.profiles.color(activity.profiles.active);
        setScaleType(ScaleType.FIT_CENTER);
        int resource = activity.getResources().getIdentifier("profile_logo",
                "drawable", activity.getPackageName());
        if (resource == 0) return;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decodes at half width and height without density scaling, which quarters the pixel loop.
        options.inScaled = false; options.inSampleSize = 2;
        Bitmap source = android.graphics.BitmapFactory.decodeResource(
                activity.getResources(), resource, options);
        if (source == null) return;
        int width = source.getWidth(), height = source.getHeight();
        int[] pixels = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);
        float[] target = new float[3], hsv = new float[3];
        android.graphics.Color.colorToHSV(profileColor, target);
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) {
            int index = y * width + x, px = pixels[index];
            if (android.graphics.Color.alpha(px) == 0) continue;
            // Leave the elliptical area around the lower-right face untouched.
            float faceX = (x - width * 0.65f) / (width * 0.19f);
            float faceY = (y - height * 0.76f) / (height * 0.18f);
            // The ellipse is centred at 65% and 76% of the size, with radii of 19% and 18%. The
            // 1.2 bound widens it by about 9.5% past those radii.
            if (faceX*faceX + faceY*faceY < 1.2f) continue;
            android.graphics.Color.colorToHSV(px, hsv);
            if (hsv[0] < 25 || hsv[0] > 75 || hsv[1] <= 0.25f) continue;
            hsv[0] = target[0]; // take the profile hue
            hsv[1] = hsv[1] * target[1];
            // Scale brightness partly by the profile colour's value.
            hsv[2] = hsv[2] * (0.55f + target[2] * 0.45f);
            pixels[index] = android.graphics.Color.HSVToColor(
                    android.graphics.Color.alpha(px), hsv);
        }
        setImageBitmap(Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888));
        // The recolouring reads from the pixel array, so the decoded source is no longer needed
        // once the new bitmap exists.
        source.recycle();
    }
}
