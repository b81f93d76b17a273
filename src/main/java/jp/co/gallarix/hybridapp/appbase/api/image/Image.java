/*
 * Registers a single resize method. It reads an image from a resolved file or from Base64 data,
 * corrects it for its EXIF orientation, scales it, and writes JPEG or PNG either to a resolved
 * output file or back as Base64 text. The lambda first validates the payload and resolves paths
 * through ContentsManager. It then decodes the bounds to choose a sampling factor, decodes the
 * pixels, applies one Matrix, and compresses. Failures go through reportErrorCode: 1 for bad
 * parameters or decode failures, 1000 for non-file or unsupported input, 1001 for missing input,
 * and 1002 for write failures. Success fires a map with format, width, height, and path or data.
 */
package jp.co.gallarix.hybridapp.appbase.api.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Base64;
import android.util.Base64OutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.NoSuchElementException;

import jp.co.gallarix.hybridapp.appbase.ContentsManager;
import jp.co.gallarix.hybridapp.appbase.JSONUtilities;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

import exif.ExifAttribute;
import exif.ExifReader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Internal controller of Image API
 */
public final class Image extends ApiExecutor {
    /**
     * Matched against BitmapFactory's outMimeType to infer the output format when none is
     * requested; both JPEG spellings are accepted.
     */
    public static final List<String> JPEG_MIME_TYPES =
            Arrays.asList("image/jpeg", "image/jpg");

    public static final List<String> PNG_MIME_TYPES =
            Collections.singletonList("image/png");

    /**
     * code is both the payload's format value and the value reported back. UNSPECIFIED is only an
     * input state and is replaced by JPEG or PNG before encoding.
     */
    public enum Format {
        UNSPECIFIED(-1),
        JPEG(0),
        PNG(1);

        public final int code;

        Format(int code) {
            this.code = code;
        }
    };

