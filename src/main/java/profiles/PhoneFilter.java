package profiles;

/**
 * The set of phone keys that have a company profile, as a Bloom filter: false means the phone is
 * surely not in it.
 */
public interface PhoneFilter {
    boolean contains(String phone);
}
