/*
 * Draws one character in white with the default typeface, anti-aliased, onto an ARGB bitmap, then
 * copies its pixels and placement metrics into an EmojiData. Returns null below API 23, when the
 * paint reports no glyph, or on any exception.
 */
package com.belnevel.symphony;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;

public class EmojiRenderer {


    public static class EmojiData{
        public int width;
        public int height;
        public int advance;
        public int bearingX;
        public int bearingY;

        /**
         * Row-major ARGB pixels, width * height entries.
         */
        public int[] data;
    }

    static int IMAGE_SIZE_MULTIPLE = 1;

    // get emoji data or null if it can't be rendered
    public static EmojiData getEmoji(String character, int fontSize){
        try {
            // Paint.hasGlyph exists only from API 23.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
                return null;
            }

            Paint paint = new Paint();
            if(!paint.hasGlyph(character)){
                return null;
            }



            paint.setAntiAlias(true);
            paint.setTextSize(fontSize);
            paint.setTypeface(Typeface.DEFAULT);
            paint.setColor(Color.WHITE);

            Paint.FontMetrics metrics = paint.getFontMetrics();
            float lineHeight = metrics.descent - metrics.ascent;
            float width = paint.measureText(character);
            // Adds one before truncating, so even an exact width gains a pixel: 20.3 and 20.0 both
            // become 21 when the multiple is 1.
            int imageWidth = IMAGE_SIZE_MULTIPLE * ((int)((width / IMAGE_SIZE_MULTIPLE) + 1.0f));
            int imageHeight = IMAGE_SIZE_MULTIPLE * ((int) ((lineHeight / IMAGE_SIZE_MULTIPLE) + 1.0f));
            float renderOffsetX = (imageWidth - width) / 2.0f;
            // Ascent is negative, so subtracting it lowers the baseline: ascent -30, descent 8
            // gives line height 38, image height 39, and y = 0.5 + 30 = 30.5.
            float renderOffsetY = ((imageHeight - lineHeight) / 2.0f) - metrics.ascent;
            Bitmap bitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawText(character, renderOffsetX, renderOffsetY, paint);

            EmojiData emojiData = new EmojiData();
            emojiData.width = imageWidth;
            emojiData.height = imageHeight;
            emojiData.data  = new int[imageWidth * imageHeight];
            bitmap.getPixels(emojiData.data, 0, imageWidth, 0, 0, imageWidth, imageHeight);

            float pixelScale = 1;
            if(lineHeight != 0){
                // Slightly above one, for example 39 / 38.
                pixelScale = imageHeight / lineHeight;
            }

            emojiData.advance = imageWidth;
            emojiData.bearingX = (int)renderOffsetX;
            emojiData.bearingY = (int)(-metrics.ascent * pixelScale);

            // Safe to free here because getPixels already copied the pixels into data.
            bitmap.recycle();

            return emojiData;
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }
}
