package profiles;

import com.google.common.hash.BloomFilter;

/**
 * The filter in its binary form: a Guava BloomFilter of the phone strings, read with the funnel
 * it was serialized with.
 */
public class GuavaPhoneFilter implements PhoneFilter {
    public final BloomFilter bloomFilter;

    public GuavaPhoneFilter(BloomFilter bloomFilter) {
        this.bloomFilter = bloomFilter;
    }

    @Override
    public boolean contains(String phone) {
        return bloomFilter.mightContain(phone);
    }
}
