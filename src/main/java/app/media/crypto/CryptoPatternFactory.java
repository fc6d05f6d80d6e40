/*
 * Builds a MediaCodec.CryptoInfo.Pattern from the counts of blocks to encrypt and blocks to skip.
 */
package app.media.crypto;

public final class CryptoPatternFactory {
    public static android.media.MediaCodec.CryptoInfo.Pattern createPattern(int blocksToEncrypt, int blocksToSkip) {
        return new android.media.MediaCodec.CryptoInfo.Pattern(blocksToEncrypt, blocksToSkip);
    }
}
