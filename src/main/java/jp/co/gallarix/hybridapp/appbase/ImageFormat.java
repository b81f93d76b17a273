/*
 * Works out an image's format from the first bytes of a stream by comparing them with known
 * signatures, and gives the MIME type for each result. detect reads up to MAX_HEADER_LENGTH bytes,
 * using mark and reset to restore the stream when it supports them. It then tests JPEG, PNG, GIF,
 * BMP, ICO, the RIFF/WEBP layout and an ftyp box with a HEIF brand, in that order, and returns the
 * first match or UNKNOWN. Several WEBP and HEIF constants share one MIME type, so the constant
 * carries detail that mimeType does not.
 */
package jp.co.gallarix.hybridapp.appbase;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

public enum ImageFormat
{
    UNKNOWN("image/unknown"),        //!< 未知のフォーマット
    JPEG("image/jpeg"),              //!< JPEGフォーマット
    PNG("image/png"),                //!< PNGフォーマット
    GIF("image/gif"),                //!< GIFフォーマット
    BMP("image/bmp"),                //!< Bitmapフォーマット
    ICO("image/x-icon"),             //!< Microsoft ICOフォーマット
    WEBP_SIMPLE("image/webp"),       //!< WEBPフォーマット
    WEBP_LOSSLESS("image/webp"),     //!< WEBPフォーマット
    WEBP_ANIMATED("image/webp"),     //!< WEBPフォーマット
    WEBP_EXTENDED_WITH_ALPHA("image/webp"),    //!< WEBPフォーマット
    WEBP_EXTENDED("image/webp"),     //!< WEBPフォーマット
    HEIF_HEIC("image/heic"),         //!< HEIFフォーマット
    HEIF_HEIX("image/heic"),         //!< HEIFフォーマット
    HEIF_HEVC("image/heic-sequence"),     //!< HEIFフォーマット
    HEIF_HEVX("image/heic-sequence"),     //!< HEIFフォーマット
    HEIF_MIF1("image/heif"),         //!< HEIFフォーマット
    HEIF_MSF1("image/heif");         //!< HEIFフォーマット

    /**
     * The MIME type reported for the format. Constants of one family may share the same value.
     */
    public final String mimeType;

    private ImageFormat(String mimeType)
    {
        this.mimeType = mimeType;
    }

    /**
     * バッファの指定したオフセット位置に対象のバイト列があるかを比較する
     *
     * @param offset 位置
     * @param buffer バッファ
     * @param sub    比較文字列
     * @return 一致すればtrue
     */
    public static boolean matchesAt(int offset, byte[] buffer, byte[] sub)
    {
        // The range check is against buffer.length, not against how many bytes were read. For
        // example, a 4-byte sub at offset 18 of a 21-byte buffer needs 22 bytes and fails. An
        // empty sub always matches.
        if (sub.length + offset > buffer.length)
        {
            return false;
        }

        for (int ii = 0; ii < sub.length; ++ii)
        {
            if (buffer[offset + ii] != sub[ii])
            {
                return false;
            }
        }
        return true;
    }

    /**
     * バッファの指定したオフセット位置に対象のバイト列があるかを比較する
     *
     * @param offset 位置
     * @param buffer バッファ
     * @param sub    比較文字列
     * @return 一致すればtrue
     */
    public static boolean matchesAtOffset(int offset, byte[] buffer, byte[] sub)
    {
        // Same bounds rule and byte comparison as matchesAt.
        if (sub.length + offset > buffer.length)
        {
            return false;
        }

        for (int ii = 0; ii < sub.length; ++ii)
        {
            if (buffer[ii + offset] != sub[ii])
            {
                return false;
            }
        }
        return true;
    }

