/*
 * Adapts a BloomFilter to PhoneFilter by passing each phone unchanged to mightContain; true may be
 * a false positive.
 */
package profiles;

import org.fenberex.callmyapp.hash.BloomFilter;

/**
 * The filter in its JSON form.
 */
public class HashPhoneFilter implements PhoneFilter {
    public final BloomFilter bloomFilter;

    public HashPhoneFilter(BloomFilter bloomFilter) {
        this.bloomFilter = bloomFilter;
    }

    @Override
    public boolean contains(String phone) {
        return bloomFilter.mightContain(phone);
    }
}