    public Image(Context context) {
        super(context);
        // Payload fields: inputPath or data as the source (inputPath wins when both are given), an
        // optional outputPath, width and height defaulting to 0, quality defaulting to 80, and
        // format defaulting to -1.
        registerObjectArgsMethod("resize", (callbackId, payload) -> {
            String inputPath, outputPath, data;
            int width, height, quality, formatCode;
            try {
                inputPath = JSONUtilities.getStringOptional("inputPath", payload).orNull();
                outputPath = JSONUtilities.getStringOptional("outputPath", payload).orNull();
                data = JSONUtilities.getStringOptional("data", payload).orNull();
                width = JSONUtilities.getIntOrDefault(payload, "width", 0).get();
                height = JSONUtilities.getIntOrDefault(payload, "height", 0).get();
                quality = JSONUtilities.getIntOrDefault(payload, "quality", 80).get();
                formatCode = JSONUtilities.getIntOrDefault(payload, "format", -1).get();
                // A zero side means derive it or keep it. Negative sizes and quality outside 1 to
                // 100 are rejected before any file is touched.
                if (width < 0 || height < 0 || quality <= 0 || 100 < quality) {
                    reportErrorCode(1, callbackId);
                    return;
                }
            } catch (JSONException | NoSuchElementException e) {
                // Any failure from the payload helpers is reported as a parameter error.
                reportErrorCode(1, callbackId);
                return;
            }
            Format format;
            switch (formatCode) {
                case -1 : {
                    format = Format.UNSPECIFIED;
                    break;
                }
                case 0 : {
                    format = Format.JPEG;
                    break;
                }
                case 1 : {
                    format = Format.PNG;
                    break;
                }
                default : {
                    // Only -1, 0 and 1 are valid format codes.
                    reportErrorCode(1, callbackId);
                    return;
                }
            }
            ContentsManager manager = ContentsManager.getInstance();
            //
            // input.
            //
            File input = null;
            if (null != inputPath) {
                // A null result means the path could not be mapped, which is error 1. A path that
                // exists but is not a regular file gets 1000.
                input = manager.resolveFile(this.context, inputPath, null);
                if (null == input) {
                    reportErrorCode(1, callbackId);
                    return;
                } else if (!input.exists()) {
                    reportErrorCode(1001, callbackId);
                    return;
                } else if (!input.isFile()) {
                    reportErrorCode(1000, callbackId);
                    return;
                }
            }
            //
            // output.
            //
            File output = null;
            if (null != outputPath) {
                // The output file need not exist yet; only that the path resolves is checked.
                output = manager.resolveFile(this.context, outputPath, null);
                if (null == output) {
                    reportErrorCode(1, callbackId);
                    return;
                }
            }
            //
            // checks parameters.
            //
            if (null != output && output.equals(input)) {
                reportErrorCode(1, callbackId);
                return;
            }
            byte[] decodedData = null;
            if (null != data) {
                try {
                    // A decoding error leaves decodedData null, which the next check reports as
                    // error 1.
                    decodedData = Base64.decode(data, Base64.DEFAULT);
                } catch (IllegalArgumentException e) {
                }
                if (null == decodedData) {
                    reportErrorCode(1, callbackId);
                    return;
                }
            }
            //
            // rotation.
            //
            Bitmap inputImage = null;
            Bitmap outputImage = null;
            // The do/while(false) block lets decode and transform failures break out to the single
            // error-1 report after it, while success and specific errors return directly.
            do {
                BitmapFactory.Options options;
                Matrix matrix;
                ExifReader reader;
                try {
                    options = new BitmapFactory.Options();
                    // With inJustDecodeBounds set, decoding fills only outWidth, outHeight and
                    // outMimeType and allocates no pixels.
                    options.inJustDecodeBounds = true;
                    matrix = new Matrix();
                    if (null != input) {
                        inputImage = BitmapFactory.decodeFile(input.getPath(), options);
                        reader = new ExifReader(input);
                    } else if (null != decodedData) {
                        inputImage = BitmapFactory.decodeByteArray(
                                decodedData, 0, decodedData.length, options);
                        reader = new ExifReader(new ByteArrayInputStream(decodedData));
                    } else {
                        // Neither inputPath nor data was given, so there is nothing to resize.
                        reportErrorCode(1, callbackId);
                        return;
                    }
                } catch (IllegalArgumentException|IOException e) {
                    // Failures of the bounds decode or of ExifReader break out to error 1.
                    break;
                }
                final boolean rotation;
                final int srcWidth = options.outWidth;
                final int srcHeight = options.outHeight;
                final String mimeType = options.outMimeType;
                // Without an explicit format, the output keeps the source's format. An unreadable
                // source leaves outMimeType null and is rejected here with 1000.
                if (Format.UNSPECIFIED == format) {
                    if (JPEG_MIME_TYPES.contains(mimeType)) {
                        format = Format.JPEG;
                    } else if (PNG_MIME_TYPES.contains(mimeType)) {
                        format = Format.PNG;
                    } else {
                        reportErrorCode(1000, callbackId);
                        return;
                    }
                }
                // A missing or unparsable orientation tag becomes 0, which falls to the default
                // case and leaves the matrix untouched.
                final ExifAttribute orientationAttribute = reader.getAttribute(ExifInterface.TAG_ORIENTATION);
                final int orientation;
                if (null != orientationAttribute) {
                    int value;
                    try {
                        value = orientationAttribute.getIntValue(reader.byteOrder);
                    } catch (NumberFormatException e) {
                        value = 0;
                    }
                    orientation = value;
                } else {
                    orientation = 0;
                }
                // Maps the EXIF orientations onto the matrix. rotation is set for the cases that
                // swap width and height on display: 90, 270, transpose and transverse.
                switch (orientation) {
                    case ExifInterface.ORIENTATION_NORMAL: {
                        rotation = false;
                        break;
                    }
                    case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: {
                        rotation = false;
                        matrix.postScale(-1f, 1f);
                        break;
                    }
                    case ExifInterface.ORIENTATION_FLIP_VERTICAL: {
                        rotation = false;
                        matrix.postScale(1f, -1f);
                        break;
                    }
                    case ExifInterface.ORIENTATION_ROTATE_90: {
                        rotation = true;
                        matrix.postRotate(90f);
                        break;
                    }
                    case ExifInterface.ORIENTATION_ROTATE_180: {
                        rotation = false;
                        matrix.postRotate(180f);
                        break;
                    }
                    case ExifInterface.ORIENTATION_ROTATE_270: {
                        rotation = true;
                        matrix.postRotate(-90f);
                        break;
                    }
                    case ExifInterface.ORIENTATION_TRANSPOSE: {
                        rotation = true;
                        matrix.postRotate(90f);
                        matrix.postScale(-1f, 1f);
                        break;
                    }
                    case ExifInterface.ORIENTATION_TRANSVERSE: {
                        rotation = true;
                        matrix.postRotate(-90f);
                        matrix.postScale(-1f, 1f);
                        break;
                    }
                    default : {
                        rotation = false;
                        break;
                    }
                }
                // displayWidth and displayHeight are measured as displayed, after orientation. A single
                // given side scales the other to keep the aspect ratio.
                int displayWidth, displayHeight;
                if (rotation) {
                    displayWidth = srcHeight;
                    displayHeight = srcWidth;
                } else {
                    displayWidth = srcWidth;
                    displayHeight = srcHeight;
                }
                // Example: a 4000x3000 source with width 800 and height 0 gives displayHeight =
                // 800 * 3000 / 4000 = 600. When both sides are given, each is used as is and the
                // aspect ratio may change; when neither is given, the source size is kept.
                if (0 < width && 0 == height) {
                    displayHeight = (int)((float)width * displayHeight / displayWidth);
                    displayWidth = width;
                } else if (0 == width && 0 < height) {
                    displayWidth = (int)((float)height * displayWidth / displayHeight);
                    displayHeight = height;
                } else {
                    if (0 < width) {
                        displayWidth = width;
                    }
                    if (0 < height) {
                        displayHeight = height;
                    }
                }
                final int dstWidth, dstHeight;
                // Turns the target back to the stored, unrotated axes so it can be compared with
                // the source dimensions.
                if (rotation) {
                    dstWidth = displayHeight;
                    dstHeight = displayWidth;
                } else {
                    dstWidth = displayWidth;
                    dstHeight = displayHeight;
                }
                //
                // resize.
                //
                // largest power of two that still keeps the decoded image at least the target size
                final int sampleSize;
                // Example: a 4000x3000 source with a 800x600 target gives halves of 2000 and 1500.
                // Sizes 1 and 2 pass (750 >= 600 and 1000 >= 800 at 2); at 4, 1500 / 4 = 375 < 600
                // breaks. sampleSize is 4, and the decode is 1000x750, still at least 800x600.
                // When the target is no smaller than the source, no subsampling is done.
                if (srcWidth > dstWidth || srcHeight > dstHeight) {
                    final int halfWidth = srcWidth / 2;
                    final int halfHeight = srcHeight / 2;
                    int size = 1;
                    do {
                        if ((halfHeight / size) < dstHeight || (halfWidth / size) < dstWidth) {
                            break;
                        }
                        size *= 2;
                    } while (true);
                    sampleSize = size;
                }
                else {
                    sampleSize = 1;
                }
                try {
                    // The second decode loads pixels, and outWidth and outHeight now hold the
                    // subsampled size.
                    options.inJustDecodeBounds = false;
                    options.inSampleSize = sampleSize;
                    if (null != input) {
                        inputImage = BitmapFactory.decodeFile(input.getPath(), options);
                    } else if (null != decodedData) {
                        inputImage = BitmapFactory.decodeByteArray(
                                decodedData, 0, decodedData.length, options);
                    }
                    // The scale is measured against the subsampled bitmap; in the example above it
                    // is 800 / 1000 = 0.8 on each axis. It is posted after the orientation steps,
                    // so when rotation is set the decoded height maps to the displayed width,
                    // hence the swapped operands.
                    matrix.postScale(
                            ((float)displayWidth / (rotation ? options.outHeight : options.outWidth)),
                            ((float)displayHeight / (rotation ? options.outWidth : options.outHeight))
                    );
                    // Filtering is enabled so the scaled pixels are smoothed. The result has the
                    // displayed size, for example 800x600.
                    outputImage = Bitmap.createBitmap(
                            inputImage, 0, 0, options.outWidth, options.outHeight, matrix, true);
                } catch (IllegalArgumentException e) {
                    // A failure to create the bitmap breaks out to error 1.
                    break;
                }
                //
                // output.
                //
                final Bitmap.CompressFormat compressFormat;
                // Here the only other possible value is PNG. PNG encoding is lossless and ignores
                // quality.
                switch (format) {
                    case JPEG : {
                        compressFormat = Bitmap.CompressFormat.JPEG;
                        break;
                    }
                    default : {
                        compressFormat = Bitmap.CompressFormat.PNG;
                        break;
                    }
                }
                final HashMap<String, Object> ret = new HashMap<>();
                final ByteArrayOutputStream outputByteStream;
                try {
                    // Exactly one sink is created: a byte buffer wrapped in a Base64 encoder when
                    // there is no output file, or a file stream otherwise. The unused resource
                    // stays null, and try-with-resources skips null resources on close.
                    outputByteStream = (null == output) ? new ByteArrayOutputStream() : null;
                    try (final Base64OutputStream wrappedOutputByteStream =
                                 (null == outputByteStream) ? null : new Base64OutputStream(outputByteStream, Base64.NO_WRAP);
                         final FileOutputStream fileOutputStream =
                                     (null == output) ? null : new FileOutputStream(output))
                    {
                        try (final OutputStream stream = (null != fileOutputStream)
                                ?fileOutputStream : wrappedOutputByteStream) {
                            outputImage.compress(compressFormat, quality, stream);
                            stream.flush();
                            // The reported width and height are those of the transformed bitmap,
                            // after orientation and scaling.
                            ret.put("format", format.code);
                            ret.put("width", outputImage.getWidth());
                            ret.put("height", outputImage.getHeight());
                        }
                        // the Base64 encoder writes its final bytes only when closed
                        if (null != outputPath) {
                            // Returns outputPath exactly as the caller gave it, not the resolved
                            // file path.
                            ret.put("path", outputPath);
                        } else if (null != outputByteStream) {
                            // NO_WRAP Base64 output is plain ASCII, so reading the bytes as UTF-8
                            // gives the encoded text unchanged.
                            ret.put("data", new String(outputByteStream.toByteArray(),
                                    StandardCharsets.UTF_8));
                        }
                    } finally {
                        if (null != outputByteStream) {
                            outputByteStream.close();
                        }
                    }
                } catch (IOException e) {
                    // Failures while compressing, encoding or writing report 1002 rather than the
                    // generic error.
                    reportErrorCode(1002, callbackId);
                    return;
                } finally {
                    // The output bitmap is released whether writing succeeded or failed.
                    outputImage.recycle();
                }
                fireEvent(callbackId, ret);
                return;
            } while (false);
            // Reached only through the breaks after the bounds decode, ExifReader, or the final
            // decode and transform.
            reportErrorCode(1, callbackId);
        });
    }
}