    /** JPEGファイルフォーマット署名 */
    public static final byte[] JPEG_SIGNATURE = new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF};

    /** PNGファイルフォーマット署名 */
    public static final byte[] PNG_SIGNATURE = new byte[]{
            (byte) 0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a
    };

    /** GIF87Aファイルフォーマット署名 */
    public static final byte[] GIF87A_SIGNATURE = "GIF87a".getBytes(StandardCharsets.US_ASCII);

    /** GIF89Aファイルフォーマット署名 */
    public static final byte[] GIF89A_SIGNATURE = "GIF89a".getBytes(StandardCharsets.US_ASCII);

    /** BMPファイルフォーマット署名 */
    public static final byte[] BMP_SIGNATURE = "BM".getBytes(StandardCharsets.US_ASCII);
    public static final int BMP_SIGNATURE_LENGTH = BMP_SIGNATURE.length;

    /** ICOファイルフォーマット署名 */
    public static final byte[] ICO_SIGNATURE = new byte[]{0, 0, 1, 0};
    public static final int ICO_SIGNATURE_LENGTH = 4;

    /** RIFFファイルフォーマット署名 */
    public static final byte[] RIFF_SIGNATURE = "RIFF".getBytes(StandardCharsets.US_ASCII);

    /** WEBPファイルフォーマット署名 */
    public static final byte[] WEBP_SIGNATURE = "WEBP".getBytes(StandardCharsets.US_ASCII);

    /**
     * Chunk tags compared at offset 12, right after "RIFF", the 4-byte size and "WEBP". "VP8 "
     * ends in a space.
     */
    public static final byte[] VP8_CHUNK = "VP8 ".getBytes(StandardCharsets.US_ASCII);
    public static final byte[] VP8L_CHUNK = "VP8L".getBytes(StandardCharsets.US_ASCII);
    public static final byte[] VP8X_CHUNK = "VP8X".getBytes(StandardCharsets.US_ASCII);

    /** HEIF/HEICファイルフォーマット署名 */
    public static final byte[] FTYP_BOX = "ftyp".getBytes(StandardCharsets.US_ASCII);

    public static final byte[] HEIC_BRAND = "heic".getBytes(StandardCharsets.US_ASCII);
    public static final byte[] HEIX_BRAND = "heix".getBytes(StandardCharsets.US_ASCII);
    public static final byte[] HEVC_BRAND = "hevc".getBytes(StandardCharsets.US_ASCII);
    public static final byte[] HEVX_BRAND = "hevx".getBytes(StandardCharsets.US_ASCII);

    public static final byte[] MIF1_BRAND = "mif1".getBytes(StandardCharsets.US_ASCII);
    public static final byte[] MSF1_BRAND = "msf1".getBytes(StandardCharsets.US_ASCII);

    /**
     * The brands accepted at offset 8, just after "ftyp".
     */
    public static final byte[][] HEIF_BRANDS = new byte[][]{
            HEIC_BRAND, HEIX_BRAND, HEVC_BRAND, HEVX_BRAND, MIF1_BRAND, MSF1_BRAND};

    /**
     * The largest of the listed sizes, which is 21 (8 + 12 + 1). This covers the VP8X flags byte
     * at index 20; the other entries are 20, 3, 8, 6, 2, 4 and 12. Any new check that reads
     * further must raise this value.
     */
    public static final int MAX_HEADER_LENGTH =
            Collections.max(Arrays.asList(
                    8 + 12 + 1,
                    8 + 12,
                    JPEG_SIGNATURE.length,
                    PNG_SIGNATURE.length,
                    GIF87A_SIGNATURE.length,
                    BMP_SIGNATURE_LENGTH,
                    ICO_SIGNATURE_LENGTH,
                    FTYP_BOX.length + 8));

    /**
     * 画像ストリームのマジックナンバーから種別を判定する
     *
     * @param is 画像ストリーム
     * @return 画像ファイル種別
     */
    public static ImageFormat detect(InputStream is)
    {
        // The buffer is zero-padded beyond what was read. fillbuf records the real count, and each
        // test below compares against it, because the match helpers only check buffer.length.
        byte[] buffer = new byte[MAX_HEADER_LENGTH];

        int fillbuf = 0;

        try
        {
            if (is.markSupported())
            {
                try
                {
                    // The read limit equals the number of bytes read, so reset in finally returns
                    // the caller's stream to its start for decoding. Without mark support, the
                    // header bytes are consumed and the stream is left just past them.
                    is.mark(MAX_HEADER_LENGTH);

                    int count;
                    int total = 0;

                    int len = MAX_HEADER_LENGTH;
                    if (len < 0)
                    {
                        throw new IndexOutOfBoundsException("|len| is negative");
                    }
                    // read may return fewer bytes than asked, so the loop repeats until 21 bytes
                    // are gathered or read returns -1 at end of stream.
                    while (total < len && (count = is.read(buffer, total, len - total)) >= 0)
                    {
                        total += count;
                    }
                    fillbuf = total;
                }
                finally
                {
                    is.reset();
                }
            }
            else
            {
                int count;
                int total = 0;

                int len = MAX_HEADER_LENGTH;
                if (len < 0)
                {
                    throw new IndexOutOfBoundsException("|len| is negative");
                }
                while (total < len && (count = is.read(buffer, total, len - total)) >= 0)
                {
                    total += count;
                }
                fillbuf = total;
            }
        }
        catch (IOException ex)
        {
            // An IOException from read, mark or reset is rethrown as is through throwUnchecked,
            // even though detect declares no throws clause.
            throw throwUnchecked(ex);
        }

        if (JPEG_SIGNATURE.length <= fillbuf && matchesAt(0, buffer, JPEG_SIGNATURE))
        {
            return ImageFormat.JPEG;
        }
        if (PNG_SIGNATURE.length <= fillbuf && matchesAt(0, buffer, PNG_SIGNATURE))
        {
            return ImageFormat.PNG;
        }
        // Both GIF signatures are 6 bytes long, so one length check covers them.
        if (GIF87A_SIGNATURE.length <= fillbuf && (matchesAt(0, buffer, GIF87A_SIGNATURE) || matchesAt(0, buffer, GIF89A_SIGNATURE)))
        {
            return ImageFormat.GIF;
        }
        if (BMP_SIGNATURE_LENGTH <= fillbuf && matchesAt(0, buffer, BMP_SIGNATURE))
        {
            return ImageFormat.BMP;
        }
        if (ICO_SIGNATURE_LENGTH <= fillbuf && matchesAt(0, buffer, ICO_SIGNATURE))
        {
            return ImageFormat.ICO;
        }
        // Needs 20 bytes: "RIFF" at 0, "WEBP" at 8 and a chunk tag at 12 to 15. A RIFF/WEBP stream
        // with any other tag falls through to the HEIF test and then to UNKNOWN.
        if (8 + 12 <= fillbuf && matchesAtOffset(0, buffer, RIFF_SIGNATURE) && matchesAtOffset(8, buffer, WEBP_SIGNATURE))
        {
            if (matchesAtOffset(12, buffer, VP8_CHUNK))
            {
                return ImageFormat.WEBP_SIMPLE;
            }
            if (matchesAtOffset(12, buffer, VP8L_CHUNK))
            {
                return ImageFormat.WEBP_LOSSLESS;
            }
            // VP8X also needs the byte at index 20, so all 21 bytes must have been read. Bit value
            // 2 is tested before bit value 16, so a flags byte of 0x12 gives WEBP_ANIMATED, 0x10
            // gives WEBP_EXTENDED_WITH_ALPHA and 0x00 gives WEBP_EXTENDED.
            if (8 + 12 < fillbuf && matchesAtOffset(12, buffer, VP8X_CHUNK))
            {
                boolean isAnimated = matchesAtOffset(12, buffer, VP8X_CHUNK) && (buffer[8 + 12] & 2) == 2;
                if (isAnimated)
                {
                    return ImageFormat.WEBP_ANIMATED;
                }
                boolean hasAlphaChannel = matchesAtOffset(12, buffer, VP8X_CHUNK) && (buffer[8 + 12] & 16) == 16;
                if (hasAlphaChannel)
                {
                    return ImageFormat.WEBP_EXTENDED_WITH_ALPHA;
                }
                return ImageFormat.WEBP_EXTENDED;
            }
        }
        // Byte 3 is the low byte of the big-endian box size and must be at least 8; a size of 24
        // passes. "ftyp" must sit at 4 to 7. Only the brand at 8 to 11 is examined, and later
        // compatible brands are ignored.
        if (8 + 4 <= fillbuf && buffer[0 + 3] >= 8 && matchesAt(0 + 4, buffer, FTYP_BOX))
        {
            for (byte[] brand : HEIF_BRANDS)
            {
                // The first brand that matches ends the loop. The chain below picks the constant
                // for it, and break stops further scanning.
                if (matchesAt(0 + 8, buffer, brand))
                {
                    if (matchesAt(0 + 8, buffer, HEIC_BRAND))
                    {
                        return ImageFormat.HEIF_HEIC;
                    }
                    if (matchesAt(0 + 8, buffer, HEIX_BRAND))
                    {
                        return ImageFormat.HEIF_HEIX;
                    }
                    if (matchesAt(0 + 8, buffer, HEVC_BRAND))
                    {
                        return ImageFormat.HEIF_HEVC;
                    }
                    if (matchesAt(0 + 8, buffer, HEVX_BRAND))
                    {
                        return ImageFormat.HEIF_HEVX;
                    }
                    if (matchesAt(0 + 8, buffer, MIF1_BRAND))
                    {
                        return ImageFormat.HEIF_MIF1;
                    }
                    if (matchesAt(0 + 8, buffer, MSF1_BRAND))
                    {
                        return ImageFormat.HEIF_MSF1;
                    }
                    break;
                }
            }
        }

        return ImageFormat.UNKNOWN;
    }

    /**
     * 検査例外を宣言せずにそのまま投げ直す
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException throwUnchecked(Throwable thrown) throws T
    {
        // The cast to T is unchecked and erased, so the original checked exception is thrown
        // without wrapping. The RuntimeException return type only lets callers write throw
        // throwUnchecked(ex) so the compiler sees the path end.
        throw (T) thrown;
    }
}
