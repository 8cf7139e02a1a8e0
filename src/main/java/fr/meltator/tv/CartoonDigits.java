/*
 * Builds filled vector outlines of hand-drawn digits so numbers can be drawn as Android paths.
 * number walks a string, asks digit for the outline of each decimal character, shifts that outline
 * right by its position and merges it into one path. digit traces a single glyph from fixed
 * coordinates. Both paths use even-odd filling, so the inner closed contours of 0, 4, 6, 8 and 9
 * render as holes rather than being painted solid.
 */
package fr.meltator.tv;

import android.graphics.Matrix;
import android.graphics.Path;

final class CartoonDigits {
    /**
     * Private constructor keeps the class a holder of static helpers only.
     */
    private CartoonDigits() {}

    /**
     * Places each digit in a slot 65 units wide, chosen by the character's index in the whole
     * string. A skipped non-digit therefore still leaves an empty slot: for "1:5" the 1 sits at x
     * 0, the colon draws nothing and the 5 is shifted to x 130. Glyph coordinates mostly lie
     * within 0 to 65 across and 0 to 100 down from the top, so the result is about 65 units wide
     * per character.
     */
    static Path number(String value) {
        Path result = new Path();
        // The merged path's own fill type decides how the copied contours are filled, so it is set
        // to even-odd to keep the holes of each added digit open.
        result.setFillType(Path.FillType.EVEN_ODD);
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            // Characters outside '0'..'9' contribute nothing but still use up their slot, because
            // the offset below is based on index rather than on a count of drawn digits.
            if (character < '0' || character > '9') continue;
            // Subtracting '0' gives the numeric value of the character, so '7' becomes 7.
            Path digit = digit(character - '0');
            Matrix translation = new Matrix();
            translation.setTranslate(index * 65f, 0f);
            // The glyph is translated in place before it is copied. This relies on digit returning
            // a new Path on every call, which it does.
            digit.transform(translation);
            result.addPath(digit);
        }
        return result;
    }

    /**
     * Draws one glyph as closed contours of lines and Bezier curves in a local box whose origin is
     * its top-left corner. A value outside 0 to 9 matches no case and yields an empty path.
     */
    static Path digit(int value) {
        Path path = new Path();
        path.setFillType(Path.FillType.EVEN_ODD);
        switch (value) {
            // An outer loop followed by an inner loop. With even-odd filling, the inner loop is
            // cut out as the counter of the zero.
            case 0:
                path.moveTo(34, 2);
                path.cubicTo(9, -2, 2, 20, 3, 54);
                path.cubicTo(3, 83, 10, 101, 33, 98);
                path.cubicTo(57, 96, 62, 70, 60, 42);
                path.cubicTo(58, 15, 51, 3, 34, 2);
                path.close();
                path.moveTo(33, 22);
                path.cubicTo(45, 20, 44, 40, 43, 56);
                path.cubicTo(42, 70, 40, 81, 31, 80);
                path.cubicTo(21, 80, 22, 62, 22, 49);
                path.cubicTo(22, 33, 23, 23, 33, 22);
                path.close();
                break;
            // One closed outline with no inner contour, so nothing is cut out.
            case 1:
                path.moveTo(13, 17);
                path.lineTo(32, 3);
                path.quadTo(36, 0, 42, 3);
                path.lineTo(39, 77);
                path.lineTo(51, 79);
                path.quadTo(55, 83, 51, 96);
                path.lineTo(9, 99);
                path.quadTo(5, 94, 8, 83);
                path.lineTo(21, 80);
                path.lineTo(23, 30);
                path.lineTo(14, 35);
                path.quadTo(6, 33, 5, 24);
                path.close();
                break;
            case 2:
                path.moveTo(5, 20);
                path.cubicTo(10, 4, 30, -4, 45, 4);
                path.cubicTo(61, 11, 65, 28, 55, 43);
                path.cubicTo(46, 57, 25, 66, 21, 80);
                path.lineTo(55, 76);
                path.quadTo(61, 83, 56, 96);
                path.lineTo(4, 99);
                path.cubicTo(-1, 76, 11, 60, 28, 47);
                path.cubicTo(42, 37, 48, 25, 36, 21);
                path.quadTo(25, 17, 19, 32);
                path.quadTo(6, 34, 5, 20);
                path.close();
                break;
            case 3:
                path.moveTo(5, 12);
                path.cubicTo(21, -2, 49, -2, 56, 16);
                path.cubicTo(62, 30, 54, 43, 45, 47);
                path.cubicTo(61, 52, 65, 72, 54, 87);
                path.cubicTo(43, 103, 17, 103, 3, 87);
                path.quadTo(2, 80, 15, 73);
                path.cubicTo(24, 83, 39, 84, 41, 73);
                path.cubicTo(45, 60, 30, 58, 22, 61);
                path.lineTo(20, 43);
                path.cubicTo(34, 41, 43, 35, 39, 27);
                path.cubicTo(36, 18, 24, 20, 17, 28);
                path.quadTo(5, 25, 5, 12);
                path.close();
                break;
            // The outer outline comes first; the triangle that follows is left open by even-odd
            // filling as the enclosed gap of the four.
            case 4:
                path.moveTo(30, 2);
                path.lineTo(48, 5);
                path.lineTo(44, 59);
                path.lineTo(58, 58);
                path.quadTo(62, 65, 57, 77);
                path.lineTo(44, 78);
                path.lineTo(45, 97);
                path.lineTo(24, 99);
                path.lineTo(26, 79);
                path.lineTo(2, 80);
                path.lineTo(0, 63);
                path.close();
                path.moveTo(28, 32);
                path.lineTo(13, 61);
                path.lineTo(28, 60);
                path.close();
                break;
            case 5:
                path.moveTo(12, 2);
                path.lineTo(56, 4);
                path.lineTo(53, 23);
                path.lineTo(27, 21);
                path.lineTo(24, 40);
                path.cubicTo(42, 34, 60, 45, 60, 64);
                path.cubicTo(64, 93, 35, 110, 5, 91);
                path.quadTo(1, 82, 13, 74);
                path.cubicTo(26, 87, 42, 80, 41, 67);
                path.cubicTo(40, 54, 26, 54, 16, 62);
                path.lineTo(4, 54);
                path.close();
                break;
            // The outer outline comes first; the second contour, starting at 24,62, becomes the
            // hole in the bowl.
            case 6:
                path.moveTo(45, 1);
                path.quadTo(56, 3, 55, 17);
                path.cubicTo(34, 16, 24, 29, 22, 43);
                path.cubicTo(44, 31, 63, 45, 62, 69);
                path.cubicTo(61, 95, 37, 107, 17, 94);
                path.cubicTo(-5, 80, 1, 39, 15, 21);
                path.cubicTo(24, 8, 34, 4, 45, 1);
                path.close();
                path.moveTo(24, 62);
                path.cubicTo(32, 50, 45, 58, 43, 73);
                path.cubicTo(41, 87, 22, 83, 24, 62);
                path.close();
                break;
            case 7:
                path.moveTo(5, 4);
                path.lineTo(59, 1);
                path.lineTo(61, 18);
                path.cubicTo(45, 40, 35, 66, 33, 97);
                path.lineTo(12, 99);
                path.cubicTo(14, 67, 26, 39, 39, 23);
                path.lineTo(4, 25);
                path.quadTo(0, 14, 5, 4);
                path.close();
                break;
            // One outer outline and two inner loops, upper and lower, which even-odd filling turns
            // into two holes.
            case 8:
                path.moveTo(32, 1);
                path.cubicTo(6, 1, -1, 28, 14, 45);
                path.cubicTo(-8, 62, 3, 98, 30, 99);
                path.cubicTo(59, 102, 71, 69, 49, 47);
                path.cubicTo(66, 25, 56, 0, 32, 1);
                path.close();
                path.moveTo(31, 20);
                path.cubicTo(44, 18, 45, 36, 33, 39);
                path.cubicTo(20, 37, 20, 22, 31, 20);
                path.close();
                path.moveTo(31, 58);
                path.cubicTo(47, 57, 48, 79, 32, 81);
                path.cubicTo(16, 82, 16, 61, 31, 58);
                path.close();
                break;
            // The outer outline comes first; the small loop starting at 39,38 becomes the hole
            // near the top.
            case 9:
                path.moveTo(13, 98);
                path.quadTo(6, 91, 9, 80);
                path.cubicTo(30, 83, 41, 68, 42, 57);
                path.cubicTo(20, 68, 0, 53, 2, 29);
                path.cubicTo(4, 4, 29, -5, 47, 5);
                path.cubicTo(69, 18, 63, 60, 50, 79);
                path.cubicTo(40, 94, 26, 99, 13, 98);
                path.close();
                path.moveTo(39, 38);
                path.cubicTo(30, 51, 17, 42, 21, 27);
                path.cubicTo(24, 12, 43, 18, 39, 38);
                path.close();
                break;
        }
        // Returned empty when no case matched.
        return path;
    }
}
