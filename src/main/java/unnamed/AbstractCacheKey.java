/*
 * A Glide cache key whose identity comes entirely from the string a subclass returns from
 * getKeyString. equals compares those strings, and hashCode mixes the string's hash with the
 * default headers' hash and caches the result. The disk-cache digest is fed the string's bytes in
 * Key.CHARSET, computed once. Subclasses must return the same string for as long as the key is in
 * use.
 */
package unnamed;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.model.Headers;

import java.security.MessageDigest;

public abstract class AbstractCacheKey implements Key {
    private final Headers headers = Headers.DEFAULT;
    private int hash;
    private volatile byte[] keyBytes;

    private byte[] getKeyBytes() {
        // Concurrent first calls may each encode the string, but they store equal arrays, so
        // either one may win.
        if (keyBytes == null) {
            keyBytes = getKeyString().getBytes(Key.CHARSET);
        }
        return keyBytes;
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update(getKeyBytes());
    }

    protected abstract String getKeyString();

    @Override
    public boolean equals(Object o) {
        // Instances of different subclasses with the same key string also compare equal.
        if (o instanceof AbstractCacheKey) {
            AbstractCacheKey other = (AbstractCacheKey) o;
            return getKeyString().equals(other.getKeyString());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Zero marks "not computed", so a combined hash that really is 0 is recomputed on every
        // call.
        if (hash == 0) {
            hash = getKeyString().hashCode();
            hash = 31 * hash + headers.hashCode();
        }
        return hash;
    }
}
