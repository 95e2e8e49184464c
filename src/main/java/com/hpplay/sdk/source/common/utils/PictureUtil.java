/*
 * Loads image files or content URIs as Bitmaps sized for a 1280x720 display box, along with
 * helpers for format sniffing, EXIF rotation and saving bytes to disk. compressBitmap reads the
 * first four bytes of a file and looks them up in a header table. Files whose header maps to a
 * non-JPG type are scaled by zoomBitmap, re-encoded as JPEG into one fixed cache file and decoded
 * again from there; all other files go straight through zoomBitmap. Both zoomBitmap overloads read
 * the bounds first, choose a sample size, decode, shrink anything wider than DESIGN_WIDTH with
 * matrixResize, and then rotate by the EXIF orientation.
 */
package com.hpplay.sdk.source.common.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.hpplay.common.utils.LeLog;
import com.hpplay.sdk.source.common.store.Session;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class PictureUtil {
    private static final String TAG = "PictureUtil";
    /**
     * Target box shared by zoomBitmap's width check and matrixResize's scaling arithmetic.
     */
    private static final int DESIGN_WIDTH = 1280;
    private static final int DESIGN_HEIGHT = 720;
    private static final String BMP = "bmp";
    private static final String PNG = "png";
    private static final String JPEG = "jpeg";
    private static final String JPG = "jpg";
    /**
     * Keys must be eight uppercase hex characters, exactly as bytesToHexString renders four bytes;
     * it is filled once in the static block and only read afterwards.
     */
    private static final Map<String, String> mFileTypes = new HashMap<>();

    static {
        mFileTypes.put("FFD8FFE0", JPG);
        mFileTypes.put("89504E47", PNG);
        mFileTypes.put("424D5A52", BMP);
    }

    /**
     * 计算图片的缩放值
     *
     * @param options
     * @param reqWidth
     * @param reqHeight
     * @return
     */
    public static int calculateInSampleSize(BitmapFactory.Options options,
                                            int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        // The requested box follows the image's orientation: a landscape image compares height to
        // reqHeight and width to reqWidth, while a portrait image swaps the pair.
        int min = reqHeight;
        int max = reqWidth;
        if (height > width) {
            min = reqWidth;
            max = reqHeight;
        }
        int inSampleSize = 1;
        // Images that already fit keep a sample size of 1. Example: 4000x3000 with a 1280x720
        // request gives heightRatio round(4.17)=4 and widthRatio round(3.125)=3, so the result is
        // 3.
        if (height > min || width > max) {
            // Calculate ratios of height and width to requested height and
            // width
            final int heightRatio = Math.round((float) height / (float) min);
            final int widthRatio = Math.round((float) width / (float) max);
            // Choose the smallest ratio as inSampleSize value, this will
            // guarantee
            // a final image with both dimensions larger than or equal to the
            // requested height and width.
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }
        return inSampleSize;
    }

    /**
     * 用于检测图片格式
     *
     * @param path
     * @return
     */
    public static boolean checkImageFormat(String path) {
        // getFileHeader returns null when the file cannot be read, and the map then yields null.
        // So an unreadable file or an unknown header counts as acceptable here, and only headers
        // mapped to PNG or BMP return false.
        String type = mFileTypes.get(getFileHeader(path));
        if (!TextUtils.isEmpty(type) && !type.equals(JPG)) {
            return false;
        }
        return true;
    }

    /**
     * zoom bitmap on the bases of the supply width and height value
     *
     * @Title compressBitmap
     * @Description do compress operate
     * @param path
     *            must not be null
     * @return
     */
    public static Bitmap compressBitmap(String path, int reqWidth,
                                        int reqHeight) {
        if (!new File(path).exists()) {
            return null;
        }
        if (!checkImageFormat(path)) {
            // Every conversion writes to the same localtemp.jpg, so each call overwrites the
            // previous result.
            String newPath = Session.getInstance().contextPath.getPath("cache_data_av");
            newPath += File.separator + "localtemp.jpg";

            if (convertToJpg(path, newPath, reqWidth, reqHeight)) {
                BitmapFactory.Options ops = new BitmapFactory.Options();
                // The temp JPEG was already scaled and rotated by zoomBitmap, so it is decoded at
                // full size without sampling.
                ops.inJustDecodeBounds = false;
                return BitmapFactory.decodeFile(newPath, ops);
            } else {
                return null;
            }
        } else {
            return zoomBitmap(path, reqWidth, reqHeight);
        }
    }

    private static boolean convertToJpg(String path, String newPath, int reqWidth, int reqHeight) {
        Bitmap bitmap = null;
        try {
            // zoomBitmap can return null. The stream below is still opened, which truncates
            // newPath, but nothing is written and the method returns false.
            bitmap = zoomBitmap(path, reqWidth, reqHeight);
            if (!new File(newPath).exists()) {
                new File(newPath).createNewFile();
            }
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(newPath));
            // JPEG at quality 90. compress returning false also leads to the false result.
            if (bitmap != null && bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos)) {
                bos.flush();
                // The scaled bitmap is no longer needed once its pixels are in the file; the
                // caller decodes the JPEG instead.
                bitmap.recycle();
                bos.close();
                return true;
            }
        } catch (IOException e) {
            LeLog.w(TAG, e);
        }
        return false;
    }

    /**
     * 用于获取图片旋转角度。
     *
     * @param exif
     * @return
     */
    public static int getDegree(ExifInterface exif) {
        int degree = 0;
        try {
            // A missing tag defaults to ORIENTATION_NORMAL. That value, the flip orientations and
            // any other unlisted value all leave degree at 0.
            int orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
            }
        } catch (Exception e) {
            LeLog.w(TAG, e);
        }
        return degree;
    }

    /**
     * 根据字节流判断图片格式
     *
     * @param inputStream
     * @return
     */
    private static String getFileHeader(InputStream inputStream) {
        String value = null;
        try {
            // Reads up to four bytes and ignores the count read, so a shorter stream leaves zeros
            // at the end of b. On an exception the result stays null.
            byte[] b = new byte[4];
            inputStream.read(b, 0, b.length);
            value = bytesToHexString(b);
        } catch (Exception e) {
            LeLog.w(TAG, e);
        }
        return value;
    }

    /**
     * 将字节数组转换为16进制的字符串
     *
     * @param src
     * @return
     */
    private static String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder();
        // Returns an empty string for null or empty input, which matches no key in the header map.
        if (src == null || src.length <= 0) {
            return "";
        }
        for (int i = 0; i < src.length; i++) {
            // Masking makes the byte unsigned: byte -1 becomes 255 and renders as "FF", while 0x0A
            // renders as "A" and is padded below to "0A".
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v).toUpperCase();
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString();
    }

    /**
     * 根据文件路径判断图片格式
     *
     * @param filePath
     * @return
     */
    private static String getFileHeader(String filePath) {
        FileInputStream is = null;
        String value = null;
        try {
            is = new FileInputStream(filePath);
            byte[] b = new byte[4];
            /*
             * int read() 从此输入流中读取一个数据字节。 int read(byte[] b) 从此输入流中将最多 b.length
             * 个字节的数据读入一个 byte 数组中。 int read(byte[] b, int off, int len)
             * 从此输入流中将最多 len 个字节的数据读入一个 byte 数组中。
             */
            is.read(b, 0, b.length);
            // Same four-byte read as the stream overload, except the stream is opened from the
            // path and closed here. Any failure, such as a missing file, leaves the result null.
            value = bytesToHexString(b);
            is.close();
        } catch (Exception e) {
            LeLog.w(TAG, e);
        }
        return value;
    }

    /**
     * 将byte数组保存为文件
     *
     * @param data
     * @param filePath
     * @return
     */
    public static File savePicture(byte[] data, String filePath) {
        // Returns the File object even if writing failed. The result is null only when the File
        // constructor itself throws, for example on a null path.
        File file = null;
        BufferedOutputStream bos = null;
        try {
            file = new File(filePath);
            if (!file.exists()) {
                file.createNewFile();
            }
            FileOutputStream fos = new FileOutputStream(file);
            bos = new BufferedOutputStream(fos);
            bos.write(data);
            bos.flush();
            fos.close();
            LeLog.i(TAG, "picture save success path: " + filePath);
        } catch (Exception e) {
            LeLog.w(TAG, e);
        } finally {
            // The finally block closes the buffered stream on both the success path and the
            // failure path.
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    LeLog.w(TAG, e);
                }
            }
        }
        return file;
    }

    public static Bitmap rotaingImageView(int angle, Bitmap bitmap) {
        Bitmap returnBm = null;
        // 根据旋转角度，生成旋转矩阵
        Matrix matrix = new Matrix();
        // For 90 or 270 degrees the output swaps width and height. The input bitmap is left alive,
        // and callers here recycle it themselves.
        matrix.postRotate(angle);
        // 将原始图片按照旋转矩阵进行旋转，并得到新的图片
        returnBm = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                bitmap.getHeight(), matrix, true);
        return returnBm;
    }

    /**
     * zoom bitmap on the bases of the supply width and height value
     *
     * @return Bitmap
     * @MethodName  zoomBitmap
     * @Description do compress operate
     */
    private static Bitmap zoomBitmap(String path, int reqWidth, int reqHeight) {

        long sleectZoomTime = System.currentTimeMillis();
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The bounds-only decode fills outWidth and outHeight without allocating pixels; both are
        // 0 or -1 style values if the file cannot be decoded.
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(path, options);
        // Calculate inSampleSize
        int relWidth = options.outWidth;
        int relHeight = options.outHeight;
        LeLog.i(TAG, " relWidth : " + relWidth + " relHight : " + relHeight);
        options.inSampleSize = calculateInSampleSize(options, reqWidth,
                reqHeight);
        LeLog.d(TAG, options.outWidth + "  " + options.outHeight + "  "
                + options.inSampleSize);
        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        try {

            // Estimated byte size at 4 bytes per pixel, computed in long so large images do not
            // wrap.
            Long totalMemory = Long.valueOf(relWidth) * Long.valueOf(relHeight)
                    * 4;
            LeLog.d(TAG, " -totalMemory---> " + totalMemory
                    + "  options.inSampleSize " + options.inSampleSize);
            // Once the estimate exceeds the requested box's size, the sample size from
            // calculateInSampleSize is replaced by a width-based step. Example: 4000x3000 exceeds
            // 1280x720x4=3,686,400 bytes. Because the branches use strict bounds, a width of
            // exactly 4000 (or 5000, 6000, 7000, 8000) matches none of them and keeps the computed
            // value.
            if (totalMemory > reqWidth * reqHeight * 4) {
                if (relWidth <= 3000) {
                    options.inSampleSize = 2;
                } else if (relWidth > 3000 && relWidth < 4000) {
                    options.inSampleSize = 3;
                } else if (relWidth > 4000 && relWidth < 5000) {
                    options.inSampleSize = 4;
                } else if (relWidth > 5000 && relWidth < 6000) {
                    options.inSampleSize = 5;
                } else if (relWidth > 6000 && relWidth < 7000) {
                    options.inSampleSize = 6;
                } else if (relWidth > 7000 && relWidth < 8000) {
                    options.inSampleSize = 7;
                } else if (relWidth > 8000) {
                    options.inSampleSize = 8;
                }
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                LeLog.d(TAG, " start zoom agin ");
            }
            Bitmap bitmap;
            long time = System.currentTimeMillis();
            // This second decode allocates the pixels, using the chosen inSampleSize.
            bitmap = BitmapFactory.decodeFile(path, options);
            if (null == bitmap) {
                return null;
            }
            Bitmap picMatrix = null;
            try {
                LeLog.d(TAG,
                        " handle post size  " + bitmap.getWidth() + "   "
                                + bitmap.getHeight() + "---------------"
                                + (System.currentTimeMillis() - time));
                picMatrix = bitmap;
                // 宽度超过设计宽度时按比例缩放
                if (bitmap.getWidth() > DESIGN_WIDTH) {
                    time = System.currentTimeMillis();
                    picMatrix = matrixResize(bitmap, bitmap.getWidth(), bitmap.getHeight());
                    LeLog.i(TAG, " matrixResize post size  " + picMatrix.getWidth() + "   "
                            + picMatrix.getHeight() + "  haoshi  "
                            + (System.currentTimeMillis() - time));
                }
                // The orientation comes from the original file, because the decoded Bitmap carries
                // no EXIF data.
                int degree = readPictureDegree(path);// 获取图片旋转角度
                if (picMatrix != null && degree != 0) {// 旋转图片
                    LeLog.i(TAG, "  getWidth---> "
                            + picMatrix.getWidth() + "  getHeight "
                            + picMatrix.getHeight());
                    Bitmap bm = rotaingImageView(degree, picMatrix);
                    // picMatrix may be the decoded bitmap itself or matrixResize's copy; either
                    // way it is replaced by the rotated copy.
                    picMatrix.recycle();
                    return bm;

                } else {
                    // 没有反转信息信息
                    return picMatrix;
                }
            } catch (Exception e) {
                LeLog.w(TAG, e);
            }
            return null;
        } catch (OutOfMemoryError e) {
            LeLog.w(TAG, e);
            return null;
        }
    }

    /**
     * zoom bitmap from uri on the bases of the supply width and height value
     *
     * @return Bitmap
     * @MethodName  zoomBitmap
     * @Description do compress operate
     */
    public static Bitmap zoomBitmap(Uri uri, int reqWidth, int reqHeight) {

        long sleectZoomTime = System.currentTimeMillis();
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        InputStream is;
        try {
            is = HapplayUtils.getApplication().getContentResolver().openInputStream(uri);
        } catch (FileNotFoundException e) {
            return null;
        }
        options.inJustDecodeBounds = true;
        // The bounds-only pass, as in the path overload; the stream is consumed and then closed.
        BitmapFactory.decodeStream(is, null, options);
        closeQuietly(is);
        // Calculate inSampleSize
        int relWidth = options.outWidth;
        int relHeight = options.outHeight;
        LeLog.i(TAG, " relWidth : " + relWidth + " relHight : " + relHeight);
        options.inSampleSize = calculateInSampleSize(options, reqWidth,
                reqHeight);
        LeLog.d(TAG, options.outWidth + "  " + options.outHeight + "  "
                + options.inSampleSize);
        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        try {

            // Unlike the path overload, the product is computed in int before it is stored as
            // long.
            long totalMemory = relHeight * relWidth * 4;
            LeLog.d(TAG, " -totalMemory---> " + totalMemory
                    + "  options.inSampleSize " + options.inSampleSize);
            if (totalMemory > reqWidth * reqHeight * 4) {
                if (relWidth <= 3000) {
                    options.inSampleSize = 2;
                } else if (relWidth > 3000 && relWidth < 4000) {
                    options.inSampleSize = 3;
                } else if (relWidth > 4000 && relWidth < 5000) {
                    options.inSampleSize = 4;
                } else if (relWidth > 5000 && relWidth < 6000) {
                    options.inSampleSize = 5;
                } else if (relWidth > 6000 && relWidth < 7000) {
                    options.inSampleSize = 6;
                } else if (relWidth > 7000 && relWidth < 8000) {
                    options.inSampleSize = 7;
                } else if (relWidth > 8000) {
                    options.inSampleSize = 8;
                }
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                LeLog.d(TAG, " start zoom agin ");
            }
            Bitmap bitmap;
            long time = System.currentTimeMillis();
            try {
                is = HapplayUtils.getApplication()
                        .getContentResolver().openInputStream(uri);
            } catch (FileNotFoundException e) {
                return null;
            }
            try {
                // closeQuietly runs in finally so that the stream is released even if decoding
                // throws.
                bitmap = BitmapFactory.decodeStream(is, null, options);
            } finally {
                closeQuietly(is);
            }
            if (null == bitmap) {
                return null;
            }
            Bitmap picMatrix = null;
            try {
                LeLog.d(TAG,
                        " handle post size  " + bitmap.getWidth() + "   "
                                + bitmap.getHeight() + "---------------"
                                + (System.currentTimeMillis() - time));
                picMatrix = bitmap;
                // 宽度超过设计宽度时按比例缩放
                if (bitmap.getWidth() > DESIGN_WIDTH) {
                    time = System.currentTimeMillis();
                    picMatrix = matrixResize(bitmap, bitmap.getWidth(),
                            bitmap.getHeight());
                    LeLog.i(TAG, " matrixResize post size  "
                            + picMatrix.getWidth() + "   "
                            + picMatrix.getHeight() + "  haoshi  "
                            + (System.currentTimeMillis() - time));
                }
                try {
                    is = HapplayUtils.getApplication()
                            .getContentResolver().openInputStream(uri);
                } catch (FileNotFoundException e) {
                    return null;
                }
                // Below Android N the stream overload returns 0, so URI images are never rotated
                // on those versions.
                int degree = readPictureDegree(is);// 获取图片旋转角度
                closeQuietly(is);
                if (picMatrix != null && degree != 0) {// 旋转图片
                    LeLog.i(TAG, "  getWidth---> "
                            + picMatrix.getWidth() + "  getHeight "
                            + picMatrix.getHeight());
                    Bitmap bm = rotaingImageView(degree, picMatrix);
                    picMatrix.recycle();
                    return bm;

                } else {
                    // 没有反转信息信息
                    return picMatrix;
                }
            } catch (Exception e) {
                LeLog.w(TAG, e);
            }

            return null;
        } catch (OutOfMemoryError e) {
            LeLog.w(TAG, e);
            return null;
        }
    }

    /**
     * 此方法用于读取图片旋转角度，横竖切换。
     *
     * @param path
     * @return
     */
    public static int readPictureDegree(String path) {
        int degree = 0;
        try {
            // 从指定的路径获取图片
            ExifInterface exifInterface = new ExifInterface(path);
            degree = getDegree(exifInterface);
        } catch (IOException e) {
            LeLog.w(TAG, e);
        }
        return degree;
    }

    public static int readPictureDegree(InputStream inputStream) {
        try {
            // ExifInterface's InputStream constructor exists only from API 24, so older devices
            // report no rotation.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                return 0;
            }
            ExifInterface exifInterface = new ExifInterface(inputStream);
            return getDegree(exifInterface);
        } catch (IOException e) {
            LeLog.w(TAG, e);
        }
        return 0;
    }

    /**
     * Null-tolerant close whose IOException is swallowed, so cleanup never interrupts the decode
     * flow.
     */
    private static void closeQuietly(InputStream is) {
        if (is == null) {
            return;
        }
        try {
            is.close();
        } catch (IOException e) {
            LeLog.w(TAG, e);
        }
    }

    /**
     * @param bm
     * @param width
     * @param height
     * @return 缩放图片，压缩图片等比例
     */
    public static Bitmap matrixResize(Bitmap bm, int width, int height) {
        // Expresses the size in units of the 16:9 design grid. Example: 2560x1440 gives finalWidth
        // 32 and finalHeight 18.
        int finalWidth = (int) ((float) width / DESIGN_WIDTH * 16);
        int finalHeight = (int) ((float) height / DESIGN_HEIGHT * 9);
        // When the image fits the box, each side is only rounded down to a multiple of 16:
        // 1000x700 becomes 992x688.
        if (width <= DESIGN_WIDTH && height <= DESIGN_HEIGHT) {
            finalHeight = (int) ((float) height / 16) * 16;
            finalWidth = (int) ((float) width / 16) * 16;
        } else if (width > DESIGN_WIDTH) {
            // 1280/finalWidth is integer division. For 2560x1440: 1280/32=40, 40*18=720,
            // 720/16=45, 45*16=720, giving 1280x720.
            finalHeight = (int) (DESIGN_WIDTH / finalWidth * finalHeight / 16f) * 16;
            finalWidth = DESIGN_WIDTH;
        } else {
            // Reached only when height exceeds 720 and width does not exceed 1280. Example:
            // 1280x1440 gives 16 and 18, then 720/18=40, 40*16=640, giving 640x720.
            finalWidth = (int) (DESIGN_HEIGHT / finalHeight * finalWidth / 16f) * 16;
            finalHeight = DESIGN_HEIGHT;
        }
        Matrix matrix = new Matrix();
        // Separate x and y factors map the source onto the chosen target size, so the aspect ratio
        // can shift slightly through the rounding to 16.
        matrix.postScale(finalWidth / (float) width,
                finalHeight / (float) height);

        Bitmap resizeBitmap = Bitmap.createBitmap(bm, 0, 0, width, height,
                matrix, true);
        return resizeBitmap;
    }
}
