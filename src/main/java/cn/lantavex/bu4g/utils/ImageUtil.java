/*
 * Scales and rotates Android bitmaps. The two loader overloads decode from a file path or from an
 * asset and return null when decoding fails. Otherwise they pass the bitmap to the Bitmap
 * overload, which stretches it to exactly the size asked for.
 */
package cn.lantavex.bu4g.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.IOException;
import java.io.InputStream;

public class ImageUtil {

    public static Bitmap zoomImg(String path, int newWidth, int newHeight) {
        Bitmap bm = BitmapFactory.decodeFile(path);
        if (bm != null)
            return zoomImg(bm, newWidth, newHeight);

        return null;
    }

    public static Bitmap zoomImg(Context context, String path, int newWidth, int newHeight) {
        Bitmap bm;
        // try-with-resources closes the asset stream; an IOException is printed and null is
        // returned.
        try (InputStream is = context.getAssets().open(path)) {
            bm = BitmapFactory.decodeStream(is);
            if (bm != null)
                return zoomImg(bm, newWidth, newHeight);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    public static Bitmap zoomImg(Bitmap bm, int newWidth, int newHeight) {
        // 获得图片的宽高
        int width = bm.getWidth();
        int height = bm.getHeight();

        // 计算缩放比例
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;

        // 取得想要缩放的matrix参数
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);

        // 得到新的图片
        return Bitmap.createBitmap(bm, 0, 0, width, height,
                matrix, true);
    }


    /**
     * 按指定角度旋转图像
     *
     * @param bitmap      原图像
     * @param orientation 指定旋转角度，角度制
     * @return 处理过的图像
     */
    public static Bitmap rotateBitmapByDegree(Bitmap bitmap, int orientation) {
        Bitmap rotated = null;
        Matrix matrix = new Matrix();
        matrix.postRotate(orientation);
        try {
            rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        } catch (OutOfMemoryError error) {

        }
        if (rotated == null) {
            rotated = bitmap;
        }
        // The input is recycled only when a new bitmap was made, so the caller should use the
        // returned one; after an OutOfMemoryError the original comes back intact.
        if (bitmap != rotated) {
            bitmap.recycle();
        }
        return rotated;
    }
}
